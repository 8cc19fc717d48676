package app.time;

public final class HashUtil {

	/** Returns {@code true} if the references are both null or refer to equal objects. */
	public static boolean equal(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	/** Combines two hashcodes to a new hashcode. */
	public static int combineHash(int currentHash, int hash) {
		// int overflow wraps silently. For example, combineHash(17, 5) = 17*37 + 5 = 634.
		return (currentHash * 37) + hash;
	}

	/** Combine a current hash with {@code object}'s {@code #hashCode()}. */
	public static int hash(int currentHash, Object object) {
		// A null object contributes 0, so hash(17, null) = 629.
		return combineHash(currentHash, object != null ? object.hashCode() : 0);
	}
}
