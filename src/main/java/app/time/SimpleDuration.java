package app.time;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.TimeUnit;

public class SimpleDuration extends Duration {

	/**
	 * ZERO2 and DEFAULT are the same instance. It equals Duration.ZERO, because equals accepts any
	 * Duration.
	 */
	public static final SimpleDuration ZERO2 = fromUnit(0, MILLISECONDS);
	public static final SimpleDuration DEFAULT = ZERO2;

	public static SimpleDuration fromUnit(long duration, TimeUnit timeUnit) {
		return new SimpleDuration(duration, timeUnit);
	}

	public static SimpleDuration ofMillis(long duration) {
		return fromUnit(duration, MILLISECONDS);
	}

	public static SimpleDuration ofSeconds(long duration) {
		return fromUnit(duration, SECONDS);
	}

	SimpleDuration(long duration, TimeUnit timeUnit) {
		// Unlike the Duration constructor, the value passes through Args.checkDuration before it
		// is stored.
		super(Args.checkDuration(duration, "duration"),
				Args.requireNonNull(timeUnit, "timeUnit"));
	}
}
