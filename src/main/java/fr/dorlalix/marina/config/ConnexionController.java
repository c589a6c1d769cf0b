/*
 * Lets the user pick a serial port and connect to the device. initialize and refresh fill the
 * combo box with the names of the serial ports that gnu.io reports, selecting the first one.
 * connect gives the chosen name and the fixed slave id 1 to the ModbusHelper singleton, then asks
 * the root controller to display and connect. exit disconnects and ends the JVM.
 */
package fr.dorlalix.marina.config;

import fr.dorlalix.marina.Globals;
import fr.dorlalix.marina.serial.ModbusHelper;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

public class ConnexionController
{
  static final int SLAVE_ID = 1;
  @FXML private ComboBox<String> mPort;
  @FXML private Button mOk;
  
	@FXML
	public void initialize()
	{
    mPort.getItems().clear();
		refreshSerialComs();
		mOk.setDisable(false);
	}
	
  @FXML
  public void refresh()
  {
    refreshSerialComs();
  }
  
  public void refreshSerialComs()
  {
    @SuppressWarnings("unchecked")
    Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

    mPort.getItems().clear();
    while ( portEnum.hasMoreElements()) // Complete the list of available ports
    {
      CommPortIdentifier portIdentifier = portEnum.nextElement();
      // Only serial ports are listed; other port types that gnu.io reports are skipped.
      if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
        mPort.getItems().add(portIdentifier.getName());
    }
    // Preselects the first port found, so connect has a value without a user choice.
    mPort.getSelectionModel().selectFirst();
  }
  
	@FXML
	public void connect()
	{
    ModbusHelper modbusHelper = ModbusHelper.getInstance();
    modbusHelper.setPortname(mPort.getValue());
	  modbusHelper.setSlaveId(SLAVE_ID);
    try {
      // Connection errors are only printed; the screen stays as it is.
      Globals.getInstance().ROOT_CONTROLLER.displayAndConnect();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
	}
	
  @FXML
  public void exit()
  {
    ModbusHelper.getInstance().disconnect();
    System.exit(0);
  }
}
