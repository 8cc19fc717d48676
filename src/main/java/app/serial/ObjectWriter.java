/*
 * Writes one message-headers object through an OutputSink onto the given OutputStream.
 */
package app.serial;

import org.apache.hc.core5.http.MessageHeaders;

import java.io.IOException;
import java.io.OutputStream;

public interface ObjectWriter<T extends MessageHeaders> {

    void write(T object, OutputSink out, OutputStream stream) throws IOException;
}
