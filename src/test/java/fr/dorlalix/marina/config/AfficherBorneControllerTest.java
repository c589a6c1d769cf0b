/*
 * Checks the names the display gives to card modes 1 to 4 and counting modes 1 to 3, and that any
 * other code is shown as its number between "??", as 0 and 4 are.
 */
package fr.dorlalix.marina.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AfficherBorneControllerTest {

	@Test
	void nomsDesModesEtCodesInconnus() {
		AfficherBorneController controller = new AfficherBorneController();
		assertEquals("Borne", controller.getModeCarte(1));
		assertEquals("Ponton", controller.getModeCarte(2));
		assertEquals("Sanitaire", controller.getModeCarte(3));
		assertEquals("Parking", controller.getModeCarte(4));
		assertEquals("??0??", controller.getModeCarte(0));
		assertEquals("Comptage", controller.getModeComptage(1));
		assertEquals("Temps", controller.getModeComptage(2));
		assertEquals("PP", controller.getModeComptage(3));
		assertEquals("??4??", controller.getModeComptage(4));
	}
}
