/*
 * Parses one message of type T from an InputStream through an InputSource; it can fail on
 * malformed input, oversized request header fields or I/O errors.
 */
package app.serial;

import org.apache.hc.core5.http.MessageHeaders;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.RequestHeaderFieldsTooLargeException;

import java.io.IOException;
import java.io.InputStream;

public interface StreamParser<T extends MessageHeaders> {

    T parse(InputSource source, InputStream input)
            throws ParseException, RequestHeaderFieldsTooLargeException, IOException;
}
