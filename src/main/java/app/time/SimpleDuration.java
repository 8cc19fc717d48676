package app.time;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.util.Args;

public class SimpleDuration extends Duration {

	/**
	 * ZERO_MILLIS and DEFAULT are the same instance. It equals Duration.ZERO, because equals accepts any
	 * Duration.
	 */
	public static final SimpleDuration ZERO_MILLIS = fromUnit(0, MILLISECONDS);
	public static final SimpleDuration DEFAULT = ZERO_MILLIS;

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
		// Unlike the Duration constructor, the value passes through Args.notNegative before it
		// is stored.
		super(Args.notNegative(duration, "duration"),
				Args.notNull(timeUnit, "timeUnit"));
	}
}
