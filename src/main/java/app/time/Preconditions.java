package app.time;

public class Preconditions {

	/**
	 * Ensures the truth of an expression involving the state of the calling instance, but not
	 * involving any parameters to the calling method.
	 *
	 * @param expression a boolean expression
	 * @param errorMessage the exception message to use if the check fails
	 *
	 * @throws IllegalStateException if {@code expression} is false
	 */
	public static void checkState(boolean expression, String errorMessage) {
		// The message is used as given, with no formatting. A null message gives an exception with
		// a null message.
		if (!expression) {
			throw new IllegalStateException(errorMessage);
		}
	}
}
