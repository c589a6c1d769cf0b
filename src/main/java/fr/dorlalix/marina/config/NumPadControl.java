/*
 * Numeric keypad as a reusable VBox that loads its own FXML, with itself as both root and
 * controller. Digit buttons append to the label, clear empties it, ok parses the text into mNombre
 * and hides the window, and cancel hides it with mOk false. isOk and getNombre give the result
 * once the window is hidden.
 */
package fr.dorlalix.marina.config;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class NumPadControl extends VBox {
	@FXML private Label mValue;
	private boolean mOk;
	/**
	 * Stays -1 until an ok parses a number.
	 */
	private int mNombre = -1;
	
	public NumPadControl() {
	    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fr/dorlalix/marina/resources/config/numPadControl.fxml"));
	    fxmlLoader.setRoot(this);
	    fxmlLoader.setController(this);
	 
	    try {
	        fxmlLoader.load();
	    } catch (IOException exception) {
	        // An IOException from loading is rethrown unchecked, so construction fails.
	        throw new RuntimeException(exception);
	    }
	}
	
	@FXML
	public void cancel() {
		mOk = false;
		// Needs the control to be shown in a window; getScene() is null otherwise.
		getScene().getWindow().hide();
	}
	
	@FXML 
	public void clear () {
		mValue.setText("");
	}
	
	@FXML 
	public void clickNumPad (ActionEvent e) {
		// The text of the clicked button is appended, so each digit button's label is the digit it
		// enters.
		mValue.setText(mValue.getText() + ((Button)e.getSource()).getText());
	}
	
	public int getNombre() {
		return mNombre;
	}
	
	@FXML
	public void initialize() {
		mValue.setText("");
	}
	
	public boolean isOk() {
		return mOk;
	}
	
	@FXML 
	public void ok() {
		mOk = true;
		try {
			// On empty or out-of-range text, mNombre keeps its previous value and mOk is false.
			mNombre = Integer.parseInt(mValue.getText());
		} catch (Exception e) {
			mOk = false;
		}
		getScene().getWindow().hide();
	}
}
