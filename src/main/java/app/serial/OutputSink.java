/*
 * Writes to an OutputStream passed on each call: a character buffer, a single byte or a byte
 * range; finish completes output on that stream.
 */
package app.serial;

import org.apache.hc.core5.util.CharArrayBuffer;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputSink {

    void writeTo(CharArrayBuffer buffer, OutputStream stream) throws IOException;

    void writeByte(int byteValue, OutputStream stream) throws IOException;

    void writeBytes(byte[] buffer, int offset, int length, OutputStream stream) throws IOException;

    void finish(OutputStream stream) throws IOException;
}
