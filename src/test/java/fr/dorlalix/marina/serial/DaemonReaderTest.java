package fr.dorlalix.marina.serial;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.dorlalix.marina.model.Values;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DaemonReaderTest {

	@Test
	void erreurQuandLePortNeSOuvrePas() throws Exception {
		ModbusHelper modbus = ModbusHelper.getInstance();
		String port = modbus.getPortname();
		CountDownLatch erreur = new CountDownLatch(1);
		IModbusListener listener = new IModbusListener() {
			@Override
			public void statusChanged(DaemonReader.STATUS status) {
				if (status == DaemonReader.STATUS.ERROR) {
					erreur.countDown();
				}
			}

			@Override
			public void statusReadedValues(Values value) {
			}
		};
		modbus.disconnect();
		modbus.setPortname("/dev/ttyAbsent");
		DaemonReader.getInstance().addListener(listener);
		try {
			DaemonReader.getInstance().start();
			assertTrue(erreur.await(10, TimeUnit.SECONDS));
		} finally {
			DaemonReader.getInstance().stop();
			DaemonReader.getInstance().removeListener(listener);
			Thread.sleep(300);
			modbus.disconnect();
			modbus.setPortname(port);
		}
	}
}
