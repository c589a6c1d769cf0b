package fr.dorlalix.marina;

import static org.junit.jupiter.api.Assertions.fail;

import fr.dorlalix.marina.serial.DaemonReader;
import fr.dorlalix.marina.serial.ModbusHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Test bench: the JavaFX toolkit, the card stand-in of stubs/ and waits on the FX thread.
 */
public final class Banc {

	private Banc() {
	}

	public static void demarrerFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException dejaDemarre) {
		}
		Platform.setImplicitExit(false);
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T fx(Callable<T> action) throws Exception {
		FutureTask<T> tache = new FutureTask<>(action);
		Platform.runLater(tache);
		return tache.get(30, TimeUnit.SECONDS);
	}

	public static void attendre(Callable<Boolean> condition) throws Exception {
		long fin = System.currentTimeMillis() + 20000;
		while (!fx(condition)) {
			if (System.currentTimeMillis() > fin) {
				fail("condition jamais remplie");
			}
			Thread.sleep(100);
		}
	}

	/** The shown window whose root has the given type, or null; on the FX thread. */
	public static <T extends Parent> T fenetre(Class<T> type) {
		for (Window fenetre : Window.getWindows()) {
			if (fenetre.isShowing() && type.isInstance(fenetre.getScene().getRoot())) {
				return type.cast(fenetre.getScene().getRoot());
			}
		}
		return null;
	}

	/** Waits for a dialog, closes it with the given button and returns its header. */
	public static String fermerDialogue(ButtonType reponse) throws Exception {
		attendre(() -> fenetre(DialogPane.class) != null);
		return fx(() -> {
			DialogPane dialogue = fenetre(DialogPane.class);
			((Button) dialogue.lookupButton(reponse)).fire();
			return dialogue.getHeaderText();
		});
	}

	public static Button bouton(Parent parent, String texte) {
		for (Node node : parent.lookupAll(".button")) {
			if (node instanceof Button && texte.equals(((Button) node).getText())) {
				return (Button) node;
			}
		}
		throw new AssertionError("pas de bouton " + texte);
	}

	/** Metrics then Wi-Fi read frames, as the card holds them from register 8192. */
	public static byte[] etat() {
		ByteBuffer b = ByteBuffer.allocate(340).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 101).putShort((short) 42).putShort((short) 7);
		b.put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 3);
		b.putShort(186, (short) 0x0101);
		b.putShort(198, (short) 45).putShort(200, (short) 10);
		b.position(244).put((byte) 1).put("marina-1".getBytes(StandardCharsets.US_ASCII));
		b.position(310).put(new byte[] { (byte) 192, (byte) 168, 1, 50 });
		b.position(326).putShort((short) 8080);
		b.put(new byte[] { (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6 });
		return b.array();
	}

	/** Starts stubs/borne.sh on the port, with the given state or none, and waits until it answers. */
	public static Process borne(String port, byte[] etat) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("stubs/borne.sh", port);
		if (etat != null) {
			Path fichier = Files.createTempFile("etat", ".bin");
			Files.write(fichier, etat);
			builder.command().add(fichier.toString());
		}
		Process borne = builder.redirectErrorStream(true).start();
		BufferedReader sortie = new BufferedReader(new InputStreamReader(borne.getInputStream()));
		String ligne;
		do {
			ligne = sortie.readLine();
			if (ligne == null) {
				fail("la borne n'a pas démarré");
			}
		} while (!ligne.startsWith("Borne prête"));
		Thread vidange = new Thread(() -> {
			try {
				sortie.transferTo(Writer.nullWriter());
			} catch (Exception fin) {
			}
		});
		vidange.setDaemon(true);
		vidange.start();
		return borne;
	}

	/** Stops the polling, closes the link and the stand-in. */
	public static void arreter(Process borne) throws Exception {
		DaemonReader.getInstance().stop();
		Thread.sleep(300);
		ModbusHelper.getInstance().disconnect();
		borne.destroy();
		borne.waitFor();
	}
}
