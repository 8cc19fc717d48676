/*
 * Redirects GET requests to the same host and URI over HTTPS with a 302 and a Location header;
 * requests with other methods leave the response unchanged.
 */
package handlers;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;

import java.net.HttpURLConnection;

import org.apache.hc.core5.http.io.HttpRequestHandler;
import app.telephony.LogUtil;

import org.apache.hc.core5.http.message.RequestLine;

import org.apache.hc.core5.http.protocol.HttpContext;

public class MoveRequestHandler implements HttpRequestHandler {

    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext context) {
        if (new RequestLine(request).getMethod().equalsIgnoreCase("get")) {
            response.setCode(HttpURLConnection.HTTP_MOVED_TEMP);
            String locationReq = "";

            try {
                // Without a Host header getFirstHeader returns null and the exception is caught,
                // so the 302 goes out with no Location and an empty target is logged.
                locationReq = "https://" + request.getFirstHeader("Host").getValue() + request.getRequestUri();
                response.addHeader("Location", locationReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.logInfo("WebAPI", "MoveRequestHandler", "handle", " Request moved to" + locationReq);
        }
    }
}
