package de.torvito.stempeluhr;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Stempeluhr extends Application {
	public static void main(String[] args) { launch(args); }

	@Override
	public void start(Stage stage) throws Exception {
		// The view's fx:controller creates the StempeluhrController.
		Parent root = FXMLLoader.load(Stempeluhr.class.getResource("Stempeluhr.fxml"));
		stage.setScene(new Scene(root));
		stage.setTitle("Stempeluhr");
		stage.show();
	}
}
