package app.securestring;

import java.util.Arrays;

/**
 * Helpers for the character arrays that back secure strings.
 */
public final class SecureStringUtils {

    private SecureStringUtils() {
    }

    /**
     * Overwrites every character of the array with zero. A null array is ignored.
     */
    public static void clear(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }
}
