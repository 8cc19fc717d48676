/*
 * Serves an alternate device information page from html/spp/DeviceInfo.html, following the same
 * flow as DeviceInfo: parse the asset with jsoup, build a value map, and pass both to fillPage.
 * The map is the base from collectDeviceInfo plus one key, "device_type_info". That key is
 * formatted from a resource string with the device title prefix, two empty arguments and the
 * device MAC. The inherited context field supplies assets and resources.
 */
package app.deviceinfo;

import com.cisco.webapi.R;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

public class SppDeviceInfo extends DeviceInfoProvider {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Volatile to support the double-checked locking in getInstance.
     */
    private static volatile SppDeviceInfo instance = null;
    private final String appName = "WebAPI";
    private Set<String> keys = createAllowedKeys();

    /**
     * Holds the only key this variant overrides; a new name here also needs a case in
     * getDeviceInfo.
     */
    private Set<String> createAllowedKeys() {
        Set<String> result = new HashSet<>();

        result.add("device_type_info");

        return result;
    }

    /**
     * Double-checked locking; the first call builds the one shared instance.
     */
    public static SppDeviceInfo getInstance() {
        if (instance == null) {
            synchronized (SppDeviceInfo.class) {
                if (instance == null) {
                    instance = new SppDeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the device info page from the assets html/spp directory
     */
    @Override
    public String getDeviceInfoPage() {
        //file path relative to assets directory
        String path = "html/spp/DeviceInfo.html";

        // Kept outside the try so a parse that succeeded is still returned if filling fails.
        Document doc = null;
        Node result = null;
        try {
            InputStream html = context.getAssets().open(path);
            doc = org.jsoup.Jsoup.parse(html, "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");
            result = fillPage(doc, getDeviceInfo());
        } catch (Exception e) {
            LogUtil.logError(appName, TAG, "getDeviceInfoPage", "Exception:" + e.toString());
            // fall back to the unfilled page if it was parsed
            result = doc;
        }

        // Null only when the asset could not be opened or parsed, giving an empty string.
        return result != null ? result.toString() : "";
    }

    public HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> result = collectDeviceInfo();
        androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");
        try {
            for (String el : keys) {
                switch (el) {
                    case "device_type_info":
                        // The second and third format arguments are passed as empty strings, and
                        // the last is the MAC from WebApiUtils.
                        result.put(el, context.getResources().getString(R.string.webserver_device_info, context.getResources().getString(R.string.title_prefix_device), "", "", WebApiUtils.getInstance().getDeviceMac()));
                        break;
                }
            }

        } catch (Exception e) {
            // Logged only; the base map from collectDeviceInfo is still returned.
            LogUtil.logError(appName, TAG, "getDeviceInfo", "Exception:" + e.toString());
        }
        return result;
    }

}
