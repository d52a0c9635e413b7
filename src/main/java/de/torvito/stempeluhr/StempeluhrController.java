/*
 * Runs a time-clock kiosk screen. initialize starts a 10-second scheduler that reloads
 * config.properties (the service URI and the shortcut buttons), a 50 ms clock, and an RFID reader
 * whose scans arrive in scan. scan queries the configured URI with the scanned value as the UserId
 * header. On HTTP 200 it fills the model through refresh, keeps the value as the access key and
 * shows the content pane; otherwise refreshError blinks a message. The stamp actions then call the
 * same URI with execute=in, out or undo and that key, clear it and return to the logo pane. The
 * panelswitcher and statusmessage timelines are shared and rebuilt from scratch on each use.
 */
package de.torvito.stempeluhr;

import de.torvito.smartcard.RFIDReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;
import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class StempeluhrController implements Initializable, de.torvito.smartcard.RFIDReaderListener {
    
    @FXML
    private BorderPane logopane;
    @FXML
    private BorderPane contentpane;
    @FXML
    private TableView<de.torvito.stempeluhrmodel.OpenLot> tablepane;
    @FXML
    private Button stampin;
    @FXML
    private Button stampout;
    @FXML
    private Button stampundo;
    
    /**
     * Starts with an empty UserData so that initialize can bind to its open-lots list. Those
     * bindings stay on the list of whatever model was current when initialize ran.
     */
    private final javafx.beans.property.ObjectProperty<de.torvito.stempeluhrmodel.UserData> model;
    {
    	model = new javafx.beans.property.SimpleObjectProperty<>(new de.torvito.stempeluhrmodel.UserData());
    }
    public final javafx.beans.property.ObjectProperty<de.torvito.stempeluhrmodel.UserData> modelProperty() { return model; }
    public final de.torvito.stempeluhrmodel.UserData getModel() { return model.get(); }
    public void setModel(de.torvito.stempeluhrmodel.UserData model) { this.model.set(model); }
    
    /**
     * Each use stops and clears this timeline before adding frames, so a new pane transition
     * replaces one that is still running.
     */
    private final javafx.animation.Timeline panelswitcher = new javafx.animation.Timeline();
    private final javafx.animation.Timeline statusmessage = new javafx.animation.Timeline();
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	logopane.setVisible(true);
    	// The table is visible, and takes layout space through the managed binding, only while the
    	// model holds at least one open lot.
    	tablepane.visibleProperty().bind(Bindings.isNotEmpty(getModel().getOpenlots()));
    	tablepane.managedProperty().bind(Bindings.isNotEmpty(getModel().getOpenlots()));
    	
    	// Reload the configuration and the shortcut buttons periodically
    	Scheduler config = Scheduler.schedule(Duration.seconds(10), () -> {
    		// A fresh Properties object on each run means the button bar reflects only the current
    		// file. If the file is missing, p stays empty and all buttons are removed. If only the
    		// URI is bad, the file is already loaded and the buttons are still built.
    		Properties p = new Properties();
    		try {
    			File file = new File("config.properties");
	    		if (!file.exists()) throw new Exception("No configuration file found.");
	    		try (FileReader reader = new FileReader(file)) {
		    		p.load(reader);
		    		String uri = p.getProperty("stempeluhr.uri");
			    	if (uri==null || uri.length()==0) throw new Exception("Property \"stempeluhr.uri\" in configuration file not found. ");
			    	// Constructed only to validate the syntax. A URISyntaxException lands in the
			    	// catch, which nulls the URI so that scan and stamp do nothing until a later
			    	// reload succeeds.
			    	new URI(uri);
			    	getModel().setUri(uri);
	    		}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    			getModel().setUri(null);
    			// The message is passed through JSONObject.quote, so quotes or backslashes in an
    			// exception text still produce parseable JSON.
    			refreshError(new JSONObject("{ message: "+JSONObject.quote(e.getLocalizedMessage()!=null?e.getLocalizedMessage():e.getClass().getName())+"}"));
    		}
    		
    		// This runs on the FX thread via the AnimationTimer, so the button bar can be changed
    		// directly. It is rebuilt only when the logo pane's bottom node is an HBox.
    		if (logopane.getBottom() instanceof HBox bottomBox) {
    			bottomBox.getChildren().clear();
				for (Map.Entry<Object, Object> entry : p.entrySet()) {
					// The length check guarantees a non-empty label after the 18-character prefix.
					// For example, "stempeluhr.button.Pause=1234" gives a button "Pause" that
					// scans "1234". Button order follows Properties iteration, not file order.
					if (entry.getKey()!=null && entry.getValue()!=null && entry.getKey().toString().length()>18 && entry.getKey().toString().startsWith("stempeluhr.button.")) {
	    				String text = entry.getKey().toString().substring(18);
	    				String code = entry.getValue().toString();
	    				Button button = new Button();
	    				button.setAlignment(Pos.CENTER);
	    				button.setOnMouseClicked(event -> {
	    					// A button acts exactly like scanning its configured value, off the FX thread
	    					// like the reader.
	    					Thread.startVirtualThread(() -> scan(code));
	    				});
	    				button.setText(text);
	    				bottomBox.getChildren().add(button);
	    			}
				}
    			
    		}
    	});
    	config.start();

    	// Gives two lines: the weekday, day and month in the default locale, then the time
    	// followed by "Uhr".
    	DateTimeFormatter clockFormatter = DateTimeFormatter.ofPattern( "EEEE dd. MMMM\nHH:mm 'Uhr'" );
    	Scheduler clock = Scheduler.schedule(Duration.millis(50), () -> {
    			getModel().setTimestamp(LocalDateTime.now().format( clockFormatter ));
    	});
    	clock.start();
    	
    	RFIDReader reader = new RFIDReader();
    	reader.setListener(this);
    	// The reader runs on its own virtual thread, so scan does its blocking HTTP call there and
    	// hands UI work to Platform.runLater.
    	Thread.startVirtualThread(reader);
    }
    
    /**
     * params are alternating header names and values. The result pairs the HTTP status, or 500
     * when no response was received, with the parsed body. A non-JSON body leaves the JSON null
     * while keeping the real status.
     */
    private Pair<Integer,JSONObject> callapi(String uri, String...params) {
		HttpResponse<String> response = null;
		JSONObject json = null;
		try {
			// A new client is built per call, and the request waits at most 2 seconds. A timeout
			// surfaces as an IOException and gets the fixed unreachable message.
			HttpRequest request = HttpRequest.newBuilder()
				.timeout(java.time.Duration.ofSeconds(2))
			    .uri(URI.create(uri))
			    .headers(params)
			    .GET()
			    .build();
			response = HttpClient.newBuilder()
			    .build()
			    .send(request, HttpResponse.BodyHandlers.ofString());
			// A parse failure is swallowed on purpose: the null JSON makes callers fall back to
			// refreshError's default text.
			try { if (response!=null) json = new JSONObject(response.body()); } catch (Exception e) {}
		}
		catch (IOException e) {
			json = new JSONObject("{ message: "+JSONObject.quote("Das Transfact System ist aktuell nicht erreichbar")+"}");
		}
		catch (Exception e) {
			e.printStackTrace();
			json = new JSONObject("{ message: "+JSONObject.quote(e.getLocalizedMessage()!=null?e.getLocalizedMessage():e.getClass().getName())+"}");
		}
		return new Pair<>(response!=null?response.statusCode():500, json);
    }

    @Override
    public void scan(String scannedbarcodeuid) {
    	// While the configuration is invalid, scans are ignored without any message.
    	if (getModel().getUri()==null) return;
		Pair<Integer,JSONObject> result = callapi(getModel().getUri(), "UserId", scannedbarcodeuid);
		// The view changes on the FX thread, before the model changes that refresh queues there.
		Platform.runLater(() -> {
		// Success needs both status 200 and a JSON body. A 404 carrying {"message":"…"}, for
		// example, blinks that message instead.
		if (result.getKey()==200 && result.getValue()!=null) {
			refresh(result.getValue());
			// The scanned value is stored only on success, so the stamp actions act for the last
			// user the service accepted.
			getModel().setAccesskey(scannedbarcodeuid);
			switch2Contentpane();
    	} else refreshError(result.getValue());
		});
    }
    
    public void stampin() { stamp("in"); }
    public void stampout() { stamp("out"); }
    public void stampundo() { stamp("undo"); }
    
    /**
     * Runs the HTTP call on the calling thread. The access key is cleared whatever the outcome, so
     * each accepted scan allows one stamp action. The return to the logo pane happens at once,
     * while refresh's model update is queued behind it.
     */
    private void stamp(String execute) {
    	if (getModel().getUri()==null) return;
		Pair<Integer,JSONObject> result = callapi(getModel().getUri()+"?execute="+execute, "UserId", getModel().getAccesskey());
		getModel().setAccesskey(null);
		if (result.getKey()==200 && result.getValue()!=null) refresh(result.getValue());
		else refreshError(result.getValue());
		switch2Logopane();
	}

	/**
	 * Content fades in over 150 ms and stays for 5 s. At 5150 ms it is hidden and the logo pane
	 * reappears from opacity 0, fully visible by 5300 ms.
	 */
	private void switch2Contentpane() {
		logopane.setVisible(false);
		contentpane.setVisible(true);
		panelswitcher.stop();
		panelswitcher.getKeyFrames().clear();
		panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(contentpane.opacityProperty(), 0)));
		panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(150), new KeyValue(contentpane.opacityProperty(), 1)));
        panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(5150), new KeyValue(contentpane.visibleProperty(), false)));
		panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(5150), new KeyValue(logopane.visibleProperty(), true)));
        panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(5150), new KeyValue(logopane.opacityProperty(), 0)));
        panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(5300), new KeyValue(logopane.opacityProperty(), 1)));
		panelswitcher.play();
    }
    
    private void switch2Logopane() {
		contentpane.setVisible(false);
		logopane.setVisible(true);
		// Stopping here cancels a pending 5150 ms switch-back left over from switch2Contentpane.
		panelswitcher.stop();
		panelswitcher.getKeyFrames().clear();
		panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(logopane.opacityProperty(), 0)));
		panelswitcher.getKeyFrames().add(new KeyFrame(Duration.millis(150), new KeyValue(logopane.opacityProperty(), 1)));
		panelswitcher.play();
	}

    /**
     * Each column gets the widest of three values: its bold header text plus 20 px, its current
     * minimum width, and every non-null cell text plus 20 px. For example, an 80 px header gives
     * 100, and a 150 px cell raises that to 170, which becomes both the minimum and the preferred
     * width. Because the minimum is raised, widths only grow across calls.
     */
    public static void autoResizeColumns(TableView<?> table) {
        Font fontHeader = Font.font("Liberation Sans", FontWeight.BOLD, 18), fontBody = Font.font("Liberation Sans", FontWeight.NORMAL, 18);
    
    	// The unconstrained policy lets columns keep their computed widths instead of being
    	// squeezed to the table width.
    	table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.getColumns().stream().forEach((column) -> {
            Text t = new Text( column.getText() );
            t.setFont(fontHeader);
            double max = Math.max(t.getLayoutBounds().getWidth() + 20d, column.getMinWidth());
            for (int i = 0; i < table.getItems().size(); i++) {
                if (column.getCellData(i) != null) {
                    t = new Text( column.getCellData(i).toString() );
                    t.setFont(fontBody);
                    double calcwidth = t.getLayoutBounds().getWidth();
                    calcwidth += 20d;
                    if ( calcwidth > max ) max = calcwidth;
                }
            }
            column.setMinWidth(max);
            column.setPrefWidth(max);
        });
    }
    
    private void refresh(JSONObject json) {
    	// All model and control updates are queued on the FX thread. Any failure in between falls
    	// into the catch.
    	Platform.runLater(() -> {
	    	try {
		    	ArrayList<de.torvito.stempeluhrmodel.OpenLot> openlots = new ArrayList<>();
		    	// opt returns null for an absent key, and isNull catches an explicit JSON null, so
		    	// both cases leave the list empty.
		    	if (json.opt("y0Openlots")!=null && !json.isNull("y0Openlots")) {
		    		final JSONArray array = json.getJSONArray("y0Openlots");
		    		array.forEach(item -> {
		    			if (item instanceof JSONObject object) {
		    				de.torvito.stempeluhrmodel.OpenLot lot = new de.torvito.stempeluhrmodel.OpenLot();
		    				lot.setLotnumber(object.optString("lotnumber"));
		    				String description = object.optString("description");
		    				// Texts longer than the limit are cut to fit exactly. For example, a
		    				// 70-character description becomes 61 characters plus "...", 64 in
		    				// total, and resources are capped at 25 the same way.
		    				if (description.length()>64) description = description.substring(0, 61)+"...";
		    				lot.setDescription(description);
		    				String instruction = object.optString("instruction");
		    				if (instruction.length()>64) instruction = instruction.substring(0, 61)+"...";
		    				lot.setInstruction(instruction);
		    				String ressource = object.optString("ressource");
		    				if (ressource.length()>25) ressource = ressource.substring(0, 22)+"...";
		    				lot.setRessource(ressource);
		    				// timestamp is read as epoch milliseconds. A missing or null value
		    				// shows as an empty string.
		    				String timestamp = object.opt("timestamp")!=null && !object.isNull("timestamp") ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(object.getLong("timestamp"))) : "";
		    				lot.setTimestamp(timestamp);
		    				openlots.add(lot);
		    			}
		    		});
		    	}
		    	getModel().getOpenlots().setAll(openlots);
		    	// Measuring happens after setAll, so the widths account for the new rows.
		    	autoResizeColumns(tablepane);
				getModel().setMitarbeiter(json.opt("mitarbeiter")!=null?json.optString("mitarbeiter","-----"):"-----");
				getModel().setEingestempelt(json.opt("eingestempelt")!=null && !json.isNull("eingestempelt")? new SimpleDateFormat("HH:mm").format(new Date(json.getLong("eingestempelt"))) : "--:--");
				// optDouble yields NaN for a missing "offen", and NaN==0 is false. So the
				// stamp-out time appears only when "offen" is exactly 0; otherwise it shows
				// "--:--".
				getModel().setAusgestempelt(json.optDouble("offen")==0 && json.opt("ausgestempelt")!=null && !json.isNull("ausgestempelt") ? new SimpleDateFormat("HH:mm").format(new Date(json.getLong("ausgestempelt"))) : "--:--");
				// getBigDecimal throws when a key is missing, null or not numeric. All four
				// duration fields are therefore required, or the catch below takes over.
				getModel().setPauseGestempelt(ModelFormatter.timeToString(json.getBigDecimal("pauseGestempelt")));
				getModel().setPauseEffektiv(ModelFormatter.timeToString(json.getBigDecimal("pauseEffektiv")));
				getModel().setAnwesenheit(ModelFormatter.timeToString(json.getBigDecimal("anwesenheit")));
				getModel().setArbeitszeitEffektiv(ModelFormatter.timeToString(json.getBigDecimal("arbeitszeitEffektiv")));
				// "offen" 1 disables stamping in, 0 disables stamping out, and a missing value
				// (NaN) leaves both enabled. A missing "korrigierbar" likewise leaves undo
				// enabled.
				stampin.setDisable(json.optDouble("offen")==1.0);
				stampout.setDisable(json.optDouble("offen")==0.0);
				stampundo.setDisable(json.optDouble("korrigierbar")==0);
	    	}
	    	catch (Exception e) {
    			e.printStackTrace();
    			// This runs after scan's queued switch to the content pane, so it overrides that
    			// switch. The key is cleared and the screen goes back to the logo.
    			getModel().setAccesskey(null);
    			refreshError(new JSONObject("{ message: "+JSONObject.quote(e.getLocalizedMessage()!=null?e.getLocalizedMessage():e.getClass().getName())+"}"));
    			switch2Logopane();
	    	}
    	});
    	// Built immediately on the calling thread. The text becomes "<mitarbeiter> erfolgreich
    	// eingestempelt" when "offen" is 1 and "ausgestempelt" for any other value, including a
    	// missing one.
    	String message = (json!=null?json.optString("mitarbeiter", "Mitarbeiter"):"Mitarbeiter")+" erfolgreich";
    	statusmessage.stop();
		statusmessage.getKeyFrames().clear();
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(0), event -> { getModel().setMessage(message+(json.optDouble("offen")==1.0 ? " eingestempelt" : " ausgestempelt")); }));
		// The message clears after 4 s unless a later refresh or refreshError stops this timeline
		// and replaces it.
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(4000), event -> { getModel().setMessage(null); }));
		statusmessage.play();
    }
    // Shows the error message blinking, then clears it
    private void refreshError(JSONObject json) {
    	// The default text covers a null JSON, such as a non-JSON response body, and a JSON
    	// without "message".
    	String error = json!=null ? json.optString("message", "Anfrage nicht möglich") : "Anfrage nicht möglich";
    	statusmessage.stop();
		statusmessage.getKeyFrames().clear();
		// The on/off frames 100 ms apart make the error flash three times. The last showing stays
		// until the 4000 ms frame clears it.
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(0), event -> { getModel().setMessage(error); }));
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(100), event -> { getModel().setMessage(null); }));
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(200), event -> { getModel().setMessage(error); }));
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(300), event -> { getModel().setMessage(null); }));
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(400), event -> { getModel().setMessage(error); }));
		statusmessage.getKeyFrames().add(new KeyFrame(Duration.millis(4000), event -> { getModel().setMessage(null); }));
		statusmessage.play();
    }
}
