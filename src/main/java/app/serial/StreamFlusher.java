package app.serial;

import org.apache.hc.core5.http.HttpConnection;

import java.io.IOException;

/**
 * Adds flush to HttpConnection; implementations report failures as IOException.
 */
public interface StreamFlusher extends HttpConnection {

    void flush() throws IOException;
}
