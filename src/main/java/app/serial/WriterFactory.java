/*
 * Creates ObjectWriter instances for messages of type T.
 */
package app.serial;

import org.apache.hc.core5.http.MessageHeaders;

public interface WriterFactory<T extends MessageHeaders> {

    ObjectWriter<T> createWriter();
}
