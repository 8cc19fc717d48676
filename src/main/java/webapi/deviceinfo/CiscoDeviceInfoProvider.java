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
 *  Device info document provider for Cisco  phones.
 * The class is responsible for OM extraction.
 */
public class CiscoDeviceInfoProvider extends DeviceInfoProvider {

    private final static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";
    Context context;
    private static volatile CiscoDeviceInfoProvider instance = null;
    private Set<String> keys;

    /**
     * Default constructor.
     * The shared instance of {@link CiscoDeviceInfoProvider} is obtained with {@code getInstance}.
     */
    public CiscoDeviceInfoProvider() {
        // The base constructor has already run, so the base context and keys are also set and are
        // used by collectStats.
        context = WebAPI.getInstance().getApplicationContext();
        keys = createKeys();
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
     *  Returns instance of {@link CiscoDeviceInfoProvider}
     * @return instance of provider. Singleton.
     */
    public static CiscoDeviceInfoProvider getInstance() {
        // This subclass keeps its own static instance and lock, separate from the base provider's
        // single instance.
        if (instance == null) { // check if instance was already initialized
            synchronized (CiscoDeviceInfoProvider.class) {
                if (instance == null) {
                    instance = new CiscoDeviceInfoProvider(); // if not - create an instance
                }
            }
        }
        return instance;// return an instance
    }


    /**
     * Collects device information
     * @return map with name and value pairs
     */
    private HashMap<String, String> collectDeviceInfo(){
        // Runs outside the try below, so a runtime exception from collectStats propagates out of
        // this method uncaught.
        HashMap<String, String> resultMap = collectStats();

        // permission check, the result is not evaluated
        androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

        try {
            for (String key : keys) {
                switch (key) {
                    // Overwrites the value collectStats put under this key; here all four format
                    // arguments are filled, including the model and the MAC prefix.
                    case "device_type_info":
                        String deviceInfo = context.getResources().getString(R.string.webserver_device_info,
                                context.getResources().getString(R.string.title_prefix_device),
                                WebApiUtils.getInstance().getDeviceModel(),
                                context.getResources().getString(R.string.mac_prefix_device),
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
     *  Returns device information in HTML Page Format
     * @return device information as a page content or empty string if error occurred
     */
    @Override
    public String getDeviceInfoPage() {
        Document doc = null;
        // Uses the same template as the base provider; only the device_type_info text differs.
        final String fileName = "html/NetworkStats.html";
        final String charset = "UTF-8";
        try {
            // Read file from assets
            InputStream inputStream = context.getAssets().open(fileName);
            // Get document from it
            doc = Jsoup.parse(inputStream, charset, "");
            // permission check, the result is not evaluated
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

            // get requested info and fill HTML with information
                doc = fillDocument(doc, collectDeviceInfo());

        } catch(Exception ex) {
            // If filling fails after parsing, the unfilled template is returned instead of the
            // empty string.
            LogUtil.logError(logTag, TAG, "getDeviceInfoPage", "Exception:" + ex.toString());        }
        // return info in HTML format
        if (doc != null) {
            return doc.toString();
        }
        return "";
    }
}
