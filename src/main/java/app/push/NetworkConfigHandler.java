/*
 * Handles HTTP GET requests that report the phone's Wi-Fi network configuration after digest
 * authentication for the poll realm. buildNetworkConfig reads DhcpInfo and WifiInfo from the
 * WifiManager and combines them with MAC, cellular IP, subnet mask and provisioning server values
 * from settings. It formats the result as JSON or XML according to the format setting. Depending
 * on the polling response method, the message is written as the response body or posted to a
 * configured URL, with a short status text returned instead. Methods other than GET get status
 * 400.
 */
package app.push;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;
import net.WebConnector;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.HttpRequestHandler;
import org.apache.hc.core5.http.message.RequestLine;
import org.apache.hc.core5.http.protocol.HttpContext;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConfigHandler implements HttpRequestHandler {
    private final  static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final Authenticator authHandler;
    /**
     * Set to the application context in handle() before buildNetworkConfig reads it. The
     * HttpContext parameter of handle() shadows this name and is not stored.
     */
    private Context context;
    private final Context appContext;
    private final WebApiSettings settings;

    public NetworkConfigHandler(Context applicationContext){
        appContext = applicationContext;
        authHandler = Authenticator.getInstance();
        settings = WebApiSettings.getInstance();
    }

    private String buildNetworkConfig(){
        String wifiIpAddress = null;
        // Always sent empty; no suffix is looked up.
        String dnsSuffix = "";
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;
        WifiInfo wifiInfo = null;
        // Without a WifiManager both infos stay null. JSON output then holds only event, mac,
        // dnssuffix and dhcpenabled "Yes", and the XML path returns null.
        if (wifi != null) {
            dhcpInfo = wifi.getDhcpInfo();
            wifiInfo = wifi.getConnectionInfo();
        }
        String wifiMacAddress = WebApiSettings.getInstance().getWlanMacOrDefault();
        String provServer = WebApiSettings.getInstance().getConfigMgmtServerUrlKey();

        // Normalize the MAC address string
        wifiMacAddress = WebAPIUtils.normalizeMac(wifiMacAddress);

        // Defaults to "Yes" and changes only when a DHCP server address is available to test.
        String dhcpEnabled = "Yes";
        String message = null;

        // Only an exact "JSON" selects JSON; any other format value takes the XML branch.
        if(WebApiSettings.getInstance().getWebApiFormatType().compareTo("JSON") == 0) {
            try {
                JSONObject jNetworkConfigObject = new JSONObject();
                jNetworkConfigObject.put("event", "networkconfig");
                jNetworkConfigObject.put("mac", wifiMacAddress);
                jNetworkConfigObject.put("dnssuffix", dnsSuffix);
                if (dhcpInfo != null) {
                    wifiIpAddress = ipToString(dhcpInfo.ipAddress);
                    String dhcpServerAddress = ipToString(dhcpInfo.serverAddress);
                    jNetworkConfigObject.put("ip", wifiIpAddress);
                    jNetworkConfigObject.put("DHCPServer", dhcpServerAddress);
                    jNetworkConfigObject.put("CellularIp", WebApiSettings.getInstance().getIpAddress("rmnet", true));
                    jNetworkConfigObject.put("subnetmask", WebApiUtils.getInstance().getSubnetMask(appContext,wifiInfo));
                    jNetworkConfigObject.put("provserver", provServer);
                    dhcpEnabled = dhcpServerAddress.equals("0.0.0.0") ? "No" : "Yes";
                    String gateway = ipToString(dhcpInfo.gateway);
                    jNetworkConfigObject.put("defaultrouter", gateway);
                    jNetworkConfigObject.put("provserver", provServer);
                    String dns1 = ipToString(dhcpInfo.dns1);
                    jNetworkConfigObject.put("dnsserver1", dns1);
                    String dns2 = ipToString(dhcpInfo.dns2);
                    jNetworkConfigObject.put("dnsserver2", dns2);
                }
                jNetworkConfigObject.put("dhcpenabled", dhcpEnabled);
                message = jNetworkConfigObject.toString();
                LogUtil.logDebug("WebAPI", TAG, "networkHandlerResponse", "JSON Message:" + message);
            } catch (JSONException e) {
                LogUtil.logError("WebAPI", TAG, "networkHandlerResponse", "JSONException:" + e.toString());
            }
        } else if(null != dhcpInfo) {
            XmlBuilder xmlBuilder = new XmlBuilder();
            String dhcpServerIp = ipToString(dhcpInfo.serverAddress);
            xmlBuilder.setDhcpServer(dhcpServerIp);
            dhcpEnabled = dhcpServerIp.equals("0.0.0.0") ? "No" : "Yes";
            xmlBuilder.setMacAddress(wifiMacAddress);
            xmlBuilder.setPhoneIp(ipToString(dhcpInfo.ipAddress));
            String address = WebApiSettings.getInstance().getIpAddress("rmnet", true);
            xmlBuilder.setCellularIp(address);
            xmlBuilder.setSubnetMask(WebApiUtils.getInstance().getSubnetMask(appContext,wifiInfo));
            xmlBuilder.setProvServer(provServer);
            xmlBuilder.setDefaultRouter(ipToString(dhcpInfo.gateway));
            xmlBuilder.setDnsServer1(ipToString(dhcpInfo.dns1));
            xmlBuilder.setDnsServer2(ipToString(dhcpInfo.dns2));
            xmlBuilder.setDhcpEnabled(dhcpEnabled);
            message = xmlBuilder.networkInfoResponseXml();
            LogUtil.logDebug("WebAPI", TAG, "networkHandlerResponse", "XML Message:" + message);
        }
        return message;
    }

    @Override
    public void handle(ClassicHttpRequest httpRequest, ClassicHttpResponse httpResponse, HttpContext context) {
        Header authHeader = httpRequest.getFirstHeader("Authorization");
        RequestLine requestLine = new RequestLine(httpRequest);
        // Must happen before buildNetworkConfig, which calls getSystemService on this field.
        this.context =appContext;
        int STATUS_OK = 200;
        int STATUS_BAD_REQUEST = 400;

        if(requestLine.getMethod().equalsIgnoreCase("get")) {
            // When the check fails, this handler writes nothing more; the response is left as
            // checkAuth set it.
            if(authHandler.checkAuth(authHeader, httpResponse, requestLine, Authenticator.Realm.POLL_REALM)) {
                String message = "";
                // Concatenating onto "" turns a null config into the text "null" rather than a
                // null body.
                message = message + buildNetworkConfig();
                // In URL mode the config is POSTed to the polling URL and the body becomes a
                // status line. The code is 200 whether or not the POST succeeded.
                if (settings.getPollingRespondMethod().compareTo("URL") == 0) {
                    Boolean hasResponded = WebConnector.getInstance().sendPost(message, settings.getPollingUrlToRespond());
                    message = hasResponded ? "Responded to configured URI" : "Unable to respond to configured URI";
                }
                httpResponse.setCode(STATUS_OK);
                WebAPIUtils.writeBody(httpResponse, message);
            }
        } else {
            httpResponse.setCode(STATUS_BAD_REQUEST);
        }
    }

    private String ipToString(int ip) {
        return (ip & 0xFF) + "."  +
                ((ip >> 8) & 0xFF) + "."  +
                ((ip >> 16) & 0xFF)  + "."  +
                (ip >> 24 & 0xFF) ;
    }
}
