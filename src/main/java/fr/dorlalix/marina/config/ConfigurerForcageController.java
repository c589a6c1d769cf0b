/*
 * Builds a screen of five collapsible panes of checkboxes, one per forcing group, and writes their
 * state to the device over Modbus. initialize lays out each pane through createForcage, which adds
 * a header row of labels, a row of "Forçage" checkboxes and optionally a row of "Valeur"
 * checkboxes, and keeps the boxes in a Forcage holder. fill reads the device metrics and unpacks
 * each group's stored word into the checkboxes. write reads the metrics again, copies the settings
 * this screen does not edit into a Config, packs the checkboxes back into words, asks for
 * confirmation when the reset group changed, writes, then rereads up to five times to check the
 * result. The five Forcage fields stay null until initialize runs, so fill and write depend on it
 * having run first.
 */
package fr.dorlalix.marina.config;

import fr.dorlalix.marina.Globals;
import fr.dorlalix.marina.model.Config;
import fr.dorlalix.marina.model.Values;
import fr.dorlalix.marina.serial.ModbusHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;

public class ConfigurerForcageController {
	@FXML private GridPane mGridPane;
	@FXML private Button mOk;
	
	private static final String ForcageSInt = "Forcage Sorties Internes";
	private static final String ForcageSExt = "Forcage Relais";
	private static final String ForcageSVoy = "Forcage Voyants";
	private static final String ForcageInitEnergie = "Réinitialiser";
	private static final String EnergieHS = "Distribution HS";
	private Forcage mForcageSInt;
	private Forcage mForcageSExt;
    private Forcage mForcageSVoy;
    private Forcage mForcageInitEnergie;
    private Forcage mEnergieHS;
    
    @FXML
    public void back() {
    	// Puts AfficherBornePane back in the centre of the root pane and re-enables it, the same
    	// re-enable that a successful write performs.
    	Globals.getInstance().RacinePane.setCenter(Globals.getInstance().AfficherBornePane);
    	Globals.getInstance().AfficherBornePane.setDisable(false);		
    }
	
	/**
	 * Places one label per string in the given row, in columns 0, 1, 2…; with the nine-entry
	 * arrays from initialize, "#" lands in column 0 and the eight channel names in columns 1 to 8.
	 */
	private void createLabels(GridPane gridPane, int row, String[] labels)
	{
		int i = 0;
		for (String label : labels)
		{
	        Label l = new Label(label);
	        GridPane.setRowIndex(l, row);
	        GridPane.setColumnIndex(l, i++);
	        gridPane.getChildren().add(l);
		}
	}
	
	/**
	 * Puts the row title in column 0, then nb checkboxes in columns 1..nb, so each box sits under
	 * the header label of the same column; list index i-1 is the bit index Forcage uses. The
	 * handler only prints the action, row and zero-based index, and the selection state is read
	 * later through the list.
	 */
	private List<CheckBox> createCheckBoxs(final String action, GridPane gridPane, String label, final int row, int nb)
	{
		final List<CheckBox> result = new ArrayList<CheckBox>();
        createLabels(gridPane, row, new String[]{label});
		for (int i = 1; i <= nb; i++)
		{
			CheckBox c = new CheckBox();
	        GridPane.setRowIndex(c, row);
	        GridPane.setColumnIndex(c, i);
	        gridPane.getChildren().add(c);
	        final int indice = i-1;
	        c.setOnAction(new EventHandler<ActionEvent>() {
	            @Override public void handle(ActionEvent e) {
	            	System.out.println(action+", "+row+", "+indice);
	            }
	        });        
	        result.add(c);
		}
		return result;
	}
	
	private Forcage createForcage(final String action, GridPane parent, int row, int col, String title, String []labels, boolean createValues)
	{
		TitledPane titlePane = new TitledPane();
		titlePane.setText(title);
		titlePane.setCollapsible(true);
		titlePane.setMaxWidth(Double.MAX_VALUE);
		titlePane.setMaxHeight(Double.MAX_VALUE);
		titlePane.setPrefWidth(930);
		
		GridPane gridPane = new GridPane();
		gridPane.setMaxWidth(Double.MAX_VALUE);
		gridPane.setMaxHeight(Double.MAX_VALUE);
		gridPane.setHgap(10);
		gridPane.setVgap(10);
		createLabels(gridPane, 0, labels);
		// labels.length-1 leaves out the "#" header, so nine labels give eight boxes, the eight
		// bits that Forcage packs.
		List<CheckBox> forcages = createCheckBoxs(action, gridPane, "Forçage", 1, labels.length-1);
		// When createValues is false this stays an empty list, and the pane's Forcage has no value
		// row.
		List<CheckBox> values = new ArrayList<CheckBox>();
		if (createValues) {
			values = createCheckBoxs(action, gridPane, "Valeur", 2, labels.length-1);
		}
		titlePane.setContent(gridPane);
		
        GridPane.setRowIndex(titlePane, row);
        GridPane.setColumnIndex(titlePane, col);
        parent.getChildren().add(titlePane);

        return new Forcage(forcages, values);
	}
	
