/*
 * Checks that DaemonReader reports ERROR while the Modbus port cannot be opened, and CONNECTED
 * once the port name points back at the card without restarting the polling. It then checks that
 * direct ModbusHelper.read calls made while polling runs raise no further ERROR. In finally it
 * restores the singleton's port name, stops the polling, removes the listener and ends the card
 * process.
 */
package fr.dorlalix.marina.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.dorlalix.marina.Banc;
import fr.dorlalix.marina.model.Values;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DaemonReaderTest {

	/** A port that does not open gives ERROR; once it is the card's again, the polling reconnects. */
	@Test
	void erreurQuandLePortNeSOuvrePas() throws Exception {
		ModbusHelper modbus = ModbusHelper.getInstance();
		// Reuses whatever port the shared helper holds when the test starts, and the card process
		// is started on it.
		String port = modbus.getPortname();
		Process borne = Banc.borne(port, null);
		CountDownLatch erreur = new CountDownLatch(1);
		CountDownLatch connecte = new CountDownLatch(1);
		AtomicInteger erreurs = new AtomicInteger();
		IModbusListener listener = new IModbusListener() {
			@Override
			public void statusChanged(DaemonReader.STATUS status) {
				if (status == DaemonReader.STATUS.ERROR) {
					erreur.countDown();
					erreurs.incrementAndGet();
				} else if (status == DaemonReader.STATUS.CONNECTED) {
					connecte.countDown();
				}
			}

			@Override
			public void statusReadedValues(Values value) {
			}
		};
		// Disconnecting first makes the polling open the port itself, so it meets the absent
		// device.
		modbus.disconnect();
		modbus.setPortname("/dev/ttyAbsent");
		DaemonReader.getInstance().addListener(listener);
		try {
			DaemonReader.getInstance().start();
			assertTrue(erreur.await(10, TimeUnit.SECONDS));
			// Restoring the name lets a later retry of the running poller connect.
			modbus.setPortname(port);
			assertTrue(connecte.await(10, TimeUnit.SECONDS));
			// read() opens and closes its own link while the polling reads on the same one.
			erreurs.set(0);
			for (int i = 0; i < 10; i++) {
				// 10 registers read back as 20 bytes.
				assertEquals(20, modbus.read(8192, 10).capacity());
			}
			assertEquals(0, erreurs.get());
		} finally {
			DaemonReader.getInstance().stop();
			DaemonReader.getInstance().removeListener(listener);
			modbus.setPortname(port);
			Banc.arreter(borne);
		}
	}
}
