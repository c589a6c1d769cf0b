/*
 * Edits the device's Wi-Fi and NFC settings through text fields and checkboxes. fill reads the
 * Wi-Fi block over Modbus and shows addresses as dotted decimals and the NFC key as dash-separated
 * hex pairs. write parses those same formats back with ipToArray and nfcKeyToArray, writes the
 * block on a new thread, then rereads it to confirm every field. getStringIp and getStringNFCKey
 * are the inverses of the two parse methods for parts between 0 and 255, so text shown by fill can
 * be written back as it stands.
 */
package fr.dorlalix.marina.config;

import fr.dorlalix.marina.Globals;
import fr.dorlalix.marina.model.Values;
import fr.dorlalix.marina.serial.ModbusHelper;

import java.nio.ByteBuffer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class ConfigurerWifiController {

  @FXML private GridPane  mGridPane;
  @FXML private CheckBox  mEnableWifi;
  @FXML private TextField mSSIDWifi;
  @FXML private TextField mKeyWifi;
  @FXML private TextField mDestIp;
  @FXML private TextField mDestPort;
  @FXML private CheckBox  mDHCPWifi;
  @FXML private TextField mConfIpWifi;
  @FXML private TextField mConfSubnetWifi;
  @FXML private TextField mConfGatewayWifi;
  @FXML private TextField mNFCKey;
  @FXML private Button    mOk;

  @FXML
  public void back() {
    Globals.getInstance().RacinePane.setCenter(Globals.getInstance().AfficherBornePane);
    Globals.getInstance().AfficherBornePane.setDisable(false);
  }

  @FXML
  public void initialize() {
    // The OK button is enabled as soon as the view is loaded.
    mOk.setDisable(false);
  }

  /**
   * Methode qui convertie une clé NFC au format XX-XX-XX-XX-XX-XX
   * en une chaine de 6 short ayant les valeurs de chaque sous chaine
   * en hexadécimal
   */
  private short[] nfcKeyToArray(String nfcKey) {
    short[] res = new short[6];
    String[] parts = nfcKey.split("-");
    for (int i = 0; i < 6; ++i)
      res[i] = Short.parseShort(parts[i], 16);
    return res;
  }

  /**
   * Methode qui convertie une chaine au format X.X.X.X
   * en une chaine de 4 short ayant les valeurs de chaque sous chaine
   */
  private short[] ipToArray(String ip) {
    short[] res = new short[4];
    String[] parts = ip.split("\\.");
    for (int i = 0; i < 4; ++i)
      res[i] = Short.parseShort(parts[i]);
    return res;
  }

  @FXML
  public void write() {
    // Off the FX thread, so the waits and reads below leave the interface free; the screen is
    // only changed through Platform.runLater.
    new Thread(new Runnable() {
      @Override
      public void run() {

        ModbusHelper modbus = ModbusHelper.getInstance();
        Values readValues;
        try {
          // All fields are parsed inside the try. A malformed IP, port or NFC key ends in the error
          // alert before anything is written.
          Values newValues = new Values();
          newValues.setEnableWifi(mEnableWifi.selectedProperty().get());
          newValues.setSSIDWifi(mSSIDWifi.getText());
          newValues.setKeyWifi(mKeyWifi.getText());
          newValues.setDestIp(ipToArray(mDestIp.getText()));
          // Non-numeric port text throws NumberFormatException here, before the write.
          newValues.setDestPort(Integer.parseInt(mDestPort.getText()));
          newValues.setDHCPWifi(mDHCPWifi.selectedProperty().get());
          newValues.setConfIpWifi(ipToArray(mConfIpWifi.getText()));
          newValues.setConfSubnetWifi(ipToArray(mConfSubnetWifi.getText()));
          newValues.setConfGatewayWifi(ipToArray(mConfGatewayWifi.getText()));
          newValues.setNFCKey(nfcKeyToArray(mNFCKey.getText()));

          // ecriture des paramètres de configuration
          System.out.println("write: " + Globals.WRITE_ADDRESS_WIFI);
          modbus.write(Globals.WRITE_ADDRESS_WIFI, newValues.getWifiByteBuffer());
          // Se relire pour vérifier que les valeurs sont correctes
          int nbErrorsAllowed = 5;
          StringBuffer sb = null;
          while (nbErrorsAllowed > 0) {
            Thread.sleep(500);
            ByteBuffer buffer = modbus.readWifi();
            readValues = new Values();
            readValues.fillWifi(buffer);
            sb = new StringBuffer();
            if (readValues.isEnableWifi() != newValues.isEnableWifi())
              sb.append("Wifi activé pas écrit\n");
            System.out.println("ici1: " + readValues.getSSIDWifi());
            System.out.println("ici2: " + newValues.getSSIDWifi());
            if (!readValues.getSSIDWifi().equals(newValues.getSSIDWifi()))
              sb.append("SSID pas écrit\n");
            if (!readValues.getKeyWifi().equals(newValues.getKeyWifi()))
              sb.append("Clé pas écrite\n");
            // Addresses are compared part by part; the first differing part adds one message and
            // breaks, so each address is reported at most once per attempt.
            for (int i = 0; i < 4; ++i)
              if (readValues.getDestIp()[i] != newValues.getDestIp()[i]) {
                sb.append("IP destination pas écrite\n");
                break;
              }
            if (readValues.getDestPort() != newValues.getDestPort())
              sb.append("Port destination pas écrit\n");
            if (readValues.isDHCPWifi() != newValues.isDHCPWifi())
              sb.append("DHCP activé pas écrit\n");
            for (int i = 0; i < 4; ++i)
              if (readValues.getConfIpWifi()[i] != newValues.getConfIpWifi()[i]) {
                sb.append("IP statique pas écrite\n");
                break;
              }
            for (int i = 0; i < 4; ++i)
              if (readValues.getConfSubnetWifi()[i] != newValues.getConfSubnetWifi()[i]) {
                sb.append("Masque pas écrit\n");
                break;
              }
            for (int i = 0; i < 4; ++i)
              if (readValues.getConfGatewayWifi()[i] != newValues.getConfGatewayWifi()[i]) {
                sb.append("Passerelle pas écrite\n");
                break;
              }
            for (int i = 0; i < 6; ++i)
              if (readValues.getNFCKey()[i] != newValues.getNFCKey()[i]) {
                sb.append("Clé NFC pas écrite\n");
                break;
              }
            if (sb.length() == 0)
              break;
            nbErrorsAllowed--;
            Thread.sleep(100);
          } // while (nbErrorsAllowed > 0)
          // After five failed attempts, the messages from the last read-back become the alert
          // header.
          if (sb.length() > 0)
            throw new Exception(sb.toString());
          // Success re-enables the pane and reconnects on the FX thread, since this code runs on
          // the worker thread.
          Platform.runLater(() -> {
            Globals.getInstance().AfficherBornePane.setDisable(false);
            Globals.getInstance().ROOT_CONTROLLER.displayAndConnect();
          });
        } catch (Exception e) {
          // The alert is built and shown on the FX thread, as JavaFX requires for dialogs.
          Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Erreur");
            alert.setHeaderText("Impossible d'écrire les paramètres\n" + e.getMessage());
            alert.showAndWait();
          });
          e.printStackTrace();
        }
      } // run
    }).start();
  } // write

  private String getStringIp(short[] ip) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ip.length; ++i) {
      if (i > 0)
        sb.append(".");
      sb.append(ip[i]);
    }
    return sb.toString();
  }

  /**
   * Writes the high nibble then the low nibble, keeping the leading zero and using lowercase
   * digits from Character.forDigit: 0x0A gives "0a".
   */
  private String byteToHex(byte num) {
    char[] hexDigits = new char[2];
    hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
    hexDigits[1] = Character.forDigit((num & 0xF), 16);
    return new String(hexDigits);
  }

  /**
   * Only the low 8 bits of each part are shown: {10, 27} gives "0a-1b".
   */
  private String getStringNFCKey(short[] key) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < key.length; ++i) {
      if (i > 0)
        sb.append("-");
      sb.append(byteToHex((byte) (key[i] & 0xFF)));
    }
    return sb.toString();
  }

  /**
   * Runs on the caller's thread. A failure only prints the stack trace, so fields set before the
   * exception keep their new text and the rest keep what they had.
   */
  public void fill() {
    ModbusHelper modbus = ModbusHelper.getInstance();
    try {
      ByteBuffer buffer = modbus.readWifi();
      Values values = new Values();
      values.fillWifi(buffer);
      mEnableWifi.selectedProperty().set(values.isEnableWifi());
      mSSIDWifi.setText(values.getSSIDWifi());
      mKeyWifi.setText(values.getKeyWifi());
      mDestIp.setText(getStringIp(values.getDestIp()));
      mDestPort.setText(Integer.toString(values.getDestPort()));
      mDHCPWifi.selectedProperty().set(values.isDHCPWifi());
      mConfIpWifi.setText(getStringIp(values.getConfIpWifi()));
      mConfSubnetWifi.setText(getStringIp(values.getConfSubnetWifi()));
      mConfGatewayWifi.setText(getStringIp(values.getConfGatewayWifi()));
      mNFCKey.setText(getStringNFCKey(values.getNFCKey()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
} // ConfigurerWifiController
