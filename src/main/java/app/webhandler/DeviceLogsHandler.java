/*
 * Handles a GET on the device-logs page. A query of `type=NetworkTrace` or `type=GeneratePRT`
 * makes it broadcast a dump request or a log-bundle request to the logging package. Every GET,
 * whether or not the query is valid, gets a 301 redirect back to `/Device_logs` that browsers may
 * not cache. `processQuery` reads the query from the request URI and picks one of the two
 * broadcast helpers. Both helpers address a single package and require the receiver to hold the
 * named permission. For methods other than GET, no code or header is set here.
 */
package app.webhandler;

import android.content.Intent;
import android.text.TextUtils;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import com.welviro.slnkwebapi.webapi.WebAPI;
import deviceconfig.MacroReader;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import org.apache.hc.core5.http.protocol.HttpContext;

public class DeviceLogsHandler implements HttpRequestHandler {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    private void processQuery(ClassicHttpRequest request) {
        try {
            URI uri = request.getUri();
            String queryStr = uri.getQuery();
            LogUtil.logDebug("WebAPI", tag, "doGet", "uri: " + uri + ", queryStr: " + queryStr);

            if (!TextUtils.isEmpty(queryStr)) {
                // Only one name=value pair is recognised. For example, `type=GeneratePRT` splits
                // into `["type", "GeneratePRT"]`, while `type=NetworkTrace&x=1` splits into
                // `["type", "NetworkTrace&x", "1"]`, and that value matches neither case.
                String[] params = queryStr.split("=");
                if (params != null && params.length > 1) {
                    String name = params[0];
                    String value = params[1];
                    if (name.equalsIgnoreCase("type")) {
                        if (value.equalsIgnoreCase("NetworkTrace")) {
                            sendDumpRequest();
                        } else if (value.equalsIgnoreCase("GeneratePRT")) {
                            sendPrtBundle();
                            // The upload flag in the shared `WebApiSettings` singleton is set as
                            // soon as the broadcast is sent, whatever the receiver then does with
                            // it.
                            WebApiSettings.getInstance().setUploadingProblemReport(true);
                        }
                    }
                }
            }
        } catch (URISyntaxException e) {
            // A URI that cannot be parsed only stops the query from being acted on; `handle` still
            // sends the redirect afterwards.
            e.printStackTrace();
        }
    }

    private void sendPrtBundle() {
        LogUtil.logDebug("WebAPI", tag, "generatePRT", " called");
        Intent intent = new Intent("com.cisco.logging.bundle");
        intent.putExtra("com.cisco.logging.devicename", WebApiUtils.getInstance().getSepName());
        intent.putExtra("com.cisco.logging.username", WebApiUtils.getInstance().getSipUsername());

        MacroReader macroReader = new MacroReader();
        String name = macroReader.read(WebAPI.getInstance().getApplicationContext(), "PRT_HTTP_Header");
        String value = macroReader.read(WebAPI.getInstance().getApplicationContext(), "PRT_HTTP_Header_Value");
        // The header extras are added only when both macro values are non-empty; otherwise the
        // bundle request carries just the device name and username.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            // pass the configured header name and its value to the logging service
            intent.putExtra("prt_http_header", name);
            // The value is stored under a key equal to the configured header name, so a receiver
            // reads `prt_http_header` first to learn which extra holds the value.
            intent.putExtra(name, value);
        }
        intent.setPackage("com.cisco.logging");
        // The broadcast goes to the current user only, is limited to the package set above, and is
        // delivered only to receivers holding the log-bundle permission.
        WebAPI.getInstance().getApplicationContext().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "com.cisco.logging.permission.LOG_BUNDLE");
    }

    private void sendDumpRequest() {
        LogUtil.logDebug("WebAPI", tag, "startStopSlnkDump", "");
        Intent intent = new Intent("com.cisco.logging.dump");
        intent.setPackage("com.cisco.logging");
        WebAPI.getInstance().getApplicationContext().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(),
                "com.cisco.logging.permission.START_STOP_DUMP");
    }

    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, HttpContext context) {

        LogUtil.logDebug("WebAPI", tag, " DeviceLogsWebPageHandler handle", "");
        String httpVerb = request.getMethod();
        if (Method.GET.isSame(httpVerb)) {
            processQuery(request);

            // The redirect target carries no query, so a browser reload of the resulting page does
            // not send the `type` parameter again.
            response.setHeader("Location", "/Device_logs");
            response.setCode(301);
            // These three headers keep browsers and proxies from reusing a stored copy of the
            // redirect, so each GET reaches this handler.
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "0");
        }
    }
}