	/**
	 * Holds one pane's two checkbox rows and packs them into a 16-bit word: forcing box i is bit i
	 * and value box i is bit 8+i.
	 */
	private static class Forcage {
		private List<CheckBox> mForcages;
		private List<CheckBox> mValues;
		
		public Forcage(List<CheckBox> forcages, List<CheckBox> values)
		{
			mForcages = forcages;
			mValues = values;
		}
		
		/**
		 * Example: forcing boxes 0 and 2 plus value box 2 checked give 1 + 4 + 1024 = 1029. It
		 * reads exactly eight boxes from each list, so it needs a pane built with its value row.
		 */
		public int getValue () {
			int result = 0;
			for (int i=0; i < 8; i++) {
			  if (mForcages.get(i).isSelected()) result += (1<<i);
			  if (mValues.get(i).isSelected()) result += (1<<(8+i));
			}
			return result;
		}
		
		/**
		 * Inverse of getValue: 0x0105 checks forcing boxes 0 and 2 and value box 0. The size
		 * checks let it run on a pane without a value row, where the upper byte is ignored.
		 */
		public void setValue (int value) {
			for (int i=0; i < 8; i++) {
				if (i < mForcages.size()) mForcages.get(i).setSelected((value & (1<<i))!=0);
				if (i < mValues.size()) mValues.get(i).setSelected((value & (1<<(8+i)))!=0);
			}		
		}
		
		/**
		 * Packs only the forcing row, giving 0 to 255, for the pane that has no value row.
		 */
		public short getByteValue () {
			short result = 0;
			for (int i=0; i < 8; i++) {
			  if (mForcages.get(i).isSelected()) result += (1<<i);
			}
			return result;
		}
	}
	
	@FXML
	public void initialize() {
		// Each group goes one row further down the parent grid in column 0, and its action string
		// is its title; only the last pane is built without a value row.
		mForcageSInt = createForcage(ForcageSInt, mGridPane, 0, 0, ForcageSInt, new String[]{"#", "INT_1", "INT_2", "INT_3", "INT_4", "BUZZ", "Vert", "Rouge", "8"}, true);
		mForcageSExt = createForcage(ForcageSExt, mGridPane, 1, 0, ForcageSExt, new String[]{"#", "EAU_1", "EAU_2", "EAU_3", "EAU_4", "ELEC_1", "ELEC_2", "ELEC_3", "ELEC_4"}, true);
	    mForcageSVoy = createForcage(ForcageSVoy, mGridPane, 2, 0, ForcageSVoy, new String[]{"#", "EAU_1", "EAU_2", "EAU_3", "EAU_4", "ELEC_1", "ELEC_2", "ELEC_3", "ELEC_4"}, true);
	    mForcageInitEnergie = createForcage(ForcageInitEnergie, mGridPane, 3, 0, ForcageInitEnergie, new String[]{"#", "EAU_1", "EAU_2", "EAU_3", "EAU_4", "ELEC_1", "ELEC_2", "ELEC_3", "ELEC_4"}, true);
	    mEnergieHS = createForcage(EnergieHS, mGridPane, 4, 0, EnergieHS, new String[]{"#", "EAU_1", "EAU_2", "EAU_3", "EAU_4", "ELEC_1", "ELEC_2", "ELEC_3", "ELEC_4"}, false);
	} // initialize
	
