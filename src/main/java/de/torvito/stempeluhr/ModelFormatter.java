/*
 * Turns a decimal number of hours into the zero-padded "HH:mm" text shown on the clock screen.
 */
package de.torvito.stempeluhr;

public final class ModelFormatter {
	private static final java.math.BigDecimal SIXTY = java.math.BigDecimal.valueOf(60);

	// Formats a duration in hours as "HH:mm"
	public static String timeToString(java.math.BigDecimal duration) {
		if (duration == null) return null;
		// The value is converted to minutes and split by 60, and both parts are truncated. For
		// example, 1.75 hours becomes 105 minutes, which splits into 1 and 45 and prints as
		// "01:45". Values of 100 hours or more get no extra padding.
		java.math.BigDecimal[] times = duration.multiply(SIXTY).divideAndRemainder(SIXTY);
	    
		java.math.BigDecimal hours = times[0].setScale(0, java.math.RoundingMode.DOWN), minutes = times[1].setScale(0, java.math.RoundingMode.DOWN);
	    
	    return (hours.compareTo(java.math.BigDecimal.TEN) == -1 ? "0" : "") + hours + ":" +
    		(minutes.compareTo(java.math.BigDecimal.TEN) == -1 ? "0" : "") + minutes;
	}
}
