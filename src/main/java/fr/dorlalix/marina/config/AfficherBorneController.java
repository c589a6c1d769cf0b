/*
 * Registers itself with DaemonReader in initialize, then paints each status change and each Values
 * snapshot onto eight AffichageControl counters, four input and four output indicators and several
 * labels, posting every UI change through Platform.runLater. The content starts disabled and
 * zeroed, and each reading received enables it again. The wifi, config and forcage actions stop
 * the reader and disconnect Modbus before swapping the centre of the root pane and asking the
 * target controller to fill itself.
 */
package fr.dorlalix.marina.config;

import fr.dorlalix.marina.Globals;
import fr.dorlalix.marina.model.Values;
import fr.dorlalix.marina.serial.DaemonReader;
import fr.dorlalix.marina.serial.IModbusListener;
import fr.dorlalix.marina.serial.ModbusHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

/**
 * @description Displays the borne values and navigates to the wifi, config
 *              and forcage views
 *
 */
public class AfficherBorneController implements IModbusListener {
	// css class name
	private static final String CONNEXION_ON = "connexion_on";
	/**
	 * The three connexion classes are exclusive on mConnect: modbusState removes all of them
	 * before adding one.
	 */
	private static final String CONNEXION_OFF = "connexion_off";
	private static final String CONNEXION_ERREUR = "connexion_erreur";
	/**
	 * InOut.setValue removes both of these before adding one, so a label never carries both.
	 */
	private static final String ES_ON = "es_on";
	private static final String ES_OFF = "es_off";

	@FXML
	private Button mConfig;
	@FXML
	private Button mForcage;
	@FXML
	private Button mWifi;
	@FXML
	private Label mSlaveId;
	@FXML
	private Label mCarteId;
	@FXML
	private Label mTemperature;
	@FXML
	private Label mVoyantVert;
	@FXML
	private Label mVoyantRouge;
	@FXML
	private Label mVersion;
	@FXML
	private Label mModeCarte;
	@FXML
	private Label mModeComptage;
	@FXML
	private Label mNumZone;
	@FXML
	private VBox mContent;
	@FXML
	private ToggleButton mConnect;
	@FXML
	private Label mVoyantHautTexte;
	@FXML
	private Label mVoyantHautCadre;
	@FXML
	private Label mVoyantBasTexte;
	@FXML
	private Label mVoyantBasCadre;
	@FXML
	private AffichageControl mAffichage1;
	@FXML
	private AffichageControl mAffichage2;
	@FXML
	private AffichageControl mAffichage3;
	@FXML
	private AffichageControl mAffichage4;
	@FXML
	private AffichageControl mAffichage5;
	@FXML
	private AffichageControl mAffichage6;
	@FXML
	private AffichageControl mAffichage7;
	@FXML
	private AffichageControl mAffichage8;
	@FXML
	private Label mE1;
	@FXML
	private Label mE2;
	@FXML
	private Label mE3;
	@FXML
	private Label mE4;
	@FXML
	private Label mS1;
	@FXML
	private Label mS2;
	@FXML
	private Label mS3;
	@FXML
	private Label mS4;
	/**
	 * Indexed by prise number and filled from the injected mAffichage fields in initialize; the
	 * slots are null before that.
	 */
	private AffichageControl[] mCompteurs = new AffichageControl[Values.NB_PRISES];

	private InOut[] mEntrees = new InOut[Values.NB_ENTREES];
	private InOut[] mSorties = new InOut[Values.NB_SORTIES];

	// format for units: 000000
	private final NumberFormat NF = NumberFormat.getIntegerInstance();
	{
		// Grouping is off and only a minimum digit count is set, so 42 formats as "000042" while a
		// value over six digits prints in full.
		NF.setGroupingUsed(false);
		NF.setMinimumIntegerDigits(6);
	}
	@FXML
	private Label mDate;
	@FXML
	private Label mVersionApp;

	public void wifi() {
		// Polling must stop before the link is closed, and the pane is disabled because another
		// view takes its place.
		DaemonReader.getInstance().stop();
		ModbusHelper.getInstance().disconnect();

		Globals.getInstance().AfficherBornePane.setDisable(true);
		Globals.getInstance().RacinePane.setCenter(Globals.getInstance().ConfigurerWifiPane);
		// Filling happens after the swap, so the wifi view is already in place when it loads its
		// data.
		Globals.getInstance().WIFI_CONTROLLER.fill(); // force fill wifi
	}

