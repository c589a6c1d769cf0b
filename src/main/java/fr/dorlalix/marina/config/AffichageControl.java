/*
 * A self-loading JavaFX pane that shows one prise's remaining units, impulse count, energy type
 * and voyant number. The constructor loads its FXML with this object as both root and controller,
 * so the @FXML labels and button are injected before initialize runs. A caller picks the energy
 * type with setEau or setElec, then pushes already-formatted strings and relay or voyant states as
 * readings arrive.
 */
package fr.dorlalix.marina.config;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class AffichageControl extends Pane {
	private static final String TYPE_ENERGIE_ELEC = "type_energie_elec";
	private static final String TYPE_ENERGIE_EAU = "type_energie_eau";

	@FXML
	private Label mCompteur;
	@FXML
	private Label mImpulsions;
	@FXML
	private Button mTypeEnergie;
	@FXML
	private Label mVoyant;

	public AffichageControl() {
		FXMLLoader fxmlLoader = new FXMLLoader(
				getClass().getResource("/fr/dorlalix/marina/resources/config/affichageControl.fxml"));

		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// A missing or broken FXML resource cannot be recovered from here, so construction
			// fails with an unchecked exception.
			throw new RuntimeException(exception);
		}
	}

	@FXML
	public void initialize() {
		setDisabled(true);
	}

	public void removeAllEnergie() {
		// Six zeros match the six-digit format the controller uses for real readings.
		mCompteur.setText("000000");
		mImpulsions.setText("000000");
	}

	public void removeEnergie() {
		// setEau and setElec only add a class, so call this first when switching type; otherwise
		// both classes stay on the button.
		mTypeEnergie.getStyleClass().removeAll(TYPE_ENERGIE_ELEC, TYPE_ENERGIE_EAU);
	}

	public void setEau(int coffret) {
		mTypeEnergie.getStyleClass().add(TYPE_ENERGIE_EAU);
		mVoyant.setText(Integer.toString(coffret + 1));
	}

	public void setElec(int coffret) {
		mTypeEnergie.getStyleClass().add(TYPE_ENERGIE_ELEC);
		// Electric prises start at index 4, so setElec(5) shows "2", the same number setEau(1)
		// shows for the second water prise.
		mVoyant.setText(Integer.toString(coffret + 1 - 4));
	}

	public void setImpulsions(String value) {
		mImpulsions.setText(value);
	}

	public void setRelais(boolean active) {
		System.out.println(active);
		mTypeEnergie.setDisable(!active);
	}

	public void setUnits(String value) {
		mCompteur.setText(value);
	}

	public void setVoyant(boolean value) {
		mVoyant.setDisable(!value);
	}
}
