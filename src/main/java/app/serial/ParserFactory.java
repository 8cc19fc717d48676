package app.serial;

import i5.b0_2;
import http.config.a_2;

/**
 * Creates a StreamParser for T, configured by the given config.
 */
public interface ParserFactory<T extends b0_2> {

    StreamParser<T> createParser(a_2 config);
}
