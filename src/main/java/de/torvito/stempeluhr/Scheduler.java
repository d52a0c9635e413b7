/*
 * Throttles a JavaFX AnimationTimer so that a Runnable runs on the FX thread at most once per
 * given interval. The schedule method is the only way to create one.
 */
package de.torvito.stempeluhr;

public abstract class Scheduler extends javafx.animation.AnimationTimer {
	private long sleep;
	private long last;

	/**
	 * AnimationTimer timestamps are in nanoseconds, so the interval in milliseconds is multiplied
	 * by 1E6.
	 */
	private Scheduler(long ms) { sleep = (long)(ms*1E6); }

	// Calls handle() at most once per interval
	@Override
	public void handle(long now) {
		if (now - last < sleep) return;
		last = now;
		handle();
	}
	
	abstract public void handle();
	
	public static Scheduler schedule(javafx.util.Duration duration, Runnable run) {
		return new Scheduler((long)duration.toMillis()) {
			@Override
			public void handle() {
				run.run();
			}
		};
	}
}
