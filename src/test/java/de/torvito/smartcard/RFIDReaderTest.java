package de.torvito.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

// Needs pcscd with vsmartcard-vpcd running, as .ci/run starts them.
class RFIDReaderTest {
	@Test
	void aCardOnTheReaderIsScannedOnce() throws Exception {
		List<String> scans = new CopyOnWriteArrayList<>();
		RFIDReader reader = new RFIDReader();
		reader.setListener(scans::add);
		Thread.startVirtualThread(reader);

		String card = Path.of(System.getProperty("basedir"), "stubs", "VirtualCard.java").toString();
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), card, "04a1b2c3d45e80", "3").inheritIO().start();
		assertEquals(0, process.waitFor());
		Thread.sleep(1000);
		assertEquals(List.of("04A1B2C3D45E80"), scans);
	}
}
