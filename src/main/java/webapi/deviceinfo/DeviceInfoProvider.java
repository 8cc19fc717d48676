package webapi.deviceinfo;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Document;

/**
 *  Device info document provider.
 * The class is responsible for OM extraction.
 */
public class DeviceInfoProvider {

    /**
     * Resolves to this class's simple name, so the log tag follows a rename without needing an
     * edit.
     */
    private final static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";
    Context context;
    /**
     * Volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly constructed instance.
     */
    private static volatile DeviceInfoProvider instance = null;
    private Set<String> keys;

    /**
     * Default constructor.
     * The shared instance of {@link DeviceInfoProvider} is obtained with {@code getInstance}.
     */
    public DeviceInfoProvider() {
        context = WebAPI.getInstance().getApplicationContext();
        // Subclass constructors run this first, so their instances hold these keys too, and
        // collectStats iterates them.
        keys = createKeys();
    }

    /**
     * Double-checked locking creates at most one instance; the synchronized block is entered only
     * while the instance is still null.
     */
    public static DeviceInfoProvider getInstance() {
        if (instance == null) { // check if instance was already initialized
            synchronized (DeviceInfoProvider.class) {
                if (instance == null) {
                    instance = new DeviceInfoProvider(); // if not - create an instance
                }
            }
        }
        return instance;// return an instance
    }

    /**
     *  Keys for network statistics
     * @return the set of key names
     */
    private Set<String> createKeys() {
        Set<String> keys = new HashSet<>();
        keys.add("tx_bytes");
        keys.add("rx_bytes");
        keys.add("tx_packets");
        keys.add("rx_packets");
        // This key shares its name with the network keys' id scheme: fillDocument writes each
        // value into the element whose id equals the key.
        keys.add("device_type_info");
        return keys;
    }


    /**
     * Collects network statistics
     * @return map with name and value pairs
     */
    protected HashMap<String, String> collectStats(){
        HashMap<String, String> resultMap = new HashMap<>();

        // permission check, the result is not evaluated
        androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

        NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

        NetworkStats.Bucket bucket = null;

        try {

            // A start time of 0 and an end of now make the summary span all recorded Wi-Fi traffic
            // up to this call.
            bucket = manager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", 0, System.currentTimeMillis());


            // HashSet order is not fixed, so if an exception interrupts the loop, which entries
            // the partial map holds can vary.
            for(String key : keys)
            {
                switch (key)
                {
                    case "tx_bytes":
                        // Concatenating with "" gives the decimal form, e.g. 1536 becomes "1536".
                        resultMap.put(key, bucket.getTxBytes()+"");
                        break;
                    case "rx_bytes":
                        resultMap.put(key,  bucket.getRxBytes()+"");
                        break;
                    case "tx_packets":
                        resultMap.put(key,  bucket.getTxPackets()+"");
                        break;
                    case "rx_packets":
                        resultMap.put(key,  bucket.getRxPackets()+"");
                        break;
                    case "device_type_info":
                        // The format arguments are positional; the base provider fills only the
                        // title prefix and MAC and leaves the two middle slots empty.
                        String deviceInfo = context.getResources().getString(R.string.webserver_device_info,
                                context.getResources().getString(R.string.title_prefix_device),
                                "",
                                "",
                                WebApiUtils.getInstance().getDeviceMac());
                        resultMap.put(key,  deviceInfo);
                        break;
                    default:
                        break;
                }
            }
        } catch(final RuntimeException e) {
            // Runtime exceptions propagate to the caller; only checked exceptions are logged, and
            // whatever was collected so far is returned.
            throw e;
        }
        catch (Exception ex) {
            LogUtil.logError(logTag, TAG, "getDeviceInfo", "Exception:" + ex.toString());
        }

        return resultMap;
    }

    /**
     *  Returns device information in HTML Page Format
     * @return device information as a page content or empty string if error occurred
     */
    public String getDeviceInfoPage() {
        Document doc = null;
        final String fileName = "html/NetworkStats.html";
        final String charset = "UTF-8";
        // If a step after parsing fails, doc still holds the unfilled template and is returned;
        // the empty string results only when opening or parsing fails.
        try {
            // Read file from assets
            InputStream inputStream = context.getAssets().open(fileName);
            // Get document from it
            doc = Jsoup.parse(inputStream, charset, "");
            // permission check, the result is not evaluated
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

            // get requested info
            HashMap<String, String> stats = collectStats();
            // fill HTML with information
            doc = fillDocument(doc, stats);
        } catch(Exception ex) {
            LogUtil.logError(logTag, TAG, "getDeviceInfoPage", "Exception:" + ex.toString());        }
        // return info in HTML format
        if (doc != null) {
            return doc.toString();
        }
        return "";
    }

    /**
     * Places the values into the document elements whose ids match the keys.
     * @param doc  Document where information should be placed
     * @param resultMap  Map with key-value pairs to be placed on document
     * @return {@code Document}  document with filled information
     */
    protected Document fillDocument(Document doc, HashMap<String, String> resultMap) {

        // iterate over network statistics
        for (Map.Entry<String,String> keyVal : resultMap.entrySet()) {
            // Each key is looked up as an element id; keys with no matching element are logged and
            // skipped.
            LogUtil.logDebug(logTag, TAG, "setInfoInDocument", "Key:" + keyVal.getKey());
            // extract div by id and fill it with information in display mode

            Element elem = doc.getElementById(keyVal.getKey());
            if (elem != null) {
                String text = keyVal.getValue();
                LogUtil.logDebug(logTag, TAG, "", "DIV:" + elem.toString() + " Text:" + text);

                // A null value clears the element's text instead of writing the word "null".
                if (text == null) {
                    text = "";
                }

                elem.text(text);
            } else {
                LogUtil.logDebug(logTag, TAG, "", "DIV for key" + keyVal.getKey() + " is NULL");
            }
        }
        // The document is changed in place; the returned object is the same one that was passed
        // in.
        return doc;
    }
}
