/*
 * A variant of the base page that loads its own template from html/spp/NetworkInfo.html and fills
 * it with the base map. buildSppInfoMap rebuilds device_type_info with the same resource
 * formatting that buildInfoMap already uses. It keeps no context copy of its own and reads the
 * inherited context field. Its own singleton comes from getSppInstance.
 */
package app.netinfo;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SppNetworkInfo extends BaseNetworkInfo {
    private final String moduleName = "WebAPI";
    private static final String TAG;
    private static volatile SppNetworkInfo instance;
    /**
     * Filled in the constructor; createKeys adds only device_type_info.
     */
    private Set<String> keys;

    public SppNetworkInfo() {
        this.keys = this.createKeys();
    }

    public static SppNetworkInfo getSppInstance() {
        if (instance == null) {
            synchronized(SppNetworkInfo.class) {
                if (instance == null) {
                    instance = new SppNetworkInfo();
                }
            }
        }

        return instance;
    }

    private HashMap<String, String> buildSppInfoMap() {
        HashMap<String, String> info = this.buildInfoMap();
        androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

        try {
            // An exception here is logged, and the partly updated map is returned.
            Iterator iterator = this.keys.iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                byte match = -1;
                // The hash case only pre-filters; equals decides, and any other key keeps match -1
                // and is skipped.
                switch(key.hashCode()) {
                    case -22894614:
                        if (key.equals("device_type_info")) {
                            match = 0;
                        }
                }

                switch(match) {
                    case 0:
                        info.put(key, context.getResources().getString(com.cisco.webapi.R.string.webserver_device_info, new Object[]{context.getResources().getString(com.cisco.webapi.R.string.title_prefix_device), "", "", WebApiUtils.getInstance().getDeviceMac()}));
                }
            }
        } catch (Exception e) {
            LogUtil.logError("WebAPI", TAG, "getDeviceInfo", "Exception:" + e.toString());
        }

        return info;
    }

    private Set<String> createKeys() {
        Set<String> keys = new HashSet();
        keys.add("device_type_info");
        return keys;
    }

    @Override
    public String getInfoPage() {
        Document doc = null;

        try {
            // If parsing fails, doc stays null and an empty string is returned; if filling fails,
            // the unfilled template is returned.
            doc = Jsoup.parse(context.getAssets().open("html/spp/NetworkInfo.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");
            doc = this.fillDocument(doc, this.buildSppInfoMap());
        } catch (Exception e) {
            LogUtil.logError("WebAPI", TAG, "getDeviceInfoPage", "Exception:" + e.toString());
        }

        return doc != null ? doc.toString() : "";
    }

    static {
        // In a static initializer, lookupClass yields this class, so TAG is its simple name.
        TAG = MethodHandles.lookup().lookupClass().getSimpleName();
        instance = null;
    }
}
