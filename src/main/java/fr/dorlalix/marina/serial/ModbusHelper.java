/*
 * Wraps one j2mod serial master for RTU register reads and writes against a single slave. The
 * master is opened lazily: reads and writes connect when none is held and keep it open for later
 * calls, while read opens a fresh connection and closes it afterwards. Every method that opens,
 * closes or uses the master is synchronized, or, like connect, is called only from one that is.
 */
package fr.dorlalix.marina.serial;

import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import fr.dorlalix.marina.Globals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ModbusHelper {

	private static final ModbusHelper mInstance = new ModbusHelper();

	private ModbusSerialMaster mMaster;
	private int mSlaveId = 1;
	private String mPortname = "/dev/ttyUSB0";

	private ModbusHelper() {
	};

	private void connect() throws Exception {
		disconnect();
		// 19200 baud, 8 data bits, 1 stop bit, no parity. The disconnect above closes any earlier
		// master, so only one port handle is held.
		SerialParameters params = new SerialParameters(getPortname(), 19200, 0, 0, 8, 1, 0, false);
		params.setEncoding("rtu");
		ModbusSerialMaster master = new ModbusSerialMaster(params);
		
		
		master.connect();
		// Kept only once open, so a failed connect leaves isConnected false and the next call retries.
		mMaster = master;
	}

	public synchronized void disconnect() {
		if(mMaster!=null) {
			mMaster.disconnect();
			mMaster=null;
		}
	}

	private synchronized void writeMultipleRegisters(final int offset, ByteBuffer data) throws Exception {
		if (!isConnected()) {
			connect();
		}
		System.out.println("write address: " + offset + " capacity: " + data.capacity());
		
		byte[] bytes = data.array();
		// Each register takes two bytes from the backing array, starting at index 0 whatever the
		// buffer's position. A 6-byte array gives 3 registers, and an odd last byte is not sent.
		Register[] list = new Register[bytes.length / 2];
		for (int i = 0; i < list.length; i++) {
			list[i] = new SimpleRegister(bytes[i * 2], bytes[i * 2 + 1]);
		}
		
		mMaster.writeMultipleRegisters(getSlaveId(), offset, list);
	}

	public synchronized ByteBuffer readMultipleRegisters(int offset, int size) throws Exception {
		
		if (!isConnected()) {
			connect();
		}
		
		System.out.println("read address: " + offset + " length: " + size);
		Register[] list = mMaster.readMultipleRegisters(getSlaveId(), offset, size);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (Register element : list) {
			byte[] map = element.toBytes();
			baos.write(map);
		}
		
		// Little-endian order only changes how callers decode multi-byte getters; the bytes stay
		// in register order, two per register.
		ByteBuffer bb = ByteBuffer.wrap(baos.toByteArray());
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		return bb;
	}

	public synchronized ByteBuffer read(int offset, int size) throws Exception {
		// Forces a new connection even if one is open, and readMultipleRegisters then reuses it.
		// The disconnect afterwards leaves isConnected false, so the next read reconnects.
		connect();
		ByteBuffer data = readMultipleRegisters(offset, size);
		disconnect();
		return data;
	}

	public int getSlaveId() {
		return mSlaveId;
	}

	public void setSlaveId(int slaveId) {
		this.mSlaveId = slaveId;
	}

	public String getPortname() {
		return mPortname;
	}

	public void setPortname(String portname) {
		this.mPortname = portname;
	}

	public static ModbusHelper getInstance() {
		return mInstance;
	}

	public boolean isConnected() {
		return mMaster!=null;
	}

	public ByteBuffer readMetrics() throws Exception {
		// 122 registers from 8192, 244 bytes.
		return readMultipleRegisters(Globals.READ_METRICS_ADDRESS, Globals.NB_READ_METRICS);
	}
	
	
	public ByteBuffer readWifi()  throws Exception {
		return readMultipleRegisters(Globals.READ_WIFI_ADDRESS, Globals.NB_READ_WIFI);
	}
	
	 
	 
	public void write(int registerOffset, ByteBuffer data) throws Exception {
		writeMultipleRegisters(registerOffset, data);
	}
}
