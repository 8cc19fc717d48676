package app.serial;

import i5.a0_2;
import app.time.d_2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;

/**
 * The stream is passed on every call instead of being held by the source.
 */
public interface InputSource {

    int read(byte[] buffer, int offset, int length, InputStream is) throws IOException;

    int readInto(d_2 buffer, InputStream is) throws a0_2, CharacterCodingException;

    int peek(InputStream is);

    int length();
}
