package de.torvito.stempeluhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.torvito.stempeluhrmodel.UserData;

// Runs the view and its controller as Stempeluhr loads them, against a server that answers with
// "answer" and "status" and records each request as "<UserId> <query>".
class StempeluhrControllerTest {
	static final Path CONFIG = Path.of("config.properties");
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static volatile int status;
	static volatile String answer;
	static String uri;
	static Parent root;
	static StempeluhrController controller;

	@BeforeAll
	static void start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/stempeluhr", exchange -> {
			requests.add(exchange.getRequestHeaders().getFirst("UserId") + " " + exchange.getRequestURI().getQuery());
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		uri = "http://localhost:" + server.getAddress().getPort() + "/stempeluhr";
		writeConfig();
		Platform.startup(() -> {});
		FXMLLoader loader = new FXMLLoader(Stempeluhr.class.getResource("Stempeluhr.fxml"));
		fx(() -> {
			root = loader.load();
			Stage stage = new Stage();
			stage.setScene(new Scene(root));
			stage.show();
			return null;
		});
		controller = loader.getController();
		await(() -> uri.equals(model().getUri()));
	}

	static void writeConfig() throws IOException {
		Files.writeString(CONFIG, "stempeluhr.uri=" + uri + "\nstempeluhr.button.Anna=04AB\n");
	}

	@BeforeEach
	void reset() {
		status = 200;
		answer = day("\"offen\": 0, \"korrigierbar\": 1", LOT);
	}

	static final String LOT = "{\"lotnumber\": \"L-1\", \"description\": \"" + "d".repeat(70) + "\", \"instruction\": \"Entgraten\""
		+ ", \"ressource\": \"" + "r".repeat(30) + "\", \"timestamp\": " + today(6, 30) + "}";

	static String day(String state, String lots) {
		return "{\"mitarbeiter\": \"Anna Berger\", \"eingestempelt\": " + today(7, 5) + ", \"ausgestempelt\": " + today(15, 40) + ", " + state
			+ ", \"anwesenheit\": 8.583334, \"pauseGestempelt\": 0.25, \"pauseEffektiv\": 0.5, \"arbeitszeitEffektiv\": 8.083334"
			+ ", \"y0Openlots\": [" + lots + "]}";
	}

	static long today(int hour, int minute) {
		return LocalDate.now().atTime(LocalTime.of(hour, minute)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	static UserData model() { return controller.getModel(); }

	static <T extends Node> T lookup(String id) {
		@SuppressWarnings("unchecked") T node = (T) root.lookup("#" + id);
		return node;
	}

	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get();
	}

	interface Condition { boolean holds() throws Exception; }

	static void await(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!fx(condition::holds)) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in time");
			Thread.sleep(10);
		}
	}

	@Test
	void aScanShowsTheEmployeesDay() throws Exception {
		// The reader calls scan from its own thread; the view must change on the FX thread only.
		List<String> offFxThread = new CopyOnWriteArrayList<>();
		await(() -> !lookup("contentpane").isVisible());
		fx(() -> {
			lookup("contentpane").visibleProperty().addListener((value, old, now) -> { if (!Platform.isFxApplicationThread()) offFxThread.add(Thread.currentThread().toString()); });
			return null;
		});
		controller.scan("04AB");
		await(() -> "Anna Berger".equals(model().getMitarbeiter()) && lookup("contentpane").isVisible());
		assertEquals(List.of(), offFxThread);
		assertEquals("04AB null", requests.getLast());
		fx(() -> {
			assertEquals("07:05", model().getEingestempelt());
			assertEquals("15:40", model().getAusgestempelt());
			assertEquals("00:15", model().getPauseGestempelt());
			assertEquals("00:30", model().getPauseEffektiv());
			assertEquals("08:35", model().getAnwesenheit());
			assertEquals("08:05", model().getArbeitszeitEffektiv());
			TableView<?> table = lookup("tablepane");
			assertEquals(1, table.getItems().size());
			assertEquals("L-1", model().getOpenlots().get(0).getLotnumber());
			// Long texts are cut to 64 and 25 characters.
			assertEquals("d".repeat(61) + "...", model().getOpenlots().get(0).getDescription());
			assertEquals("r".repeat(22) + "...", model().getOpenlots().get(0).getRessource());
			assertEquals(DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDate.now()) + " 06:30", model().getOpenlots().get(0).getTimestamp());
			assertFalse(lookup("stampin").isDisabled());
			assertTrue(lookup("stampout").isDisabled());
			assertFalse(lookup("stampundo").isDisabled());
			assertEquals("04AB", model().getAccesskey());
			return null;
		});
	}

	@Test
	void whileClockedInNoClockOutTimeIsShownAndOnlyStampOutIsOpen() throws Exception {
		answer = day("\"offen\": 1, \"korrigierbar\": 0", "");
		controller.scan("04AB");
		await(() -> lookup("stampin").isDisabled());
		fx(() -> {
			assertEquals("--:--", model().getAusgestempelt());
			assertFalse(lookup("stampout").isDisabled());
			assertTrue(lookup("stampundo").isDisabled());
			assertFalse(lookup("tablepane").isVisible());
			return null;
		});
	}

	@Test
	void theStampButtonsSendTheScannedKey() throws Exception {
		// Without "offen" and "korrigierbar" all three buttons are open.
		answer = day("\"x\": 0", LOT);
		for (String execute : List.of("in", "out", "undo")) {
			controller.scan("04AB");
			await(() -> "04AB".equals(model().getAccesskey()) && !lookup("stamp" + execute).isDisabled());
			fx(() -> { ((Button) lookup("stamp" + execute)).fire(); return null; });
			assertEquals("04AB execute=" + execute, requests.getLast());
			await(() -> model().getAccesskey() == null && !lookup("contentpane").isVisible());
		}
	}

	@Test
	void errorsShowTheirMessage() throws Exception {
		status = 404;
		answer = "{\"message\": \"Karte unbekannt\"}";
		controller.scan("FFFF");
		await(() -> "Karte unbekannt".equals(model().getMessage()));
		fx(() -> { assertEquals("FFFF null", requests.getLast()); assertNotEquals("FFFF", model().getAccesskey()); return null; });

		int closed;
		try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
		fx(() -> { model().setUri("http://localhost:" + closed + "/stempeluhr"); return null; });
		controller.scan("04AB");
		await(() -> "Das Transfact System ist aktuell nicht erreichbar".equals(model().getMessage()));
		fx(() -> { model().setUri(uri); return null; });
	}

	@Test
	void theConfigurationBecomesShortcutButtons() throws Exception {
		HBox bar = (HBox) ((BorderPane) lookup("logopane")).getBottom();
		await(() -> bar.getChildren().size() == 1 && !lookup("contentpane").isVisible() && bar.getScene().getWindow().isFocused());
		Button anna = fx(() -> (Button) bar.getChildren().get(0));
		assertEquals("Anna", anna.getText());
		fx(() -> {
			Bounds bounds = anna.localToScreen(anna.getBoundsInLocal());
			Robot robot = new Robot();
			robot.mouseMove(bounds.getCenterX(), bounds.getCenterY());
			robot.mouseClick(MouseButton.PRIMARY);
			return null;
		});
		await(() -> "04AB".equals(model().getAccesskey()));
		assertEquals("04AB null", requests.getLast());

		Files.delete(CONFIG);
		try {
			await(() -> model().getUri() == null && bar.getChildren().isEmpty() && "No configuration file found.".equals(model().getMessage()));
		} finally {
			writeConfig();
		}
		await(() -> uri.equals(model().getUri()));
	}

	@Test
	void theClockShowsTheDateAndTime() throws Exception {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("EEEE dd. MMMM\nHH:mm 'Uhr'");
		String before = LocalDateTime.now().format(format);
		String shown = fx(() -> ((Label) ((BorderPane) lookup("logopane")).getCenter()).getText());
		String after = LocalDateTime.now().format(format);
		assertTrue(shown.equals(before) || shown.equals(after), shown);
	}
}
