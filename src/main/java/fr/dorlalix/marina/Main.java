/*
 * JavaFX entry point. start puts the connection panel in the centre of the shared Globals root
 * pane, then sets the window's title and minimum size and shows it. stop closes the Modbus link
 * when the application exits.
 */
package fr.dorlalix.marina;

import fr.dorlalix.marina.serial.ModbusHelper;
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

	@Override
	public void start(Stage primaryStage) {
		Globals globals = Globals.getInstance();
		globals.RacinePane.setCenter(globals.ConfigurerConnexion);
		primaryStage.setScene(new Scene(globals.RacinePane));
		primaryStage.setTitle(Globals.TITRE);
		primaryStage.setMinWidth(Globals.MIN_WIDTH);
		primaryStage.setMinHeight(Globals.MIN_HEIGHT);
		primaryStage.show();
	}

	@Override
	public void stop() {
		// Closes the Modbus link, whose listener thread would keep the JVM alive.
		ModbusHelper.getInstance().disconnect();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
