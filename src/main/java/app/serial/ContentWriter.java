package app.serial;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import org.apache.hc.core5.http.protocol.HttpContext;

import java.io.IOException;

/**
 * Writes the content for a request into its response.
 */
public interface ContentWriter extends HttpRequestHandler {

    void writeContent(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext context) throws IOException;

    @Override
    default void handle(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext context)
            throws HttpException, IOException {
        writeContent(request, response, context);
    }
}
