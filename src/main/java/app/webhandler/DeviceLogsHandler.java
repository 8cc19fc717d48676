package app.webhandler;

import android.content.Intent;
import android.text.TextUtils;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import com.welviro.slnkwebapi.webapi.WebAPI;
import macro.MacroReader;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;

public class DeviceLogsHandler implements m5.f_2 {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    private void processQuery(i5.a_2 request) {
        try {
            URI uri = request.K();
            String queryStr = uri.getQuery();
            LogUtil.logDebug("WebAPI", tag, "doGet", "uri: " + uri + ", queryStr: " + queryStr);

            if (!TextUtils.isEmpty(queryStr)) {
                String[] params = queryStr.split("=");
                if (params != null && params.length > 1) {
                    String name = params[0];
                    String value = params[1];
                    if (name.equalsIgnoreCase("type")) {
                        if (value.equalsIgnoreCase("NetworkTrace")) {
                            sendDumpRequest();
                        } else if (value.equalsIgnoreCase("GeneratePRT")) {
                            sendPrtBundle();
                            WebApiSettings.getInstance().setUploadingProblemReport(true);
                        }
                    }
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void sendPrtBundle() {
        LogUtil.logDebug("WebAPI", tag, "generatePRT", " called");
        Intent intent = new Intent("com.cisco.logging.bundle");
        intent.putExtra("com.cisco.logging.devicename", WebApiUtils.getInstance().getSepName());
        intent.putExtra("com.cisco.logging.username", WebApiUtils.getInstance().getSipUsername());

        MacroReader macroReader = new MacroReader();
        String name = macroReader.getMacroValue(WebAPI.getInstance().getApplicationContext(), "PRT_HTTP_Header");
        String value = macroReader.getMacroValue(WebAPI.getInstance().getApplicationContext(), "PRT_HTTP_Header_Value");
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            // pass the configured header name and its value to the logging service
            intent.putExtra("prt_http_header", name);
            intent.putExtra(name, value);
        }
        intent.setPackage("com.cisco.logging");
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
    public void a(i5.a_2 request, i5.b_2 response, q5.d_2 context) {

        LogUtil.logDebug("WebAPI", tag, " DeviceLogsWebPageHandler handle", "");
        String httpVerb = request.P();
        if (i5.c0_2.GET.b(httpVerb)) {
            processQuery(request);

            response.N("Location", "/Device_logs");
            response.s(301);
            response.N("Cache-Control", "no-cache, no-store, must-revalidate");
            response.N("Pragma", "no-cache");
            response.N("Expires", "0");
        }
    }
}
