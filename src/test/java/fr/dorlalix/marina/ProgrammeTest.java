/*
 * End-to-end GUI test that drives the whole program on the FX thread against one card process
 * seeded with Banc.etat(). It covers startup, port selection, the live display, configuration, the
 * numeric pad, a rejected write, Wi-Fi and forcing. The tests share static state and only work in
 * their @Order sequence: demarrage sets sGlobals, connexion opens the link and starts polling, and
 * later tests expect values written by earlier ones, such as card id 43 in forcage. Every UI
 * access goes through Banc.fx, and asynchronous effects are awaited with attendre, which re-checks
 * a condition on the FX thread for up to 20 s.
 */
package fr.dorlalix.marina;

import static fr.dorlalix.marina.Banc.attendre;
import static fr.dorlalix.marina.Banc.bouton;
import static fr.dorlalix.marina.Banc.fenetre;
import static fr.dorlalix.marina.Banc.fermerDialogue;
import static fr.dorlalix.marina.Banc.fx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.dorlalix.marina.config.NumPadControl;
import fr.dorlalix.marina.model.Values;
import fr.dorlalix.marina.serial.DaemonReader;
import fr.dorlalix.marina.serial.ModbusHelper;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the program as a technician runs them, in order, against the card stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgrammeTest {

	/**
	 * Must be the port the card process was started on, since connexion looks for it in the
	 * refreshed port list and selects it.
	 */
	private static final String PORT = "/dev/ttyUSB0";
	private static Process sBorne;
	/**
	 * Assigned in demarrage and read by every later test, so a test run on its own finds it null.
	 */
	private static Globals sGlobals;

	@BeforeAll
	static void demarrer() throws Exception {
		// The card starts with Banc.etat() as its registers, which is where version 101, card id
		// 42 and the Wi-Fi values asserted below come from.
		sBorne = Banc.borne(PORT, Banc.etat());
		// demarrerFx accepts a toolkit that is already running, and it keeps the toolkit alive
		// when windows close.
		Banc.demarrerFx();
	}

	@AfterAll
	static void arreter() throws Exception {
		// Stops the polling, closes the Modbus link and ends the card process.
		Banc.arreter(sBorne);
	}

	/**
	 * The panel the program currently shows, since every screen change replaces the root pane's
	 * centre.
	 */
	private static Node centre() {
		return sGlobals.RacinePane.getCenter();
	}

	/**
	 * Looks the node up by CSS id. The unchecked cast means a wrong expected type fails only at
	 * the caller, where the result is used.
	 */
	private static <T extends Node> T noeud(Pane pane, String id) {
		@SuppressWarnings("unchecked")
		T noeud = (T) pane.lookup("#" + id);
		return noeud;
	}

	/**
	 * Fires the button synchronously on the FX thread, so effects that the handler completes
	 * itself are visible as soon as this returns.
	 */
	private static void cliquer(Pane pane, String id) throws Exception {
		fx(() -> {
			((ButtonBase) noeud(pane, id)).fire();
			return null;
		});
	}

	/**
	 * Reads the metrics frame straight from the card, bypassing the panels, so the assertions
	 * check what really reached the registers.
	 */
	private static Values metriques() throws Exception {
		Values values = new Values();
		values.fillMetrics(ModbusHelper.getInstance().readMetrics());
		return values;
	}

	/** The forcing block's checkboxes, forcing row then value row. */
	private static List<CheckBox> cases(int bloc) {
		// Child number bloc of the forcing grid is taken to be a TitledPane, and its checkboxes
		// are kept in the grid's child order, which the indexes in forcage rely on.
		GridPane grille = noeud(sGlobals.ConfigurerForcagePane, "mGridPane");
		TitledPane titre = (TitledPane) grille.getChildren().get(bloc);
		List<CheckBox> cases = new ArrayList<>();
		for (Node node : ((GridPane) titre.getContent()).getChildren()) {
			if (node instanceof CheckBox) {
				cases.add((CheckBox) node);
			}
		}
		return cases;
	}

	@Test
	@Order(1)
	void demarrage() throws Exception {
		// Main.start builds a Stage, so it must run on the FX thread. fx hands the Stage back for
		// the assertions.
		Stage stage = fx(() -> {
			Stage fenetre = new Stage();
			new Main().start(fenetre);
			return fenetre;
		});
		sGlobals = Globals.getInstance();
		assertEquals("Marina bornes automatiques V1.0.1", stage.getTitle());
		assertEquals(Globals.MIN_WIDTH, stage.getMinWidth());
		assertEquals(Globals.MIN_HEIGHT, stage.getMinHeight());
		// The scene root must be the shared pane, since every panel switch is checked through its
		// centre.
		assertSame(sGlobals.RacinePane, stage.getScene().getRoot());
		assertSame(sGlobals.ConfigurerConnexion, centre());
	}

	@Test
	@Order(2)
	void connexion() throws Exception {
		Pane panneau = sGlobals.ConfigurerConnexion;
		ComboBox<String> ports = noeud(panneau, "mPort");
		fx(() -> {
			// Emptying the list first means the contains check proves that Rafraîchir filled it
			// again.
			ports.getItems().clear();
			bouton(panneau, "Rafraîchir").fire();
			return null;
		});
		assertTrue(ports.getItems().contains(PORT), ports.getItems().toString());
		fx(() -> {
			ports.getSelectionModel().select(PORT);
			return null;
		});
		// The panel switch, the port name, the slave id and the running poller are checked right
		// after the click without waiting, so the OK handler must complete all of them itself.
		cliquer(panneau, "mOk");
		assertSame(sGlobals.AfficherBornePane, centre());
		assertEquals(PORT, ModbusHelper.getInstance().getPortname());
		assertEquals(1, ModbusHelper.getInstance().getSlaveId());
		assertTrue(DaemonReader.getInstance().isRunning());
	}

	@Test
	@Order(3)
	void affichage() throws Exception {
		Pane panneau = sGlobals.AfficherBornePane;
		Node connect = noeud(panneau, "mConnect");
		// The labels fill asynchronously from polling. 42 and 101 come from Banc.etat(), and mode
		// byte 1 is shown as "Borne".
		attendre(() -> "Carte : 42".equals(((Label) noeud(panneau, "mCarteId")).getText()));
		assertEquals("V : 101", ((Label) noeud(panneau, "mVersion")).getText());
		assertEquals("Borne", ((Label) noeud(panneau, "mModeCarte")).getText());
		// Each click on mConnect toggles the link, and its style class flips between connexion_on
		// and connexion_off. Each flip is awaited because it follows the reported connection
		// status.
		attendre(() -> connect.getStyleClass().contains("connexion_on"));
		cliquer(panneau, "mConnect");
		attendre(() -> connect.getStyleClass().contains("connexion_off"));
		cliquer(panneau, "mConnect");
		attendre(() -> connect.getStyleClass().contains("connexion_on"));
	}

	@Test
	@Order(4)
	void configuration() throws Exception {
		Pane panneau = sGlobals.ConfigurerBornePane;
		cliquer(sGlobals.AfficherBornePane, "mConfig");
		assertSame(panneau, centre());
		TextField carte = noeud(panneau, "mIDCard");
		// The form is pre-filled from the last values read, so it shows card id 42.
		assertEquals("42", carte.getText());
		// Laid out, no electric row lies over a water scale field, so a click there reaches the field.
		assertTrue(fx(() -> {
			// Forces CSS and a layout pass so the bounds compared below are real rather than zero.
			sGlobals.RacinePane.applyCss();
			sGlobals.RacinePane.layout();
			// The grid's HBox rows, in order: the first four are treated as water rows and the
			// next four as electric rows. Child 1 of a water row is its scale field, mapped into
			// grid coordinates for the intersects test.
			List<Node> lignes = ((GridPane) noeud(panneau, "mGridPane")).getChildren().filtered(n -> n instanceof HBox);
			return lignes.subList(4, 8).stream().noneMatch(electrique -> lignes.subList(0, 4).stream()
					.anyMatch(eau -> electrique.getBoundsInParent().intersects(
							eau.localToParent(((HBox) eau).getChildren().get(1).getBoundsInParent()))));
		}));
		fx(() -> {
			// The defaults are applied after 43 is typed. The assertions below expect the card id
			// to stay 43 and the defaults to give zone 43, fan 45, scale 10 on the first field,
			// 495 on the fifth and plug type 1 on the eighth.
			carte.setText("43");
			bouton(panneau, "Valeurs par défaut").fire();
			((ButtonBase) noeud(panneau, "mOk")).fire();
			return null;
		});
		// The return to the display is awaited before the card is read, since it does not happen
		// within the click.
		attendre(() -> centre() == sGlobals.AfficherBornePane);
		Values values = metriques();
		assertEquals(43, values.getCarteId());
		assertEquals(43, values.getNumZone());
		assertEquals(45, values.getTempVentilo());
		assertEquals(10f, values.getEchelle(0));
		assertEquals(495f, values.getEchelle(4));
		assertEquals(1, values.getPlugType(7));
		// The display label catches up only through polling, hence the wait.
		attendre(() -> "Carte : 43".equals(((Label) noeud(sGlobals.AfficherBornePane, "mCarteId")).getText()));
	}

	/** Enter in a scale field opens the pad; only a positive value replaces the field. */
	@Test
	@Order(5)
	void pave() throws Exception {
		cliquer(sGlobals.AfficherBornePane, "mConfig");
		// The first HBox in the grid is the first scale row, and its child 1 is the text field, as
		// in configuration.
		HBox ligne = (HBox) ((GridPane) noeud(sGlobals.ConfigurerBornePane, "mGridPane")).getChildren()
				.stream().filter(n -> n instanceof HBox).findFirst().get();
		TextField echelle = (TextField) ligne.getChildren().get(1);
		String avant = fx(echelle::getText);
		// Two rounds with the pad: entering 0 must leave the field unchanged, and entering 2 then
		// 5 must replace it with 25.
		for (String[] touches : new String[][] { { "0" }, { "2", "5" } }) {
			// Posted with runLater and not awaited with fx, since the handler may not return until
			// the pad is closed. The loop waits for the pad window instead.
			Platform.runLater(() -> echelle.getOnAction().handle(new ActionEvent(echelle, echelle)));
			attendre(() -> fenetre(NumPadControl.class) != null);
			fx(() -> {
				NumPadControl pave = fenetre(NumPadControl.class);
				for (String touche : touches) {
					bouton(pave, touche).fire();
				}
				bouton(pave, "OK").fire();
				return null;
			});
			attendre(() -> fenetre(NumPadControl.class) == null);
			// The one-key round (0) expects the original text, and the two-key round expects 25.
			assertEquals(touches.length == 1 ? avant : "25", fx(echelle::getText));
		}
		cliquer(sGlobals.ConfigurerBornePane, "mOk");
		attendre(() -> centre() == sGlobals.AfficherBornePane);
		// The 25 entered through the pad went through OK and reached the card's first scale.
		assertEquals(25f, metriques().getEchelle(0));
	}

	/** A value the card does not read back as written ends in the error alert, on the same panel. */
	@Test
	@Order(6)
	void configurationNonRelue() throws Exception {
		Pane panneau = sGlobals.ConfigurerBornePane;
		cliquer(sGlobals.AfficherBornePane, "mConfig");
		fx(() -> {
			((TextField) noeud(panneau, "mNumZone")).setText("zone");
			((ButtonBase) noeud(panneau, "mOk")).fire();
			return null;
		});
		// A non-numeric zone ends in a dialog whose header names the entered text. fermerDialogue
		// waits for the dialog and presses OK.
		assertTrue(fermerDialogue(ButtonType.OK).contains("zone"));
		fx(() -> {
			((TextField) noeud(panneau, "mNumZone")).setText("-5");
			((ButtonBase) noeud(panneau, "mOk")).fire();
			return null;
		});
		// -5 is accepted as a number but does not read back as written, so the header lists only
		// that field. The card id, which reads back unchanged, must not appear.
		String entete = fermerDialogue(ButtonType.OK);
		assertTrue(entete.contains("N° Zone Accès pas écrit"), entete);
		assertFalse(entete.contains("Id carte"), entete);
		// After the error the program stays on the configuration panel.
		assertSame(panneau, fx(ProgrammeTest::centre));
		assertTrue(ModbusHelper.getInstance().isConnected());
		// Main.stop is called directly to check that it closes the link. The Wi-Fi and forcing
		// tests still reach the card after this.
		new Main().stop();
		assertFalse(ModbusHelper.getInstance().isConnected());
		fx(() -> {
			bouton(panneau, "Retour").fire();
			return null;
		});
		assertSame(sGlobals.AfficherBornePane, centre());
		// The display must come back usable after the failed attempt.
		assertFalse(sGlobals.AfficherBornePane.isDisabled());
	}

	@Test
	@Order(7)
	void wifi() throws Exception {
		Pane panneau = sGlobals.ConfigurerWifiPane;
		cliquer(sGlobals.AfficherBornePane, "mWifi");
		assertSame(panneau, centre());
		// Initial Wi-Fi values from Banc.etat(): the SSID, the IP shown as dotted decimal, the NFC
		// key as lowercase dash-separated hex and port 8080.
		assertEquals("marina-1", ((TextField) noeud(panneau, "mSSIDWifi")).getText());
		assertEquals("192.168.1.50", ((TextField) noeud(panneau, "mConfIpWifi")).getText());
		assertEquals("a1-b2-c3-d4-e5-f6", ((TextField) noeud(panneau, "mNFCKey")).getText());
		assertEquals("8080", ((TextField) noeud(panneau, "mDestPort")).getText());
		// 10.0.200 has only three parts, so OK ends in the write error dialog and the panel does
		// not change.
		fx(() -> {
			((TextField) noeud(panneau, "mDestIp")).setText("10.0.200");
			((ButtonBase) noeud(panneau, "mOk")).fire();
			return null;
		});
		assertTrue(fermerDialogue(ButtonType.OK).startsWith("Impossible d'écrire les paramètres"));
		assertSame(panneau, fx(ProgrammeTest::centre));
		fx(() -> {
			((TextField) noeud(panneau, "mSSIDWifi")).setText("ponton-3");
			((TextField) noeud(panneau, "mDestIp")).setText("10.0.200.7");
			((TextField) noeud(panneau, "mNFCKey")).setText("0A-1b-2c-3d-4e-FF");
			((ButtonBase) noeud(panneau, "mOk")).fire();
			return null;
		});
		// The write and its read-back, at least 500 ms, leave the FX thread free.
		long debut = System.currentTimeMillis();
		// An empty task queues behind any pending FX work. Returning within 400 ms shows that the
		// OK handler did not hold the FX thread for the write.
		fx(() -> null);
		assertTrue(System.currentTimeMillis() - debut < 400);
		attendre(() -> centre() == sGlobals.AfficherBornePane);
		Values values = new Values();
		values.fillWifi(ModbusHelper.getInstance().readWifi());
		assertEquals("ponton-3", values.getSSIDWifi());
		// enableWifi comes back true, as it was in the initial state.
		assertTrue(values.isEnableWifi());
		assertArrayEquals(new short[] { 10, 0, 200, 7 }, values.getDestIp());
		assertArrayEquals(new short[] { 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0xff }, values.getNFCKey());
		// The port was not edited, so 8080 from the initial state is written back.
		assertEquals(8080, values.getDestPort());
	}

	@Test
	@Order(8)
	void forcage() throws Exception {
		cliquer(sGlobals.AfficherBornePane, "mForcage");
		assertSame(sGlobals.ConfigurerForcagePane, centre());
		// The initial forcing word 0x0101 shows as boxes 0 and 8 of block 0 checked, and box 1
		// unchecked.
		assertTrue(cases(0).get(0).isSelected() && cases(0).get(8).isSelected());
		assertFalse(cases(0).get(1).isSelected());
		fx(() -> {
			// Box i of a block sets bit i of its word: boxes 2 and 10 of block 1 give 0x0404, and
			// box 7 of block 4 gives 0x80.
			cases(1).get(2).setSelected(true);
			cases(1).get(10).setSelected(true);
			cases(4).get(7).setSelected(true);
			((ButtonBase) noeud(sGlobals.ConfigurerForcagePane, "mOk")).fire();
			return null;
		});
		attendre(() -> centre() == sGlobals.AfficherBornePane);
		Values values = metriques();
		// Block 0 was left alone and keeps 0x0101.
		assertEquals(0x0101, values.getForcageSInt());
		assertEquals(0x0404, values.getForcageSExt());
		assertEquals(0x80, values.getEnergieHS());
		// The forcing write must not disturb card id 43, which was set by configuration.
		assertEquals(43, values.getCarteId());
	}

	/** Cancel on the reset confirmation restores the reset boxes and writes nothing. */
	@Test
	@Order(9)
	void forcageAnnule() throws Exception {
		cliquer(sGlobals.AfficherBornePane, "mForcage");
		fx(() -> {
			// With these boxes set, OK first asks for a confirmation that warns of lost credits.
			cases(3).get(0).setSelected(true);
			cases(2).get(5).setSelected(true);
			((ButtonBase) noeud(sGlobals.ConfigurerForcagePane, "mOk")).fire();
			return null;
		});
		// Cancel is pressed, and the program still returns to the display.
		assertEquals("Des crédits peuvent être perdus!", fermerDialogue(ButtonType.CANCEL));
		attendre(() -> centre() == sGlobals.AfficherBornePane);
		// The block 3 box is cleared again after the cancel.
		assertFalse(cases(3).get(0).isSelected());
		Values values = metriques();
		// Neither forcing word was written, so both still read 0.
		assertEquals(0, values.getForcageInitEnergie());
		assertEquals(0, values.getForcageSVoy());
	}
}
