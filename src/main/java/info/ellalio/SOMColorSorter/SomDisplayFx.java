/*
 * Starts the JavaFX application, loading the map view's FXML layout and binding a fresh controller
 * to it before showing the window.
 */
package info.ellalio.SOMColorSorter;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class SomDisplayFx extends Application
{
	public static void main(String[] args)
	{
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws Exception
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("Layouts/som_layout.fxml"));
		// The controller's initialize runs inside load, after its fields are injected.
		loader.setController(new SomDisplayControllerFx());
		Parent root = loader.load();
		primaryStage.setTitle("Som Color Sorter");
		primaryStage.setScene(new Scene(root));
		primaryStage.show();
	}
}
