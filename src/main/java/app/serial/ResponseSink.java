/*
 * Connection contract covering both directions. receiveRequestHeader reads a request head and may
 * reject oversized header fields or an unsupported HTTP version. receiveRequestEntity takes a
 * request such as the one that call returns. writeChunk and writeFooter send response parts given
 * as ClassicHttpResponse objects.
 */
package app.serial;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.RequestHeaderFieldsTooLargeException;
import org.apache.hc.core5.http.UnsupportedHttpVersionException;

import java.io.IOException;

/**
 * A StreamFlusher, so callers can flush between the request reads and the response writes.
 */
public interface ResponseSink extends StreamFlusher {

    void writeFooter(ClassicHttpResponse trailer) throws ProtocolException, IOException;

    void receiveRequestEntity(ClassicHttpRequest request) throws ProtocolException, IOException;

    void writeChunk(ClassicHttpResponse chunk) throws IOException;

    ClassicHttpRequest receiveRequestHeader() throws ParseException, RequestHeaderFieldsTooLargeException, UnsupportedHttpVersionException, IOException;
}
