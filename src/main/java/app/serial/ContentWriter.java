package app.serial;

import i5.a_2;
import i5.b_2;
import q5.d_2;

import java.io.IOException;

/**
 * Writes the content for a request and response pair into out.
 */
public interface ContentWriter {

    void writeContent(a_2 request, b_2 response, d_2 out) throws IOException;
}