	/**
	 * Navigates from the 'AfficherBornePane' panel to the
	 * 'ConfigurerBornePane' panel
	 */
	public void config() {
		// Modbus: disconnect
		DaemonReader.getInstance().stop();
		ModbusHelper.getInstance().disconnect();

		// UI
		Globals.getInstance().AfficherBornePane.setDisable(true);
		Globals.getInstance().RacinePane.setCenter(Globals.getInstance().ConfigurerBornePane);
		Globals.getInstance().CONFIG_CONTROLLER.fill(); // force fill config
	}

	public void forcage() {
		// Modbus: disconnect
		DaemonReader.getInstance().stop();
		ModbusHelper.getInstance().disconnect();

		// UI
		Globals.getInstance().AfficherBornePane.setDisable(true);
		Globals.getInstance().RacinePane.setCenter(Globals.getInstance().ConfigurerForcagePane);
		Globals.getInstance().FORCAGE_CONTROLLER.fill(); // force fill forcage
	}

	@FXML
	public void toogleConnect() {
		// Only starts or stops polling; the button's style changes later, through statusChanged.
		if (DaemonReader.getInstance().isRunning())
			DaemonReader.getInstance().stop();
		else
			DaemonReader.getInstance().start();
	}

	/**
	 * @description empty all fields and disable all the element
	 * @param disable
	 */
	private void disableContent(boolean disable) {
		// Posted to the FX thread so any thread may call it; disabling zeroes every counter and
		// sets every indicator to es_off.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				mContent.setDisable(disable);
				if (disable) {
					for (AffichageControl compteur : mCompteurs) {
						compteur.removeAllEnergie();
					}
					for (InOut entree : mEntrees) {
						entree.setValue(false);
					}
					for (InOut sortie : mSorties) {
						sortie.setValue(false);
					}
				}

			}
		});
	}

	private String formatUnits(long units) {
		return NF.format(units);
	}

	@FXML
	public void initialize() {
		// mAffichage1 maps to index 0, so prise i from Values is shown on mAffichage(i+1).
		mCompteurs[0] = mAffichage1;
		mCompteurs[1] = mAffichage2;
		mCompteurs[2] = mAffichage3;
		mCompteurs[3] = mAffichage4;
		mCompteurs[4] = mAffichage5;
		mCompteurs[5] = mAffichage6;
		mCompteurs[6] = mAffichage7;
		mCompteurs[7] = mAffichage8;

		mEntrees[0] = new InOut(mE1);
		mEntrees[1] = new InOut(mE2);
		mEntrees[2] = new InOut(mE3);
		mEntrees[3] = new InOut(mE4);

		mSorties[0] = new InOut(mS1);
		mSorties[1] = new InOut(mS2);
		mSorties[2] = new InOut(mS3);
		mSorties[3] = new InOut(mS4);

		// Everything stays disabled and zeroed until the first reading arrives.
		disableContent(true);

		// Indices 0 to 3 are set up as water and the rest as electric; each control keeps that
		// type from then on.
		for (int i = 0; i < Values.NB_PRISES; i++) {
			if (i < 4) {
				mCompteurs[i].setEau(i);
			} else {
				mCompteurs[i].setElec(i);
			}
		}
		mVersionApp.setText(Globals.VERSION);

		// Registering last means no callback can reach the arrays before they are filled.
		DaemonReader.getInstance().addListener(this);
	}

	private void modbusState(final String state) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				mConnect.getStyleClass().removeAll(CONNEXION_ON, CONNEXION_OFF, CONNEXION_ERREUR);
				mConnect.getStyleClass().add(state);
			}
		});
	}

	/**
	 * @description return the comptage Mode string
	 * @param fctBorne
	 *            1 => comptage etc..
	 * @return
	 */
	protected String getModeComptage(int fctBorne) {
		// Codes 1 to 3 have names; anything else comes back wrapped, for example 7 gives "??7??".
		if (fctBorne == 1)
			return "Comptage";
		else if (fctBorne == 2)
			return "Temps";
		else if (fctBorne == 3)
			return "PP";
		return "??" + fctBorne + "??";
	}

	/**
	 * @description return the carte modelstring
	 * @param fctCarte
	 *            1 => borne etc..
	 * @return
	 */
	protected String getModeCarte(int fctCarte) {

		// Codes 1 to 4 have names; 5 gives "??5??".
		if (fctCarte == 1)
			return "Borne";
		else if (fctCarte == 2)
			return "Ponton";
		else if (fctCarte == 3)
			return "Sanitaire";
		else if (fctCarte == 4)
			return "Parking";
		return "??" + fctCarte + "??";
	}

	/** sortir de l'application **/
	public void sortir() {
		// Polling is stopped first; System.exit then ends the JVM even if other threads are still
		// running.
		DaemonReader.getInstance().stop();
		Platform.exit();
		System.exit(0);
	}

	@Override
	public void statusChanged(DaemonReader.STATUS status) {
		// Any other status is ignored and leaves the button's current style in place.
		switch (status) {
		case DISCONNECTED:
			modbusState(CONNEXION_OFF);
			break;

		case CONNECTED:
			modbusState(CONNEXION_ON);
			break;
		case ERROR:
			modbusState(CONNEXION_ERREUR);
			break;
		default:
			break;
		}

	}

	// Input/output indicator
	private class InOut {
		private Label mLabel;

		public InOut(Label label) {
			mLabel = label;
		}

		public void setValue(boolean value) {
			mLabel.getStyleClass().removeAll(ES_ON, ES_OFF);
			mLabel.getStyleClass().add(value ? ES_ON : ES_OFF);
		}
	}

	@Override
	public void statusReadedValues(Values values) {

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Called on every reading, so the content is enabled again after a disconnect once
				// values flow.
				disableContent(false);
				try {
					mVersion.setText("V : " + values.getVersion());
					mCarteId.setText("Carte : " + values.getCarteId());
					mModeCarte.setText(getModeCarte(values.getModeCarte()));
					mModeComptage.setText(getModeComptage(values.getModeComptage()));
					// Mode 1 is Borne: the comptage mode is shown only then, and the zone number
					// only otherwise.
					mModeComptage.setVisible(values.getModeCarte() == 1); // visible
																			// only
																			// for
																			// BORNE

					mSlaveId.setText("Modbus : " + values.getSlaveId());
					mNumZone.setText(values.getNumZone() + "");
					mNumZone.setVisible(values.getModeCarte() != 1); // hidden
																		// for
																		// BORNE

					for (int i = 0; i < Values.NB_PRISES; i++) {
						// The raw counter goes to the impulsions label, while the remaining units
						// go to the control's main compteur label.
						mCompteurs[i].setImpulsions(formatUnits(values.getPrise(i).getCompteur()));
					}

					for (int i = 0; i < Values.NB_PRISES; i++) {
						mCompteurs[i].setUnits(formatUnits(values.getPrise(i).getRestant()));
					}

					for (int i = 0; i < Values.NB_PRISES; i++) {
						mCompteurs[i].setRelais(values.getPrise(i).isRelais());
					}

					for (int i = 0; i < Values.NB_ENTREES; i++) {
						mEntrees[i].setValue(values.getEntree(i));
					}

					for (int i = 0; i < Values.NB_SORTIES; i++) {
						mSorties[i].setValue(values.getSortie(i));
					}

					// Voyant vert
					mVoyantVert.getStyleClass().clear();
					// clear() drops every style class, including any set in FXML, before adding
					// the on or off class.
					mVoyantVert.getStyleClass().add(values.isVoyantVert() ? "voyant_vert_on" : "voyant_vert_off");

					// Voyant rouge
					mVoyantRouge.getStyleClass().clear();
					mVoyantRouge.getStyleClass().add(values.isVoyantRouge() ? "voyant_rouge_on" : "voyant_rouge_off");

					// Voyant Coffret
					for (int i = 0; i < Values.NB_PRISES; i++) {
						mCompteurs[i].setVoyant(values.getPrise(i).isVoyant());
					}

					// Temperature
					NumberFormat tempFormatter = NumberFormat.getNumberInstance();
					tempFormatter.setMaximumFractionDigits(1);
					tempFormatter.setMinimumFractionDigits(1);
					// The temperature arrives in tenths of a degree and always shows one decimal:
					// 235 gives "23.5°C", 230 gives "23.0°C", using the locale's decimal
					// separator.
					mTemperature.setText(tempFormatter.format(values.getTemperature() / 10.0) + "°C");

					// Date de la borne (nécessite d'être à l'heure ;) )
					long timestampDateHeure = values.getTimestampDateHeure(); // timestamp
					Calendar calendar = Calendar.getInstance();
					// The board sends seconds, so they are scaled to milliseconds; the date is
					// shown in the JVM's default time zone.
					calendar.setTimeInMillis(timestampDateHeure * 1000); // convert
																			// seconds
																			// to
																			// milliseconds
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					mDate.setText(dateFormat.format(calendar.getTime()));

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

}
