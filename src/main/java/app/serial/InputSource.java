/*
 * Reads through an InputStream passed on each call: raw bytes into an array, text into a
 * CharArrayBuffer with constraint and charset failures, a peek, and a length.
 */
package app.serial;

import org.apache.hc.core5.http.MessageConstraintException;
import org.apache.hc.core5.util.CharArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;

public interface InputSource {

    int read(byte[] buffer, int offset, int length, InputStream is) throws IOException;

    int readInto(CharArrayBuffer buffer, InputStream is) throws MessageConstraintException, CharacterCodingException;

    int peek(InputStream is);

    int length();
}
