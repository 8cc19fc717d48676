/*
 * Checked exception carrying a redirect response's Location value, returned by getLocation and
 * possibly null.
 */
package net;

public class RedirectException extends Exception {

    private final String location;

    public RedirectException(String location) {
        super();
        this.location = location;

    }

    public String getLocation() {
        return location;
    }
}
