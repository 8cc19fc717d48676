/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package auth;

/**
 * Thrown when a request's credentials are missing or rejected. The response status has already
 * been set when it is thrown.
 */
public class AuthFailedException extends Exception {

    public AuthFailedException(String message) {
        super(message);
    }
}
