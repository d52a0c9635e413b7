/**
 * Module descriptor listing JavaFX, HTTP, JSON and smart-card dependencies.
 */
module Stempeluhr {
	requires transitive javafx.controls;
	requires javafx.graphics;
	requires javafx.fxml;
	requires javafx.base;

	requires java.net.http;
	requires transitive org.json;

	requires transitive java.desktop;
	requires java.smartcardio;

    exports de.torvito.stempeluhr;
    exports de.torvito.stempeluhrmodel;

    // FXML needs reflective access to inject the controller's @FXML fields.
    opens de.torvito.stempeluhr to javafx.fxml;
}
