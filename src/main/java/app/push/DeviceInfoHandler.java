/*
 * Answers an authorized HTTP GET with a device identity event: MAC address, registered lines, OS
 * build version, bootloader, model and a timestamp. The event is built as JSON or XML according to
 * the configured format type. When the polling respond method is "URL", the event is posted to the
 * configured URL and the HTTP body only reports the outcome. Non-GET requests get status 400.
 */
package app.push;

import android.content.Context;
import android.os.Build;

import org.apache.hc.core5.http.io.HttpRequestHandler;
import app.telephony.LogUtil;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import net.WebConnector;
import org.apache.hc.core5.http.message.RequestLine;
import org.apache.hc.core5.http.protocol.HttpContext;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoHandler implements HttpRequestHandler
{
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";

    private final Authenticator authMgr;
    private final WebApiSettings config;
    /**
     * When true, isAuthorized skips the authorization check altogether.
     */
    private boolean bypassAuth;


    public DeviceInfoHandler(Context ctx)
    {
        this.authMgr = Authenticator.getInstance();
        this.config = WebApiSettings.getInstance();
        this.bypassAuth = false;
    }

    /**
     * Returns true immediately when bypassAuth is set; otherwise the outcome comes from the
     * authenticator's poll-realm check.
     */
    private boolean isAuthorized(Header authHdr, ClassicHttpResponse resp, RequestLine requestLine)
    {
        if (bypassAuth)
        {
            return true;
        }
        else
        {
            return authMgr.checkAuth(authHdr, resp, requestLine, Authenticator.Realm.POLL_REALM);
        }

    }

    private String buildDeviceInfo()
    {
        // The timestamp is local time with a numeric zone offset, in the form
        // yyyy-MM-dd'T'HH:mm:ss followed by an offset such as +0100.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String dtStr = dtFormat.format(ts);

        // If either settings lookup throws, the exception is only logged. The MAC stays null and
        // phoneDn keeps whatever was assigned before the failure (initially empty), and the
        // response is still built.
        String mac = null;
        String phoneDn = "";
        try
        {
            mac = config.getWlanMacOrDefault();
            phoneDn = config.getRegisteredLines();

        }
        catch (Exception ex)
        {
            LogUtil.logWarning(logTag, className, "deviceHandlerResponse", ex.toString());
        }

        if (mac != null)
        {
            // The MAC is normalised only when one was obtained.
            mac = WebAPIUtils.formatMac(mac);
        }

        String rsp = null;

        if (config.getWebApiFormatType().compareTo("JSON") == 0)
        {
            // JSON
            try
            {
                JSONObject jObject = new JSONObject();
                jObject.put("event", "deviceinfo");
                // In org.json, putting a null value removes the key, so a missing MAC leaves "mac"
                // out of the JSON object.
                jObject.put("mac", mac);
                jObject.put("phonedn", phoneDn);
                // The application id is the OS release and incremental build strings joined by a
                // dot.
                jObject.put("appid", Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL);
                jObject.put("bootrom", Build.BOOTLOADER);
                jObject.put("model", Build.MODEL);
                jObject.put("timestamp", dtStr);
                rsp = jObject.toString();
            }
            catch (JSONException e)
            {
                LogUtil.logWarning(logTag, className, "deviceHandlerResponse", e.toString());
            }
        }
        else
        {
            //XML
            XmlBuilder xml = new XmlBuilder();

            xml.setMacAddress(mac);
            xml.setTimeStamp(dtStr);
            xml.setPhoneDn(phoneDn);
            xml.setAppLoadId(Build.VERSION.RELEASE + "." + Build.VERSION.INCREMENTAL);
            xml.setModelNumber(Build.MODEL);
            xml.setBootRom(Build.BOOTLOADER);
            // The XML variant carries the same six values through XmlBuilder setters.
            rsp = xml.deviceInfoResponseXml();
        }

        return rsp;
    }

    /**
     * Respond to request from remote
     *
     * @param request  The incoming request object
     * @param response The outgoing response object
     */
    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, final HttpContext requestContext)
    {
        LogUtil.logDebug(logTag, className, "handle", null);

        Header authHdr = request.getFirstHeader("Authorization");
        final RequestLine requestLine = new RequestLine(request);
        // Method matching ignores case, so "get" and "GET" are both served.
        String requestMethod = requestLine.getMethod();

        if (requestMethod.equalsIgnoreCase("get"))
        {
            if (isAuthorized(authHdr, response, requestLine))
            {
                String rspMsg = "";

                rspMsg += buildDeviceInfo();

                // In URL mode the device info is posted to the configured URL, and the reply body
                // becomes a success or failure note.
                if (config.getPollingRespondMethod().compareTo("URL") == 0)
                {
                    if (WebConnector.getInstance().sendPost(rspMsg, config.getPollingUrlToRespond()) == true)
                    {
                        rspMsg = "Responded to configured URI";
                    }
                    else
                    {
                        rspMsg = "Unable to respond to configured URI";
                    }
                }

                // Status is 200 whenever authorization passes, whatever the posting outcome.
                response.setCode(200);
                WebAPIUtils.writeBody(response, rspMsg);
            }
        }
        else
        {
            response.setCode(400);
        }

    }
}
