/*
 * Produces the device status page as an HTML string from a bundled template. getDeviceInfoPage
 * parses the template asset, getDeviceInfo starts from the inherited buildInfoMap and adds one
 * value per feature key, and the inherited fillDocument merges the map into the document. The
 * context and the fixed four-key feature set are captured in the constructor; getInstance caches
 * one shared instance using double-checked locking on a volatile field.
 */
package app.deviceinfo2;

import android.content.Context;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DeviceInfoPage extends BaseDeviceInfo {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    Context context;
    private Set<String> features;
    private final String apiName = "WebAPI";
    private static volatile DeviceInfoPage instance = null;


    public DeviceInfoPage() {
        context = WebAPI.getInstance().getApplicationContext();
        features = defaultFeatures();
    }

    /**
     * A single try around the loop means the first exception skips any features not yet handled,
     * in HashSet order, and the partial map is returned.
     */
    private HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> deviceInfoList = buildInfoMap();

        androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

        try {
            for (String feature : features) {
                switch (feature) {
                    case "device_type_info":
                        // Formats the device-info string resource using the device title prefix,
                        // two empty middle arguments and the MAC address.
                        deviceInfoList.put(feature, context.getResources().getString(R.string.webserver_device_info,context.getResources().getString(R.string.title_prefix_device), "", "", WebApiUtils.getInstance().getDeviceMac()));
                        break;
                    case "phone_huntgroup":
                        if (WebApiUtils.getInstance().isHlogEnabled())
                            deviceInfoList.put(feature, "Enabled");
                        else
                            deviceInfoList.put(feature, "Disabled");
                        break;
                    case "sip1_callfeature_hunt_group_logon_enable":
                        String loggedInGroup = WebApiUtils.getInstance().getPreference("com.cisco.phone", feature, "boolean");
                        // A stored preference of "1" means logged in to the hunt group; any other
                        // value reports "Logged out".
                        if (loggedInGroup.equals("1")) {
                            deviceInfoList.put(feature, "Logged in");
                        } else
                            deviceInfoList.put(feature, "Logged out");
                        break;
                    case "dnd_enable":
                        String value = "Disabled";
                        if (WebApiUtils.getInstance().isDndEnabled()) {
                            value = "Enabled";
                        }
                        deviceInfoList.put(feature, value);
                        break;
                    default:
                        break;

                }
            }
        } catch (Exception e) {
            LogUtil.logError(apiName, logTag, "getDeviceInfo", "Exception:" + e.toString());
        }


        return deviceInfoList;
    }

    public static DeviceInfoPage getInstance() {
        if (instance == null) {

            synchronized (DeviceInfoPage.class) {
                if (instance == null) {
                    instance = new DeviceInfoPage();
                }
            }
        }
        return instance;
    }

    /**
     * Every key must match a case in getDeviceInfo, or it falls to the default branch and produces
     * no entry.
     */
    private Set<String> defaultFeatures (){
        Set<String> deviceInfoItems = new HashSet<>();
        deviceInfoItems.add("device_type_info");
        deviceInfoItems.add("phone_huntgroup");
        deviceInfoItems.add("sip1_callfeature_hunt_group_logon_enable");
        deviceInfoItems.add("dnd_enable");
        return deviceInfoItems;
    }

    /**
     * Returns an empty string when the template cannot be opened or parsed, or the unfilled
     * template when the failure happens after parsing.
     */
    @Override
    public String getDeviceInfoPage() {

        Node root = null;
        Document document = null;
        try {
            document = org.jsoup.Jsoup.parse(context.getAssets().open("html/spp/registrationInfo.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");
            root = fillDocument(document, getDeviceInfo());
        } catch (Exception e) {
            LogUtil.logError(apiName, logTag,"getDeviceInfoPage","Exception:" + e.toString());
            // Fall back to the unfilled page if it was parsed
            root = document;
        }

        if (root != null) {
            return root.toString();
        } else
            return "";
    }

}
