package app.serial;

import i5.b0_2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes object to stream, with out supplying the byte-level writes.
 */
public interface ObjectWriter<T extends b0_2> {

    void write(T object, OutputSink out, OutputStream stream) throws IOException;
}
