package app.webhandler;

import android.content.Intent;
import android.text.TextUtils;

import com.welviro.slnkwebapi.webapi.WebAPI;

import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.HttpVerb;
import app.request.RequestContext;
import app.serial.ContentWriter;
import app.telephony.LogUtil;
import app.telephony.ServiceControlAction;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;

public class RegistrationInfoHandler implements ContentWriter {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    private void handleQuery(HttpRequest req) {
        try {
            URI uri = req.getUri();
            String queryStr = uri.getQuery();
            LogUtil.logDebug("WebAPI", logTag, "doGet", "uri: " + uri + ", queryStr: " + queryStr);
            if (!TextUtils.isEmpty(queryStr)) {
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
            e.printStackTrace();
        }
    }

    private void restartBizPhone() {
        LogUtil.logDebug("WebAPI", logTag, "restartBizPhone", " called");
        Intent intent = new Intent("cisco.intent.action.SERVICE_CONTROL");
        intent.putExtra("cisco.intent.extra.action", ServiceControlAction.SERVICE_CONTROL_ACTION_RESTART.toString());
        intent.setPackage("com.cisco.phone");

        WebAPI app = WebAPI.getInstance();

        app.getApplicationContext().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "cisco.permission.SERVICE_CONTROL");
    }


    @Override
    public void writeContent(HttpRequest request, HttpResponse response, RequestContext requestContext) {
        LogUtil.logDebug("WebAPI", logTag, " RegInfoWebPageHandler handle", "");
        String requestMethod = request.getMethod();
        if (HttpVerb.GET.matches(requestMethod)) {
            handleQuery(request);
            response.setHeader("Location", "/Registration_information");
            response.setStatus(301);
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "0");
        }
    }
}
