/*
 * Builds an HTML network-information page. It loads a template from assets, collects Wi-Fi, DHCP,
 * device and Bluetooth values into a map keyed by element id, and writes each value into the
 * element with that id. getInfoPage chains these steps and returns the document text; if the
 * template cannot be loaded it returns an empty string. Subclasses reuse buildInfoMap and
 * fillDocument with their own templates and keys, and a lazily created singleton comes from
 * getInstance.
 */
package app.netinfo;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.welviro.slnkwebapi.webapi.WebAPI;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import system.SystemProperties;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BaseNetworkInfo {
    private final String moduleName = "WebAPI";
    private static final String TAG;
    /**
     * Volatile, so threads that skip the lock in getInstance see a fully built instance.
     */
    private static volatile BaseNetworkInfo instance;
    /**
     * Read as each instance is constructed, so WebAPI.getInstance() must already be usable at that
     * point.
     */
    Context context = WebAPI.getInstance().getApplicationContext();

    public BaseNetworkInfo() {
    }

    public static BaseNetworkInfo getInstance() {
        if (instance == null) {
            synchronized(BaseNetworkInfo.class) {
                if (instance == null) {
                    instance = new BaseNetworkInfo();
                }
            }
        }

        return instance;
    }

    protected HashMap<String, String> buildInfoMap() {
        HashMap<String, String> info = new HashMap();
        // Without a WifiManager both info objects stay null, and only the device, BSSID, Bluetooth
        // and NTP keys are filled.
        WifiManager wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;
        WifiInfo wifiInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
            wifiInfo = wifiManager.getConnectionInfo();
        }

        if (wifiInfo != null) {
            info.put("mac_address", wifiInfo.getMacAddress());
            // getSSID returns a name wrapped in double quotes; they are stripped so the page shows
            // the bare name.
            info.put("SSID", wifiInfo.getSSID().replace("\"", ""));
            // Frequency is in MHz: 5180 gives 5GHz, 5955 gives 6GHz and 2437 gives 2.4GHz; exactly
            // 5900 also takes the last branch.
            int frequency = wifiInfo.getFrequency();
            if (frequency > 5900) {
                info.put("frequency", "6GHz");
            } else if (frequency > 4900 && frequency < 5900) {
                info.put("frequency", "5GHz");
            } else {
                info.put("frequency", "2.4GHz");
            }

            info.put("netmask", WebApiUtils.getInstance().getSubnetMask(this.context, wifiInfo));
        }

        if (dhcpInfo != null) {
            // DHCP fields are ints that intToIpString turns into dotted-quad strings.
            String serverAddress = WebApiUtils.intToIpString(dhcpInfo.serverAddress);
            LogUtil.logDebug("WebAPI", TAG, "", "dhcp_server:" + serverAddress);
            info.put("dhcp", serverAddress);
            if (serverAddress.equalsIgnoreCase("0.0.0.0")) {
                info.put("isdhcp", "No");
            } else {
                info.put("isdhcp", "Yes");
            }

            info.put("ip_add", WebApiUtils.intToIpString(dhcpInfo.ipAddress));
            info.put("gateway", WebApiUtils.intToIpString(dhcpInfo.gateway));
            info.put("dns1", WebApiUtils.intToIpString(dhcpInfo.dns1));
            info.put("dns2", WebApiUtils.intToIpString(dhcpInfo.dns2));
        }

        // Formats a string resource with a title prefix, two empty arguments and the device MAC.
        info.put("device_type_info", this.context.getResources().getString(com.cisco.webapi.R.string.webserver_device_info, new Object[]{this.context.getResources().getString(com.cisco.webapi.R.string.title_prefix_device), "", "", WebApiUtils.getInstance().getDeviceMac()}));
        info.put("bssid", WebApiUtils.getInstance().getBssId());
        // Example: a twelve-character value AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF after the
        // replaceAll below.
        String btAddr = SystemProperties.get("ro.vendor.slnk.btaddr");
        // Puts a colon after every two characters except at the end
        info.put("bt_add", btAddr.replaceAll("(\\w{2})(?!$)", "$1:"));
        info.put("ntp_server_address", WebApiUtils.getInstance().getNtpServerAddress());
        return info;
    }

    public String getInfoPage() {
        LogUtil.logError("WEBAPI", "", "getNetworkInfoPage -->>", "-->>>:");
        Document doc = null;

        try {
            // Exceptions from loading, parsing or filling are caught below; a parse failure leaves
            // doc null, and a failure while filling leaves the unfilled template in doc, which is
            // then returned.
            doc = Jsoup.parse(this.context.getAssets().open("html/NetworkInfo.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(this.context, "cisco.permission.CALL_CONTROL");
            doc = this.fillDocument(doc, this.buildInfoMap());
        } catch (Exception e) {
            LogUtil.logError("WebAPI", TAG, "getDeviceInfoPage", "Exception:" + e.toString());
        }

        if (doc != null) {
            LogUtil.logError("WEBAPI", "", "getNetworkInfoPage doc-->>", "-->>>:" + doc.toString());
            return doc.toString();
        } else {
            return "";
        }
    }

    /**
     * Uses each map key as an element id. A matching element's inner HTML is replaced by the
     * value, with null written as empty; a key with no matching element is only logged. The given
     * document is changed in place and returned.
     */
    protected Document fillDocument(Document doc, HashMap<String, String> info) {
        Iterator iterator = info.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry)iterator.next();
            LogUtil.logDebug("WebAPI", TAG, "setInfoInDocument", "Key:" + entry.getKey());
            Element row = doc.getElementById(entry.getKey());
            if (row != null) {
                String text = entry.getValue();
                LogUtil.logDebug("WebAPI", TAG, "", "DIV:" + row.toString() + " Text:" + text);
                if (text == null) {
                    text = "";
                }

                row.html(text);
            } else {
                LogUtil.logDebug("WebAPI", TAG, "", "DIV for key" + entry.getKey() + " is NULL");
            }
        }

        return doc;
    }

    static {
        // lookupClass in a static initializer yields the enclosing class, so TAG is its simple
        // name.
        TAG = MethodHandles.lookup().lookupClass().getSimpleName();
        instance = null;
    }
}
