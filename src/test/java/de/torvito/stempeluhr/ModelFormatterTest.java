package de.torvito.stempeluhr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ModelFormatterTest {
	@Test
	void hoursBecomeHoursAndMinutes() {
		assertEquals("07:45", ModelFormatter.timeToString(new BigDecimal("7.75")));
		// Minutes rounded up at the sixth decimal give back the whole minute.
		assertEquals("00:07", ModelFormatter.timeToString(new BigDecimal("0.116667")));
		assertEquals("10:00", ModelFormatter.timeToString(new BigDecimal("10")));
		assertEquals("123:30", ModelFormatter.timeToString(new BigDecimal("123.5")));
		assertNull(ModelFormatter.timeToString(null));
	}
}
