/*
 * Creates a StreamParser for messages of type T, configured by an Http1Config.
 */
package app.serial;

import org.apache.hc.core5.http.MessageHeaders;
import org.apache.hc.core5.http.config.Http1Config;

public interface ParserFactory<T extends MessageHeaders> {

    StreamParser<T> createParser(Http1Config config);
}
