package webapi.deviceinfo;

import android.content.Context;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Document;

/**
 * Device info provider that fills its own template under html/spp; it keeps its own singleton,
 * separate from the base provider's instance.
 */
public class SppDeviceInfoProvider extends DeviceInfoProvider
{

    private final static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";
    Context context;
    private static volatile SppDeviceInfoProvider instance = null;
    private Set<String> keys;

    /**
     * Default constructor.
     * The shared instance of {@link SppDeviceInfoProvider} is obtained with {@code getInstance}.
     */
    public SppDeviceInfoProvider() {
        // The base constructor has already set its own context and keys, which collectStats relies
        // on.
        context = WebAPI.getInstance().getApplicationContext();
        keys = createKeys();
    }

    /**
     *  Returns instance of {@link SppDeviceInfoProvider}
     * @return instance of provider. Singleton.
     */
    public static SppDeviceInfoProvider getInstance() {
        if (instance == null) { // check if instance was already initialized
            synchronized (SppDeviceInfoProvider.class) {
                if (instance == null) {
                    instance = new SppDeviceInfoProvider(); // if not - create an instance
                }
            }
        }
        return instance;// return an instance
    }

    /**
     * Collects device information
     * @return map with name and value pairs
     */
    private HashMap<String, String> collectSppInfo(){
        // The network statistics come first; the device_type_info entry below replaces the one
        // collectStats produced.
        HashMap<String, String> resultMap = collectStats();

        // permission check, the result is not evaluated
        androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

        try {
            for (String key : keys) {
                switch (key) {
                    case "device_type_info":
                        // Same argument layout as the base provider, with the two middle slots
                        // left empty, so only the template differs in the result.
                        String deviceInfo = context.getResources().getString(R.string.webserver_device_info,
                                context.getResources().getString(R.string.title_prefix_device),
                                "",
                                "",
                                WebApiUtils.getInstance().getDeviceMac());
                        resultMap.put(key, deviceInfo);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            LogUtil.logError(logTag, TAG, "getDeviceInfo", "Exception:" + ex.toString());
        }

        return resultMap;
    }

    /**
     *  Keys for device information
     * @return the set of key names
     */
    private Set<String> createKeys() {
        Set<String> keys = new HashSet<>();
        keys.add("device_type_info");
        return keys;
    }

    /**
     *  Returns device information in HTML Page Format
     * @return device information as a page content or empty string if error occurred
     */
    @Override
    public String getDeviceInfoPage() {
        Document doc = null;
        // Uses a separate template, so element ids there must match the keys for values to appear.
        final String fileName = "html/spp/NetworkStats.html";
        final String charset = "UTF-8";
        try {
            // Read file from assets
            InputStream inputStream = context.getAssets().open(fileName);
            // Get document from it
            doc = Jsoup.parse(inputStream, charset, "");
            // permission check, the result is not evaluated
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

            // get requested info and fill HTML with information
            doc = fillDocument(doc, collectSppInfo());

        } catch(Exception ex) {
            // A failure after parsing returns the unfilled template, not the empty string.
            LogUtil.logError(logTag, TAG, "getDeviceInfoPage", "Exception:" + ex.toString());        }
        // return info in HTML format
        if (doc != null) {
            return doc.toString();
        }
        return "";
    }

}
