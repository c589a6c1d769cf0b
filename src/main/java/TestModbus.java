/*
 * Talks to a Modbus RTU device over a serial port with j2mod directly, without the ModbusHelper
 * layer: main connects, writes one block of registers to unit 1, waits, reads a block back and
 * prints every byte with its character form. The port is released in the finally block whether or
 * not a step throws.
 */
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TestModbus {
	
	private static final int NB_READ = 122;
	private static final int READ_ADDRESS = 8314;

	private static final int NB_WRITE = 10;
	private static final int WRITE_ADDRESS = 8225;

	private static void write(ModbusSerialMaster master)throws ModbusException {
		// Two bytes per register; only the first seven are set, so the remaining thirteen stay
		// zero from array creation.
		byte[] bytes = new byte[NB_WRITE*2];
		ByteBuffer bf = ByteBuffer.wrap(bytes);
		bf.put((byte)1);
		bf.put((byte)'y');
		bf.put((byte)'o');
		bf.put((byte)'p');
		bf.put((byte)'0');
		bf.put((byte)0);
		bf.put((byte)0);
		
		Register[] registers = new Register[NB_WRITE];
		System.out.println("------- write ---------");
		for (int i = 0; i < registers.length; i++) {
			// Register i packs bytes 2i and 2i+1, e.g. register 0 gets bytes 0 and 1, register 9
			// gets bytes 18 and 19.
			byte b1 = bytes[i*2];
			byte b2 = bytes[i*2+1];
			System.out.println(""+(i*2)+": "+b1+"->"+(char)b1);
			System.out.println(""+(i*2+1)+": "+b2+"->"+(char)b2);
			registers[i] = new SimpleRegister(b1, b2);
		}

		master.writeMultipleRegisters(1, WRITE_ADDRESS , registers);
		
	}

	private static void read(ModbusSerialMaster master)throws ModbusException {
		Register[] registers = master.readMultipleRegisters(1, READ_ADDRESS, 50);
		// i counts bytes, not registers, so it advances twice per register.
		int i = 0;
		for (Register register : registers) {
			byte[] bytes = register.toBytes();
			byte b1 = bytes[0];
			byte b2 = bytes[1];
			System.out.println(""+(i)+": "+b1+"->"+(char)b1);
			i++;
			System.out.println(""+(i)+": "+b2+"->"+(char)b2);
			i++;
		}
		
	}

	public static void main(String[] args) throws IOException {
		// 19200 baud, 8 data bits and 1 stop bit; the RTU encoding is set separately below.
		SerialParameters parameters = new SerialParameters( "/dev/ttyUSB1", 19200, 0, 0, 8, 1, 0, false );
		parameters.setEncoding( "rtu" );
		
		ModbusSerialMaster master = new ModbusSerialMaster( parameters );
		try{
			master.connect();
			write(master);
			Thread.sleep(500);
			read(master);
			
			
		}
		catch( Exception e){
			e.printStackTrace();
		}
		finally{
			master.disconnect();
		}
		
		

	}


}
