package app.serial;

import i5.b0_2;
import i5.g0_2;
import i5.k0_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a T from input, using source for the low-level reads.
 */
public interface StreamParser<T extends b0_2> {

    T parse(InputSource source, InputStream input)
            throws g0_2, k0_2, IOException;
}
