/*
 * Eager singleton that loads every FXML view once and exposes the resulting panes and shared
 * controllers through public fields. The private constructor loads the root window first and
 * applies the application stylesheet to it. It then loads the display, terminal configuration,
 * Wifi, forcing and connection panes, attaching a controller to each before loading. Other code
 * reaches the panes through getInstance, as RacineController does when it places the display pane
 * in the root's centre.
 */
package fr.dorlalix.marina;

import fr.dorlalix.marina.config.AfficherBorneController;
import fr.dorlalix.marina.config.ConfigurerBorneController;
import fr.dorlalix.marina.config.ConfigurerForcageController;
import fr.dorlalix.marina.config.ConfigurerWifiController;
import fr.dorlalix.marina.config.ConnexionController;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class Globals {
	
	public static final String VERSION = "V1.0.1";
	
	// nombres de mots et adresses des registres lus / écrits
	public static final int NB_READ_METRICS = 122;
	public static final int NB_READ_WIFI = 48;
	public static final int NB_WRITE_METRICS = 33;
	public static final int NB_WRITE_WIFI = 48;
	public static final int READ_METRICS_ADDRESS = 8192;
	/**
	 * The Wifi read block starts right after the metrics block: 8192 + 122 words = 8314.
	 */
	public static final int READ_WIFI_ADDRESS = 8314;
	public static final int WRITE_ADDRESS = 8192;
	
	/**
	 * Likewise the Wifi write block follows the 33-word metrics write block: 8192 + 33 = 8225.
	 */
	public static final int WRITE_ADDRESS_WIFI = 8225;

	// Titre de la fenetre IHM
	public static final String TITRE = "Marina bornes automatiques " + VERSION;
	
	public static final int MIN_WIDTH = 980;
	public static final int MIN_HEIGHT = 750;
	
	/* Adresses absolues */
	
	public static final String RESOURCE_FOLDER = "/fr/dorlalix/marina/resources/";
	
	public static final String CONFIG_FOLDER = RESOURCE_FOLDER + "config/";
	public static final String CSS = RESOURCE_FOLDER + "application.css";

	public static final String RACINE_FXML = RESOURCE_FOLDER + "racine.fxml";
	public static final String LOGO = RESOURCE_FOLDER + "2iProcess.png";
			
	public static final String CONFIGURER_CONNEXION_FXML = CONFIG_FOLDER + "panelConnexion.fxml";
	public static final String CONFIGURER_BORNES_FXML = CONFIG_FOLDER + "panelConfigurerBorne.fxml";
	
	public static final String CONFIGURER_WIFI_FXML = CONFIG_FOLDER + "panelConfigurerWifi.fxml";
	public static final String CONFIGURER_FORCAGE_FXML = CONFIG_FOLDER + "panelConfigurerForcage.fxml";
	
	public static final String AFFICHER_BORNES_FXML = CONFIG_FOLDER + "panelAfficherBorne.fxml";
	public static final String CONSO_BORNES_FXML = CONFIG_FOLDER + "panelConsoBornes.fxml";
	public static final String CONFIG_BORNES_FXML = CONFIG_FOLDER + "panelConfigBornes.fxml";
	
	/* Singleton */
	
	private static Globals mInstance = new Globals();
	
	/**
	 * The instance is built during class initialisation, so the first use of Globals runs all the
	 * FXML loading in the constructor below.
	 */
	public static Globals getInstance(){
		return mInstance;
	}
	
	/* méthodes et attributs */
	
	public final RacineController ROOT_CONTROLLER = new RacineController();
	/**
	 * Field initializers run before the constructor body, so these controllers already exist when
	 * they are handed to the loaders.
	 */
	public final ConfigurerBorneController CONFIG_CONTROLLER = new ConfigurerBorneController();
	public final ConfigurerWifiController WIFI_CONTROLLER = new ConfigurerWifiController();
	public final ConfigurerForcageController FORCAGE_CONTROLLER = new ConfigurerForcageController();
		
	/**
	 * Set by the constructor; a pane stays null if its own load or an earlier one threw.
	 */
	public BorderPane RacinePane;
	
	public Pane AfficherBornePane;
	public Pane ConfigurerBornePane;
	public Pane ConfigurerWifiPane;
	public Pane ConfigurerForcagePane;
	public Pane ConfigurerConnexion;
	
	private Globals(){
		// on instancie tous les FXML etc
		
		// fenetre principale qui englobe le reste
		FXMLLoader fxmlLoader;
		try {
			fxmlLoader = new FXMLLoader(getClass().getResource(RACINE_FXML));
			// The controller is set before load so that the loader injects the @FXML fields, such
			// as RacineController.mRoot, into this shared instance.
			fxmlLoader.setController(ROOT_CONTROLLER);
			RacinePane = fxmlLoader.load();

			// Clearing first leaves the application stylesheet as the only sheet on the root.
			RacinePane.getStylesheets().clear();
			RacinePane.getStylesheets().add(getClass().getResource(CSS).toExternalForm());

			// recuperer les autres panes
			
			fxmlLoader = new FXMLLoader(getClass().getResource(AFFICHER_BORNES_FXML));
			// Created inline and not kept, unlike the controllers exposed as fields.
			fxmlLoader.setController(new AfficherBorneController());
			AfficherBornePane = fxmlLoader.load();

			fxmlLoader = new FXMLLoader(getClass().getResource(CONFIGURER_BORNES_FXML));
			fxmlLoader.setController(CONFIG_CONTROLLER);
			ConfigurerBornePane = fxmlLoader.load();

			fxmlLoader = new FXMLLoader(getClass().getResource(CONFIGURER_WIFI_FXML));
			fxmlLoader.setController(WIFI_CONTROLLER);
			ConfigurerWifiPane = fxmlLoader.load();

			fxmlLoader = new FXMLLoader(getClass().getResource(CONFIGURER_FORCAGE_FXML));
			fxmlLoader.setController(FORCAGE_CONTROLLER);
			ConfigurerForcagePane = fxmlLoader.load();
			
			fxmlLoader = new FXMLLoader(getClass().getResource(CONFIGURER_CONNEXION_FXML));
			ConnexionController controller = new ConnexionController();
			fxmlLoader.setController(controller);
			ConfigurerConnexion = fxmlLoader.load();
	
		} catch (Exception e) {
			// A failure only prints the trace; the singleton is still built, with the remaining
			// panes left null.
			e.printStackTrace();
		}
	}	
}
