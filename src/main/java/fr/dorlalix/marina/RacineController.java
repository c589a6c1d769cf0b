/*
 * Controller of the root window; mRoot is injected when Globals loads racine.fxml, and
 * displayAndConnect starts the background reader, then shows the display pane.
 */
package fr.dorlalix.marina;

import fr.dorlalix.marina.serial.DaemonReader;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;

public class RacineController {
	
    @FXML
    private BorderPane mRoot;

    public RacineController() {
    }

    @FXML
    public void initialize() {
    }
    
    public void displayAndConnect(){
    	DaemonReader.getInstance().start();
    	try{
    		mRoot.setCenter(Globals.getInstance().AfficherBornePane);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
}
