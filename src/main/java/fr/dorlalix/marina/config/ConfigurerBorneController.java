/*
 * Edits a terminal's configuration through a JavaFX form and writes it to the card over Modbus.
 * initialize builds the plug rows and the slave-ID list, fill loads the form from a metrics read,
 * and restoreDefault resets it from the card ID. write runs on a worker thread: it reads metrics,
 * builds a Config from the form and the read values, writes it, then re-reads up to five times
 * until every field matches. changeValue opens a shared numeric keypad dialog, created on first
 * use, to edit a scale field.
 */
package fr.dorlalix.marina.config;

import fr.dorlalix.marina.Globals;
import fr.dorlalix.marina.model.Config;
import fr.dorlalix.marina.model.Values;
import fr.dorlalix.marina.serial.ModbusHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ConfigurerBorneController {
    /**
     * Index order matters: a combo's selected index is written as the plug type byte, so 0 always
     * means "Aucun".
     */
    private static final List<String> ELEC_PLUG_TYPES = Arrays.asList(
            "Aucun", "Mono 16A", "Mono 32A", "Mono 63A", "Mono 125A", "Tétra 32A", "Tétra 63A", "Tétra 125A", "Tétra 250A", "Tétra 400A");
    private static final List<String> WATER_PLUG_TYPES = Arrays.asList(
            "Aucun", "Robinet");

    @FXML private GridPane mGridPane;
    @FXML private ComboBox<String> mModeFct;
    @FXML private ComboBox<String> mModeBorne;
    @FXML private TextField mIDCard;
    @FXML private ComboBox<String> mIDComSlave;
    @FXML private TextField mNumZone;
    @FXML private TextField mIDLocation;
    /**
     * Filled by createPlug rather than FXML; index i here is the same plug index i passed to
     * Config.setEchelle and Values.getEchelle.
     */
    private TextField[] mEchelles = new TextField[Values.NB_PRISES];
    /**
     * Parallel to mEchelles: entry i is the type combo for the same plug.
     */
    private ComboBox<String>[] mPlugTypes = new ComboBox[Values.NB_PRISES];
    @FXML private ComboBox<Integer> mTVent;
    @FXML private ComboBox<Integer> mTChauff;
    @FXML private Button mOk;

    /**
     * Both created together by initNumPadControl on the first keypad request and reused
     * afterwards.
     */
    private NumPadControl mNumPadControl;
    private Stage mStage;

    @FXML
    public void restoreDefault() {
        // The card ID seeds the location, the zone and the slave ID; it must parse as an int or
        // this method throws before changing the other fields.
        String id = mIDCard.getText();
        mIDLocation.setText(id);
        mNumZone.setText(id);
        // Item i of mIDComSlave holds i+1, so ID "3" selects index 2, whose item is "3".
        mIDComSlave.getSelectionModel().select(Integer.parseInt(id)-1);
        mModeFct.getSelectionModel().select(1);
        mModeBorne.getSelectionModel().select(1);
        mTVent.getSelectionModel().select(9);
        mTChauff.getSelectionModel().select(2);
        for (int i = 0; i < mEchelles.length; i++) {
            TextField echelle = mEchelles[i];
            // Matches createPlug's split: plugs 0 to 3 are the water ones and get 10, the rest get
            // 495.
            echelle.setText( i<4 ? "10" : "495");
        }
        for (int i = 0; i < mPlugTypes.length; i++) {
            ComboBox<String> plugType = mPlugTypes[i];
            // Index 1 is "Robinet" for water combos and "Mono 16A" for electric ones.
            plugType.getSelectionModel().select(1);
        }
    }

    @FXML
    public void back() {
        // Returns to the display screen and re-enables it.
        Globals.getInstance().RacinePane.setCenter(Globals.getInstance().AfficherBornePane);
        Globals.getInstance().AfficherBornePane.setDisable(false);
    }
    private void createPlug(GridPane gridPane, int pos) {
        // Four rows per column starting at grid row 5: pos 5 gives row 6, column 0, label "2".
        int row = (pos % (8 / 2)) + 5;// 2 colonnes
        // Plugs 0 to 3 go in column 2, every later plug in column 0.
        int col = pos / (8 / 2) == 0 ? 2 : 0;
        HBox hBox = new HBox();
        System.out.println(pos + " : " + row + ", " + col);
        Label label = new Label(Integer.toString(row - 4));
        label.setAlignment(Pos.BASELINE_LEFT);
        TextField echelle = new TextField("");
        // Pressing Enter in the field opens the numeric keypad through changeValue.
        echelle.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                changeValue(event);
            }
        });
        echelle.setText(pos / 4 == 0 ? "10" : "495");
        echelle.setMaxWidth(150);
        mEchelles[pos] = echelle;

        ComboBox<String> cb = new ComboBox<>();
        // The first four plugs offer water types and the others electric types, so the same index
        // means different things per row.
        cb.getItems().addAll(pos / 4 == 0 ? WATER_PLUG_TYPES : ELEC_PLUG_TYPES);
        mPlugTypes[pos] = cb;

        HBox.setMargin(label, new Insets(0, 30, 0, 0));
        hBox.getChildren().add(label);
        hBox.getChildren().add(echelle);
        hBox.getChildren().add(cb);

        GridPane.setRowIndex(hBox, row);
        GridPane.setColumnIndex(hBox, col);
        // Spans three grid columns so the label, field and combo sit on one row.
        GridPane.setColumnSpan(hBox, 3);

        mGridPane.getChildren().add(hBox);
    }

    @FXML
    public void initialize() {
        for (int i = 0; i < Values.NB_PRISES; i++) {
            createPlug(mGridPane, i);
        }

        // Slave IDs 1 to 255; the list index is the ID minus one, which write and fill rely on.
        for (int i = 1; i <= 255; i++) {
            mIDComSlave.getItems().add(Integer.toString(i));
        }
        mIDComSlave.getSelectionModel().selectFirst();
        mOk.setDisable(false);
    }

    @FXML
    public void write() {
        // Off the FX thread, so the reads and waits below leave the interface free; the alerts and
        // the change of screen go through Platform.runLater.
        new Thread( new Runnable() {
            @Override public void run() {
                // Read first so the forcing flags and the EnergieHS value can be carried into the
                // new Config unchanged.
                Values values = new Values();
                try {
                    values.fillMetrics(ModbusHelper.getInstance().readMetrics());
                } catch (Exception e1) {
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Erreur");
                        alert.setHeaderText("Impossible de lire la configuration\n" + e1.getMessage());
                        alert.setContentText("");
                        alert.showAndWait();
                    });
                    e1.printStackTrace();
                    return;
                }

                ModbusHelper modbus = ModbusHelper.getInstance();
                try {
                    Config config = new Config();
                    config.setIDCard(Short.parseShort(mIDCard.getText()));
                    config.setIDLocalisation(Short.parseShort(mIDLocation.getText()));
                    config.setModeFct((byte) mModeFct.getSelectionModel().getSelectedIndex());
                    config.setModeBorne((byte) mModeBorne.getSelectionModel().getSelectedIndex());
                    // Index 254 becomes ID 255, which the byte cast stores as -1; the check below
                    // casts both sides to byte so they still match.
                    config.setIDComSlave((byte) (mIDComSlave.getSelectionModel().getSelectedIndex()+1));
                    // The zone number must parse as a byte (-128..127). The card ID and location must
                    // fit in a short. Text that does not parse ends in the error alert, unwritten.
                    config.setNumZone(Byte.parseByte(mNumZone.getText()));
                    config.setTempVentilo(mTVent.getSelectionModel().getSelectedItem());
                    config.setTempChauffage(mTChauff.getSelectionModel().getSelectedItem());
                    for (int i = 0; i < mEchelles.length; i++) {
                        TextField echelle = mEchelles[i];
                        config.setEchelle(i, Float.parseFloat(echelle.getText()));
                        System.out.println("=>" + i+ " : " + Float.parseFloat(echelle.getText()));
                    }
                    for (int i = 0; i < mPlugTypes.length; i++) {
                        ComboBox<String> plugType = mPlugTypes[i];
                        config.setPlugType(i, (byte) plugType.getSelectionModel().getSelectedIndex());
                        System.out.println(i + " : " + (byte) plugType.getSelectionModel().getSelectedIndex());
                    }
                    Calendar calendar = Calendar.getInstance();
                    // Seconds since the epoch, taken when the write is prepared.
                    config.setTimestampDateHeure(calendar.getTimeInMillis() / 1000);
                    config.setForcageSInt(values.getForcageSInt());
                    config.setForcageSExt(values.getForcageSExt());
                    config.setForcageSVoy(values.getForcageSVoy());
                    config.setForcageInitEnergie(values.getForcageInitEnergie());
                    config.setEnergieHS(values.getEnergieHS());

                    // Ecriture de la config
                    modbus.write(Globals.WRITE_ADDRESS, config.getByteBuffer());

                    // Lecture et vérification
                    StringBuffer sb = null;
                    // Up to five read-back passes, 250 ms apart; each pass rebuilds sb, so only
                    // the last pass's mismatches reach the exception.
                    int nbErrorsAllowed = 5;
                    while (nbErrorsAllowed > 0) { // Plusieurs essais
                        ByteBuffer buffer = modbus.readMetrics();
                        values = new Values();
                        values.fillMetrics(buffer);
                        sb = new StringBuffer();

                        // Each field read back is compared with the value just sent, and each
                        // mismatch adds one line to the report.
                        if (values.getCarteId() != config.getIDCard())
                            sb.append("Id carte pas écrit\n");
                        if (values.getModeCarte() != config.getModeFct())
                            sb.append("Mode fonctionnement pas écrit\n");
                        if (values.getModeComptage() != config.getModeBorne())
                            sb.append("Mode borne pas écrit\n");
                        if (((byte)values.getSlaveId()) != ((byte)config.getIDComSlave())) {
                            System.out.println(values.getSlaveId() + " : " +  config.getIDComSlave());
                            sb.append("ID Esclave Modbus pas écrit\n");
                        }
                        if (values.getNumZone() != config.getNumZone())
                            sb.append("N° Zone Accès pas écrit\n");
                        if (values.getTempVentilo() != config.getTempVentilo())
                            sb.append("T° Ventilateur pas écrit\n");
                        if (values.getTempChauffage() != config.getTempChauffage())
                            sb.append("T° Chauffage pas écrit\n");

                        for (int i = 0; i < mEchelles.length; i++) {
                            // Exact float comparison: the scale must come back identical to the
                            // parsed field value.
                            if (values.getEchelle(i) != config.getEchelle(i))
                                sb.append("Echelle pas écrit\n");
                        }
                        for (int i = 0; i < mPlugTypes.length; i++) {
                            if (values.getPlugType(i) != config.getPlugType(i))
                                sb.append("Type de prise pas écrit\n");
                        }
                        // An empty report means everything matched, so the retries stop early.
                        if (sb.length() == 0) break;

                        nbErrorsAllowed--;
                        Thread.sleep(250);
                    }
                    if (sb.length() > 0) {
                        // Thrown so the failure shares the write-error alert below, with the
                        // mismatch list as its message.
                        throw new Exception(sb.toString());
                    }
                    // On success the display screen is re-enabled and the root controller
                    // reconnects, on the FX thread.
                    Platform.runLater(() -> {
                        Globals.getInstance().AfficherBornePane.setDisable(false);
                        Globals.getInstance().ROOT_CONTROLLER.displayAndConnect();
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Erreur");
                        alert.setHeaderText("Impossible d'écrire les paramètres\n" + e.getMessage());
                        alert.setContentText("Vérifiez que le cable est branché et que DIP 8 = 0");
                        alert.showAndWait();
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @FXML
    public void changeValue(ActionEvent e) {
        // The keypad is built once and cleared each time, so an earlier entry is not shown again.
        initNumPadControl();
        mNumPadControl.clear();
        // Blocks until the keypad closes; the dialog is window-modal on the form's window.
        mStage.showAndWait();
        if (mNumPadControl.isOk()) {
            int value = mNumPadControl.getNombre();
            // Zero and negative entries leave the source's text unchanged.
            if (value > 0) {
                Object source = e.getSource();
                if (source instanceof TextField) {
                    ((TextField) source).setText(Integer.toString(value));
                } else {
                    // Any source that is not a TextField is cast to Button.
                    Button button = (Button)source;
                    button.setText(Integer.toString(value));
                }
            }
        }
    }

    private void initNumPadControl() {
        if (mNumPadControl == null) {
            mNumPadControl = new NumPadControl();
            mStage = new Stage();
            mNumPadControl.getStylesheets().add(getClass().getResource(Globals.CSS).toExternalForm());
            mStage.setScene(new Scene(mNumPadControl));
            // Takes the owner window from mOk's scene, so the first call must come after the form
            // is shown.
            mStage.initOwner(mOk.getScene().getWindow());
            mStage.initStyle(StageStyle.UNDECORATED);
            mStage.initModality(Modality.WINDOW_MODAL);
        }
    }

    /**
     * Runs on the caller's thread, and the read error alert uses showAndWait, so it is meant to be
     * called on the FX thread.
     */
    public void fill() {
        Values values = new Values();
        try {
            values.fillMetrics(ModbusHelper.getInstance().readMetrics());
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Erreur");
            alert.setHeaderText("Impossible de lire la configuration\n" + e.getMessage());
            alert.setContentText("");
            alert.showAndWait();
            e.printStackTrace();
        }
        // The mode bytes are used directly as combo indexes, the reverse of write.
        mModeFct.getSelectionModel().select(values.getModeCarte());
        mModeBorne.getSelectionModel().select(values.getModeComptage());
        mIDCard.setText(values.getCarteId() + "");
        System.out.println(values.getSlaveId());
        // Slave ID n maps back to list index n-1.
        mIDComSlave.getSelectionModel().select(values.getSlaveId() - 1);
        mNumZone.setText(values.getNumZone() + "");
        mIDLocation.setText(values.getIdLocalisation() + "");
        // Integer.valueOf resolves to select(T), which selects the item equal to the temperature
        // rather than an index.
        mTVent.getSelectionModel().select(Integer.valueOf(values.getTempVentilo()));
        mTChauff.getSelectionModel().select(Integer.valueOf(values.getTempChauffage()));

        for (int i = 0; i < mEchelles.length; i++) {
            mEchelles[i].setText(values.getEchelle(i) + "");
        }
        for (int i = 0; i < mPlugTypes.length; i++) {
            // The plug type byte is used as an index into that row's own list, water or electric.
            mPlugTypes[i].getSelectionModel().select(values.getPlugType(i));
        }
    }
}
