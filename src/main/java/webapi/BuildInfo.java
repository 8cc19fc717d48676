/*
 * Exposes one fixed build timestamp, a Date built from epoch milliseconds.
 */
package webapi;

import java.util.Date;

public final class BuildInfo {
    public static final Date buildDate = new Date(1705111776154L);
}
