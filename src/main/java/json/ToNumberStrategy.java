package json;

import stream.JsonReader;

public interface ToNumberStrategy {

    /**
     * Decides which Number type a JSON number read from in becomes.
     */
    Number readNumber(JsonReader in);

}
