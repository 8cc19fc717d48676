/*
 * Handles GET requests for the registration page. A query of the form type=RestartBizPhone sends a
 * broadcast asking the phone service to restart. Every GET then gets a non-cacheable 301 redirect
 * to the registration information page, and other methods leave the response untouched.
 */
package app.webhandler;

import android.content.Intent;
import android.text.TextUtils;

import com.welviro.slnkwebapi.webapi.WebAPI;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import app.telephony.LogUtil;
import app.telephony.ServiceControlAction;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;

public class RegistrationInfoHandler implements HttpRequestHandler {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    private void handleQuery(ClassicHttpRequest req) {
        try {
            URI uri = req.getUri();
            String queryStr = uri.getQuery();
            LogUtil.logDebug("WebAPI", logTag, "doGet", "uri: " + uri + ", queryStr: " + queryStr);
            if (!TextUtils.isEmpty(queryStr)) {
                // Splits the whole query on '=', so only a single pair is recognised:
                // 'type=RestartBizPhone' gives key 'type' and value 'RestartBizPhone', while
                // 'a=1&type=RestartBizPhone' gives key 'a' and value '1&type' and does nothing.
                String[] queryParts = queryStr.split("=");
                if (queryParts != null && queryParts.length > 1) {
                    String key = queryParts[0];
                    String value = queryParts[1];
                    if (key.equalsIgnoreCase("type") && value.equalsIgnoreCase("RestartBizPhone")) {
                        restartBizPhone();
                    }
                }
            }
        } catch (URISyntaxException e) {
            // A malformed URI is printed and the query is skipped; the caller still sends the
            // redirect.
            e.printStackTrace();
        }
    }

    private void restartBizPhone() {
        LogUtil.logDebug("WebAPI", logTag, "restartBizPhone", " called");
        Intent intent = new Intent("cisco.intent.action.SERVICE_CONTROL");
        intent.putExtra("cisco.intent.extra.action", ServiceControlAction.SERVICE_CONTROL_ACTION_RESTART.toString());
        intent.setPackage("com.cisco.phone");

        WebAPI app = WebAPI.getInstance();

        // The broadcast goes to the current user and only to the named package, and only receivers
        // holding the service-control permission get it.
        app.getApplicationContext().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "cisco.permission.SERVICE_CONTROL");
    }


    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext requestContext) {
        LogUtil.logDebug("WebAPI", logTag, " RegInfoWebPageHandler handle", "");
        String requestMethod = request.getMethod();
        if (Method.GET.isSame(requestMethod)) {
            // The query is acted on before the redirect headers are set, so the restart broadcast
            // is sent even though the client is redirected.
            handleQuery(request);
            response.setHeader("Location", "/Registration_information");
            response.setCode(301);
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "0");
        }
    }
}