	@FXML
	public void write () {
		// The whole sequence runs later on the FX application thread, so the Modbus reads and
		// writes, the retry sleeps and the alerts all happen on that thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				
			// Avant d'écrire sur la borne, on relit les valeurs actuelles
		    Values values   = new Values();
		    try {
		      // A failed read shows the alert and returns before anything is written.
		      values.fillMetrics(ModbusHelper.getInstance().readMetrics());
		    } catch (Exception readException) {
		      Alert alert = new Alert(AlertType.ERROR);
		      alert.setTitle("Erreur");
		      alert.setHeaderText("Impossible de lire la configuration\n"+readException.getMessage());
		      alert.setContentText("");
		      alert.showAndWait();
		      readException.printStackTrace();
		      return;
		    }
		    
		    // The settings this screen does not edit are copied from the fresh read, so the Config
		    // sent below carries the device's current values for them.
		    Config config = new Config();
		    config.setIDCard(values.getCarteId());
		    config.setModeFct(values.getModeCarte());
		    config.setModeBorne(values.getModeComptage());
		    config.setIDComSlave(values.getSlaveId());
		    config.setIDLocalisation(values.getIdLocalisation());
		    config.setNumZone(values.getNumZone());
		    config.setTempVentilo(values.getTempVentilo());
		    config.setTempChauffage(values.getTempChauffage());
		    for (int i = 0; i < values.getEchelles().length; i++)
		      config.setEchelle(i, values.getEchelle(i));
		    for (int i = 0; i < values.getPlugTypes().length; i++)
		      config.setPlugType(i, values.getPlugType(i));
		    Calendar calendar = Calendar.getInstance();
		    // Current clock time in whole seconds since the epoch.
		    config.setTimestampDateHeure(calendar.getTimeInMillis()/1000);

			// ecriture des paramètres de configuration
  	      	config.setForcageSInt(mForcageSInt.getValue());
  	      	config.setForcageSExt(mForcageSExt.getValue());
  	      	config.setForcageSVoy(mForcageSVoy.getValue());
  	      	config.setForcageInitEnergie(mForcageInitEnergie.getValue());
  	      	// Only the low byte is sent for this group, since its pane has no value row.
  	      	config.setEnergieHS(mEnergieHS.getByteValue());
  	      	ModbusHelper modbus = ModbusHelper.getInstance();
  	      	// The prompt appears only when the reset word differs from what the device holds now;
  	      	// an unchanged reset selection is written without asking.
  	      	if (values.getForcageInitEnergie() != config.getForcageInitEnergie()) {
  	      		// Demande une confirmation car risque de perte de crédits
  	  			Alert alert = new Alert(AlertType.CONFIRMATION);
  	  			alert.setTitle("Attention");
  	  			alert.setHeaderText("Des crédits peuvent être perdus!");
  	  			alert.setContentText("L'initialisation d'un prise entraine la perte des crédits pour une carte préchargée et la perte des consommations pour un carte post paiement.\n"+
  	  			"Voulez vous continuer et risquer la perte de crédits?");
  	  			Optional<ButtonType> ret = alert.showAndWait();
  	  			// On Cancel the reset checkboxes are restored from the device's value, nothing is
  	  			// written, and the display is reconnected as on success.
  	  			if (ret.get() == ButtonType.CANCEL) {
  	  				mForcageInitEnergie.setValue(values.getForcageInitEnergie());
  	  		    	Globals.getInstance().AfficherBornePane.setDisable(false);
  	  		    	Globals.getInstance().ROOT_CONTROLLER.displayAndConnect();
  	  		        return ;
  	  			}
  	      	} // if
  	      	
  	    	try {
  	    		modbus.write(Globals.WRITE_ADDRESS, config.getByteBuffer());
  	      		// Se relire pour vérifier que les valeurs sont correctes
  	      		int nbErrorsAllowed = 5;
  	      		StringBuffer sb = null;
  	      		while (nbErrorsAllowed > 0) {
  	      			ByteBuffer buffer = modbus.readMetrics();
  	      			values = new Values();
  	  				values.fillMetrics(buffer);
  	  				sb = new StringBuffer();
  	  				if (values.getForcageSInt() != config.getForcageSInt()) sb.append("ForcageSInt pas écrit\n");
  	  				if (values.getForcageSExt() != config.getForcageSExt()) sb.append("ForcageSEx pas écrit\n");
  	  				if (values.getForcageSVoy() != config.getForcageSVoy()) sb.append("ForcageSVoy pas écrit\n");
  	  				if (values.getEnergieHS() != config.getEnergieHS()) sb.append("EnergieHS pas écrit\n");
  	  				if (sb.length() == 0) break;
  	  				nbErrorsAllowed--;
  		      		Thread.sleep(100);
  	      		} // while (nbErrorsAllowed > 0)
  	      		// After five mismatching reads, sb holds the differences from the last read, and
  	      		// they become the header of the error alert.
  	      		if (sb.length() > 0) throw new Exception(sb.toString());
  	  	    	Globals.getInstance().AfficherBornePane.setDisable(false);
  	  	    	Globals.getInstance().ROOT_CONTROLLER.displayAndConnect();
  	      	} catch (Exception e) {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle("Erreur");
					alert.setHeaderText("Impossible d'écrire les paramètres\n"+e.getMessage());

					alert.setContentText("Vérifiez que le cable est branché et que DIP 8 = 0");
					alert.showAndWait();
					e.printStackTrace();    				
  	      	} // catch
			} // run
		}); // runLater
	} // write
	
	/**
	 * If the read fails, the alert is shown but the method goes on and loads the checkboxes from
	 * the Values object it could not fill.
	 */
	public void fill() {
		Values values = new Values();
		try {
			values.fillMetrics(ModbusHelper.getInstance().readMetrics());
		} catch (Exception e) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Erreur");
			alert.setHeaderText("Impossible de lire la configuration\n"+e.getMessage());
			alert.setContentText("");
			alert.showAndWait();
			e.printStackTrace();
		}
		mForcageSInt.setValue(values.getForcageSInt());
    	mForcageSExt.setValue(values.getForcageSExt());
    	mForcageSVoy.setValue(values.getForcageSVoy());
    	mForcageInitEnergie.setValue(values.getForcageInitEnergie());
    	// The whole word is passed, but only its low byte has boxes to set on this pane.
    	mEnergieHS.setValue(values.getEnergieHS());
	}
} // ConfigurerForcageController
