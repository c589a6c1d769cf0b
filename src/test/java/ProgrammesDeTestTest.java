import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.dorlalix.marina.Banc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * TestModbus and Test2, each against the card stand-in on its own port.
 */
class ProgrammesDeTestTest {

	private interface Programme {
		void lancer() throws Exception;
	}

	private static String sortie(String port, Programme programme) throws Exception {
		Process borne = Banc.borne(port, null);
		PrintStream console = System.out;
		ByteArrayOutputStream sortie = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sortie, true, "UTF-8"));
		try {
			programme.lancer();
		} finally {
			System.setOut(console);
			Banc.arreter(borne);
		}
		return sortie.toString("UTF-8");
	}

	@Test
	void testModbusRelitCeQuIlAEcrit() throws Exception {
		String sortie = sortie("/dev/ttyUSB1", () -> TestModbus.main(new String[0]));
		String lu = sortie.substring(sortie.indexOf("19: "));
		assertTrue(lu.contains("\n1: 121->y\n2: 111->o\n3: 112->p\n4: 48->0\n"), lu);
		assertTrue(lu.contains("\n99: 0->"), lu);
	}

	@Test
	void test2RelitConfigEtWifi() throws Exception {
		String sortie = sortie("/dev/ttyUSB0", () -> Test2.main(new String[0]));
		String lu = sortie.substring(sortie.lastIndexOf("read address: 8192"));
		assertTrue(lu.contains("Mode carte: 1\nMode comptage: 1\n"), lu);
		assertTrue(lu.contains("SSID: dlink\nKEY: WIFI_KEY_PLACEHOLDER\nIP: [0, 0, 0, 0]\n"), lu);
		assertEquals(3, sortie.split("SSID: dlink").length - 1);
	}
}
