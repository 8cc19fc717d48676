package app.serial;

import i5.l_2;

import java.io.IOException;

/**
 * Adds flush to l_2; implementations report failures as IOException.
 */
public interface StreamFlusher extends l_2 {

    void flush() throws IOException;
}
