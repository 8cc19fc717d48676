/*
 * dispatch handles a classic request within an HttpContext and reports responses through the
 * Callback's two methods, which, like dispatch itself, may throw HttpException or IOException.
 */
package app.serial;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.protocol.HttpContext;

import java.io.IOException;

public interface Dispatcher {

    void dispatch(ClassicHttpRequest request, Callback callback, HttpContext context) throws HttpException, IOException;

    interface Callback {

        void onComplete(ClassicHttpResponse response) throws HttpException, IOException;

        void onElement(ClassicHttpResponse response) throws HttpException, IOException;
    }
}
