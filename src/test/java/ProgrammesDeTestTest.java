/*
 * Runs the command-line programs TestModbus and Test2 against a simulated card process and checks
 * what they print. TestModbus runs in this JVM through sortie, which swaps System.out for an
 * in-memory UTF-8 stream and, in finally, restores the console and stops the card even when the
 * program throws. Test2 runs in a child JVM whose merged output goes to a temporary file. Each
 * test starts its own card on a different port.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.dorlalix.marina.Banc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * TestModbus and Test2, each against the card stand-in on its own port.
 */
class ProgrammesDeTestTest {

	private interface Programme {
		void lancer() throws Exception;
	}

	private static String sortie(String port, Programme programme) throws Exception {
		// Banc.borne returns only once the card process has printed its ready line, so the program
		// never talks to a port that is not yet answering.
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
		// The output is cut at the first "19: " so the checks look only at the read-back part. If
		// that marker is missing, indexOf gives -1 and substring throws, which fails the test.
		String lu = sortie.substring(sortie.indexOf("19: "));
		assertTrue(lu.contains("\n1: 121->y\n2: 111->o\n3: 112->p\n4: 48->0\n"), lu);
		assertTrue(lu.contains("\n99: 0->"), lu);
	}

	/** Test2 in its own JVM, as the README runs it: it must end by itself once it has printed. */
	@Test
	void test2RelitConfigEtWifi() throws Exception {
		Process borne = Banc.borne("/dev/ttyUSB0", null);
		String sortie;
		try {
			String classpath = Files.readString(Path.of("target/borne.classpath")).trim() + File.pathSeparator
					+ "target/classes";
			Path fichier = Files.createTempFile("test2", ".txt");
			Process test2 = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", classpath, "Test2").redirectErrorStream(true).redirectOutput(fichier.toFile()).start();
			// waitFor returns false if Test2 is still running after 60 s. destroyForcibly then
			// ends it in every case, so no child JVM outlives the test, and the assertion reports
			// the hang.
			boolean fini = test2.waitFor(60, TimeUnit.SECONDS);
			test2.destroyForcibly();
			assertTrue(fini, "Test2 ne s'est pas terminé");
			sortie = Files.readString(fichier);
		} finally {
			Banc.arreter(borne);
		}
		// lastIndexOf keeps only the text after the last read from register 8192, so the field
		// checks apply to the final dump.
		String lu = sortie.substring(sortie.lastIndexOf("read address: 8192"));
		assertTrue(lu.contains("Mode carte: 1\nMode comptage: 1\n"), lu);
		assertTrue(lu.contains("SSID: dlink\nKEY: WIFI_KEY_PLACEHOLDER\nIP: [0, 0, 0, 0]\n"), lu);
		// split gives one more piece than there are matches: three SSID lines give four pieces, so
		// 3 is expected.
		assertEquals(3, sortie.split("SSID: dlink").length - 1);
	}
}
