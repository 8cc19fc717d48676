package app.serial;

import i5.a_2;
import i5.b_2;
import i5.g0_2;
import i5.h0_2;
import i5.k0_2;
import i5.o0_2;

import java.io.IOException;

/**
 * A StreamFlusher, so callers can flush between the footer, response and chunk writes.
 */
public interface ResponseSink extends StreamFlusher {

    void writeFooter(b_2 trailer) throws h0_2, IOException;

    void writeResponse(a_2 request) throws h0_2, IOException;

    void writeChunk(b_2 chunk) throws IOException;

    a_2 getWriter() throws g0_2, k0_2, o0_2, IOException;
}
