package app.time;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.TimeUnit;

import org.apache.hc.core5.util.Args;

public class Duration implements Comparable<Duration> {

	/**
	 * Long.MAX_VALUE days. Converting to finer units saturates at Long.MAX_VALUE instead of
	 * overflowing.
	 */
	public static final Duration FOREVER = ofDays(Long.MAX_VALUE);
	/**
	 * -1 acts as a sentinel. In nanoseconds it is -1,000,000, which differs from INFINITE_SECONDS,
	 * so the two are not equal.
	 */
	public static final Duration INFINITE_MILLIS = of(-1, MILLISECONDS);
	public static final Duration INFINITE_SECONDS = of(-1, SECONDS);
	public static final Duration ZERO = of(0, MILLISECONDS);

	/**
	 * Static factory for a {@link Duration}.
	 *
	 * @param value the number of time units
	 * @param timeUnit the {@link TimeUnit} of the duration
	 *
	 * @return a {@link Duration} with specified value and time unit
	 */
	public static Duration of(long value, TimeUnit timeUnit) {
		return new Duration(value, timeUnit);
	}

	/**
	 * Returns a {@link Duration} that is set to a specified number of days.
	 *
	 * @param value the number of days
	 *
	 * @return a {@link Duration} with specified number of days.
	 */
	public static Duration ofDays(long value) {
		return Duration.of(value, DAYS);
	}

	/** The numeric value of the duration. */
	private final long value;

	/** The unit of time of the duration. */
	private final TimeUnit timeUnit;

	/**
	 * Creates immutable duration with specified value and unit.
	 *
	 * @param value {@link #value}
	 * @param timeUnit {@link #timeUnit}
	 */
	Duration(long value, TimeUnit timeUnit) {
		this.value = value;
		// The value is not checked here, so negative durations are allowed.
		this.timeUnit = Args.notNull(timeUnit, "timeUnit");
	}

	/** Returns a unique arbitrary number that enumerates time units starting from finer ones. */
	private int rank(TimeUnit timeUnit) {

		switch (timeUnit) {
			case NANOSECONDS:
				return 1;
			case MICROSECONDS:
				return 2;
			case MILLISECONDS:
				return 3;
			case SECONDS:
				return 4;
			case MINUTES:
				return 5;
			case HOURS:
				return 6;
			case DAYS:
				return 7;
			default:
				// Only reached by a TimeUnit constant missing from the cases above.
				throw new IllegalStateException();
		}
	}

	/**
	 * Compares two durations.
	 *
	 * @param that another {@link Duration} to compare
	 *
	 * @return {@code -1, 0, 1} if this duration has specified value and unit less than, equal to,
	 * 		or greater than another's
	 */
	public int compareTo(Duration that) {
		// Both are converted to the finer unit. 1 SECONDS vs 1500 MILLISECONDS
		// compares 1000 with 1500, with no precision lost.
		TimeUnit t = this.finerUnit(that.getUnit());
		return Long.compare(this.toUnit(t), that.toUnit(t));
	}

	/**
	 * Converts the duration value to a different unit of time.
	 * For example - convert {@code Duration.of(1, DAYS)} to hours.
	 *
	 * @param targetUnit the unit of time to convert duration value to
	 *
	 * @return the numeric value expressed in {@code targetUnit}
	 */
	public long toUnit(TimeUnit targetUnit) {
		Args.notNull(targetUnit, "timeUnit");
		return targetUnit.convert(value, this.timeUnit);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof Duration) {
			Duration that = (Duration) o;
			// Converting to the smallest measurement unit allows to compare different durations.
			// For example Duration(1 SECONDS) equal to Duration(1000 MILLISECONDS)
			return this.toUnit(NANOSECONDS) == that.toUnit(NANOSECONDS);
		}
		return false;
	}

	/**
	 * Returns the unit of time compatible for comparison. The return value is either {@link
	 * #timeUnit} of the current instance or {@code otherUnit}, whichever is finer. If both have
	 * the same rank, {@link #timeUnit} is returned.
	 *
	 * @param otherUnit {@link TimeUnit} to compare
	 *
	 * @return the finer unit of this or another dependent on measurement units
	 */
	private TimeUnit finerUnit(TimeUnit otherUnit) {
		// Lower rank means finer. A tie keeps this instance's unit.
		return ownRank() <= rank(otherUnit) ? getUnit() : otherUnit;
	}

	/** Returns {@link #timeUnit}'s rank. */
	private int ownRank() {
		return rank(timeUnit);
	}

	/** Returns {@link #timeUnit}. */
	public TimeUnit getUnit() {
		return this.timeUnit;
	}

	@Override
	public int hashCode() {
		// For unit conversion hash code should take in account measurement units.
		return HashUtil.hash(17, this.toUnit(NANOSECONDS));
	}

	@Override
	public String toString() {
		// Prints the stored value and unit, so equal durations can print differently, for example
		// "1 SECONDS" and "1000 MILLISECONDS".
		return String.format("%d %s", this.value, this.timeUnit);
	}
}
