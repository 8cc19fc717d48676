/*
 * A variant of the base page that uses the same template but replaces device_type_info with the
 * value from WebApiUtils.getDeviceInfo. buildDeviceInfoMap starts from the base map and overwrites
 * each key in deviceKeys. getInfoPage then fills the template with that map, returning an empty
 * string if parsing fails. Its singleton is separate from the base class's and comes from
 * getCallControlInstance.
 */
package app.netinfo;

import android.content.Context;

import com.welviro.slnkwebapi.webapi.WebAPI;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CallControlNetworkInfo extends BaseNetworkInfo {
    private final String moduleName = "WebAPI";
    private static final String TAG;
    private static volatile CallControlNetworkInfo instance;
    /**
     * A second copy of the application context, set at construction like the inherited context
     * field, and used throughout this class.
     */
    Context appContext = WebAPI.getInstance().getApplicationContext();
    /**
     * Keys to overwrite after the base map is built; createKeys adds only device_type_info.
     */
    private Set<String> deviceKeys;

    public CallControlNetworkInfo() {
        this.deviceKeys = this.createKeys();
    }

    private Set<String> createKeys() {
        Set<String> keys = new HashSet();
        keys.add("device_type_info");
        return keys;
    }

    public static CallControlNetworkInfo getCallControlInstance() {
        if (instance == null) {
            synchronized(CallControlNetworkInfo.class) {
                if (instance == null) {
                    instance = new CallControlNetworkInfo();
                }
            }
        }

        return instance;
    }

    private HashMap<String, String> buildDeviceInfoMap() {
        HashMap<String, String> info = this.buildInfoMap();
        androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, "cisco.permission.CALL_CONTROL");

        try {
            // An exception here is logged; the map is returned with any entries already
            // overwritten, and the base values stay for the rest.
            Iterator iterator = this.deviceKeys.iterator();

            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                byte match = -1;
                // The hash case is only a pre-filter: match becomes 0 only when equals confirms
                // the key, so any other key keeps -1 and is skipped.
                switch(key.hashCode()) {
                    case -22894614:
                        if (key.equals("device_type_info")) {
                            match = 0;
                        }
                }

                switch(match) {
                    case 0:
                        // Overwrites the base value, which buildInfoMap had formatted from string
                        // resources.
                        info.put(key, WebApiUtils.getInstance().getDeviceInfo(this.appContext));
                }
            }
        } catch (Exception e) {
            LogUtil.logError("WebAPI", TAG, "getDeviceInfo", "Exception:" + e.toString());
        }

        return info;
    }

    @Override
    public String getInfoPage() {
        Document doc = null;

        try {
            doc = Jsoup.parse(this.appContext.getAssets().open("html/NetworkInfo.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(this.appContext, "cisco.permission.CALL_CONTROL");
            doc = this.fillDocument(doc, this.buildDeviceInfoMap());
        } catch (Exception e) {
            LogUtil.logError("WebAPI", TAG, "getDeviceInfoPage", "Exception:" + e.toString());
        }

        // When only the filling step throws, the parsed but unfilled template is returned.
        return doc != null ? doc.toString() : "";
    }

    static {
        TAG = MethodHandles.lookup().lookupClass().getSimpleName();
        instance = null;
    }
}
