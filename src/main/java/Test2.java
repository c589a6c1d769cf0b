/*
 * Exercises a device over Modbus through the shared ModbusHelper instance: setup writes a
 * configuration block and Wi-Fi credentials, test1 then reads and prints the metrics and Wi-Fi
 * blocks twice, and test2 rewrites the Wi-Fi block between two metric reads before reading it
 * back. Each read fills a new Values object from the raw response, so the printed fields come from
 * the device rather than from earlier writes. All steps reuse one connection, which main closes
 * only after the last test.
 */
import fr.dorlalix.marina.Globals;
import fr.dorlalix.marina.model.Config;
import fr.dorlalix.marina.model.Values;
import fr.dorlalix.marina.serial.ModbusHelper;

import java.util.Arrays;

public class Test2 {

	public static void main(String[] args) throws Exception {

		System.out.println("********** setup **********");
		setup();

		System.out.println("********** test1.1 **********");
		test1();
		System.out.println("********** test1.2 **********");
		test1();
		
		System.out.println("********** test2 **********");
		test2();
		// Closed last because setup, test1 and test2 all call getInstance and share this one
		// connection.
		ModbusHelper.getInstance().disconnect();
		
	}
	
	public static void setup() throws Exception{
		
		ModbusHelper modbusHelper = ModbusHelper.getInstance();

		Config config = new Config();
		
		config.setModeBorne( 1 );
		config.setModeFct( 1 );
		
		// Config and Wi-Fi settings go to two different register addresses, each written as its
		// own serialized buffer.
		modbusHelper.write( Globals.WRITE_ADDRESS, config.getByteBuffer() );
		
		Values v2 = new Values();
		
		v2.setSSIDWifi( "dlink" );
		v2.setKeyWifi( "WIFI_KEY_PLACEHOLDER" );
		
		modbusHelper.write(Globals.WRITE_ADDRESS_WIFI, v2.getWifiByteBuffer() );
		
	}
	
	public static void test2() throws Exception{
		
		ModbusHelper modbusHelper = ModbusHelper.getInstance();

		Values v1 = new Values();

		v1.fillMetrics( modbusHelper.readMetrics() );

		System.out.println( "Version: " + v1.getVersion() );
		System.out.println( "Mode carte: " + v1.getModeCarte() );
		System.out.println( "Mode comptage: " + v1.getModeComptage() );
		
		Values v2 = new Values();
		
		v2.setSSIDWifi( "dlink" );
		v2.setKeyWifi( "WIFI_KEY_PLACEHOLDER" );
		
		
		modbusHelper.write(Globals.WRITE_ADDRESS_WIFI, v2.getWifiByteBuffer() );

		// Reread
		
		v1 = new Values();

		// A new Values object, so no field from the first read can carry over into this printout.
		v1.fillMetrics( modbusHelper.readMetrics() );

		System.out.println( "Version: " + v1.getVersion() );
		System.out.println( "Mode carte: " + v1.getModeCarte() );
		System.out.println( "Mode comptage: " + v1.getModeComptage() );


		v2 = new Values();
		
		v2.fillWifi( modbusHelper.readWifi() );
		
		System.out.println( "SSID: " + v2.getSSIDWifi() );

		System.out.println( "KEY: " + v2.getKeyWifi() );

		// The IP setting is an array, so Arrays.toString prints its elements instead of the array
		// reference.
		System.out.println( "IP: " + Arrays.toString( v2.getConfIpWifi() ) );
		
		
	}
	
	public static void test1() throws Exception{
		
		ModbusHelper modbusHelper = ModbusHelper.getInstance();


		Values v1 = new Values();

		v1.fillMetrics( modbusHelper.readMetrics() );

		System.out.println( "Version: " + v1.getVersion() );
		System.out.println( "Mode carte: " + v1.getModeCarte() );
		System.out.println( "Mode comptage: " + v1.getModeComptage() );

		Values v2 = new Values();
		
		v2.fillWifi( modbusHelper.readWifi() );
		
		System.out.println( "SSID: " + v2.getSSIDWifi() );

		System.out.println( "KEY: " + v2.getKeyWifi() );

		System.out.println( "IP: " + Arrays.toString( v2.getConfIpWifi() ) );
		
		
		
	}

}
