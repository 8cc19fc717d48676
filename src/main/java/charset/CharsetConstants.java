/*
 * A static holder only: callers read DEFAULT_CHARSET directly and no instance is ever created.
 */
package charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets used when encoding request parameters.
 */
public final class CharsetConstants {

    /**
     * Charset for URL-encoded query parameters.
     */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /**
     * Private and never called within the class.
     */
    private CharsetConstants() {
    }
}
