package app.body;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.message.BasicHeaderIterator;

/**
 * Reads the login form's value out of the request: login.js sends the encrypted web password in
 * the request header {@link #PASSWORD_HEADER}.
 */
public final class BodyReader {
    public static final String PASSWORD_HEADER = "X-Web-Password";

    private BodyReader() {
    }

    /**
     * Returns the password headers among the given request headers, in request order (the name is
     * matched ignoring case).
     */
    public static Iterable<Header> parseHeaders(final Header[] headers) {
        return () -> new BasicHeaderIterator(headers, PASSWORD_HEADER);
    }
}
