/*
 * Builds the device information web page by filling an HTML asset with values looked up by key.
 * getDeviceInfo starts from the map that collectDeviceInfo returns. For each name in the allowed
 * key set it then fetches a value and stores it under that name, replacing any base entry. Most
 * values come from LabelledValue.getValue with a fixed label and the WebAPI instance; a few come
 * from WebApiUtils preferences or admin packages. getDeviceInfoPage parses html/DeviceInfo.html
 * with jsoup and passes the document and map to fillPage. One lazily created instance is shared,
 * and two static helpers turn comma-separated server lists into colon-joined pairs.
 */
package app.deviceinfo;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.config.LabelledValue;
import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

public class DeviceInfo extends DeviceInfoProvider {

    /**
     * Resolves to this class's simple name at class load, so log lines carry "DeviceInfo" without
     * a hard-coded literal.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * object to another thread.
     */
    private static volatile DeviceInfo instance = null;
    /**
     * Passed as the first argument of every LogUtil.logError call in this class.
     */
    private final String appName = "WebAPI";
    /**
     * This is read once, when the instance is built, so WebAPI.getInstance() must already return a
     * live instance before the first getInstance() call.
     */
    Context appContext = WebAPI.getInstance().getApplicationContext();
    /**
     * Built once per instance. Because it is a HashSet, getDeviceInfo visits the keys in no
     * defined order, and each key is visited at most once.
     */
    private Set<String> keys = createAllowedKeys();

    /**
     * Names every key getDeviceInfo tries to fill. A name added here needs a matching case in the
     * switch. Without one, the loop writes nothing for it, and whatever collectDeviceInfo returned
     * for that key stays; "load_manifest_file" is such a name today.
     */
    private Set<String> createAllowedKeys() {
        Set<String> result = new HashSet<>();

        result.add("sip_config_client_alternate_tftp");
        result.add("sip_config_client_tftp1");
        result.add("sip_config_client_tftp2");
        result.add("load_manifest_file");
        result.add("cisco_load");
        result.add("load_server");
        result.add("last_configuration_download_notification");
        result.add("last_successful_TFTP_server");
        result.add("last_successful_tftp_download_time");
        result.add("cisco_last_successful_firmware_time");
        result.add("cisco_last_successful_firmware_file");
        result.add("config_file_encrypted");
        result.add("capf_server_primary");
        result.add("capf_server_secondary");
        result.add("ctl_download_status");
        result.add("ctl_download_uri");
        result.add("ctl_download_time");
        result.add("ctl_md5_hash");
        result.add("itl_download_status");
        result.add("itl_download_uri");
        result.add("itl_download_time");
        result.add("itl_md5_hash");
        result.add("config_download_status");
        result.add("config_download_uri");
        result.add("config_download_time");
        result.add("config_md5_hash");
        result.add("softkey_download_status");
        result.add("softkey_download_uri");
        result.add("softkey_download_time");
        result.add("softkey_md5_hash");
        result.add("loads_download_status");
        result.add("loads_download_uri");
        result.add("loads_download_time");
        result.add("loads_md5_hash");
        result.add("emma_download_status");
        result.add("emma_download_uri");
        result.add("emma_download_time");
        result.add("emma_md5_hash");
        result.add("tvs_server_primary");
        result.add("tvs_server_secondary");
        result.add("mic_subject");
        result.add("mic_issued_by");
        result.add("mic_issued_on");
        result.add("mic_expires_on");
        result.add("msc_serial_number");
        result.add("mic_fingerprints");
        result.add("lsc_subject");
        result.add("lsc_issued_by");
        result.add("lsc_issued_on");
        result.add("lsc_expires_on");
        result.add("lsc_fingerprints");
        result.add("lsc_serial_number");
        result.add("slnklogger_server_address");
        result.add("device_admin_app");
        result.add("emma_config_file");
        result.add("emma_config_file_download_status");

        return result;
    }

    /**
     * Picks one server out of a comma-separated list: num 0 for the primary, num 1 for the
     * secondary, and any other num gives "". For example, "a,b" gives primary "a:b" and secondary
     * "". "a,b,c,d" gives primary "a:b" and secondary "c:d". With three fields, "a,b,c", the
     * primary is the raw string and the secondary is "".
     */
    static String formatCapfServers(int num, String server) {
        if (TextUtils.isEmpty(server)) {
            if (num == 0) {  // only return value for primary server when empty
                // Static method, so it cannot use the appContext field and goes through the WebAPI
                // instance for the resources. An empty or null primary shows the not-set label,
                // while an empty secondary stays blank.
                return WebAPI.getInstance().getApplicationContext().getResources().getString(R.string.lbl_not_set);
            } else {
                return "";
            }
        }

        // split each capf server IP by commas
        final String[] commaSplitString = server.split(",");
        // String.split drops trailing empty fields, so "a,b,," counts as two fields and the
        // primary becomes "a:b".
        if (num == 0) {
            // Only the two-field and four-field shapes are split; any other count returns the
            // input unchanged so nothing is lost.
            if (commaSplitString.length == 2 || commaSplitString.length == 4)
                // format for primary capf server
                return commaSplitString[0] + ":" + commaSplitString[1];
            else return server;
        } else if (num == 1) {
            // format for secondary capf server if applicable
            if (commaSplitString.length == 4)
                return commaSplitString[2] + ":" + commaSplitString[3];
            else return "";
        }
        // Reached only when num is neither 0 nor 1.
        return "";
    }


    /**
     * Same scheme as formatCapfServers but for three-field entries, where the first field of each
     * entry is skipped. For example, "x,h,p" gives primary "h:p", and "x,h,p,y,k,q" also gives
     * secondary "k:q". Any other field count returns the raw string for the primary and "" for the
     * secondary.
     */
    static String formatTvsServers(int num, String server) {
        if (TextUtils.isEmpty(server)) {
            if (num == 0) {  // only return value for primary server when empty
                return WebAPI.getInstance().getApplicationContext().getResources().getString(R.string.lbl_not_set);
            } else {
                return "";
            }
        }

        // split each tvs server entry by commas
        final String[] commaSplitString = server.split(",");

        if (num == 0) {
            // Fields 1 and 2 hold the primary pair; field 0 is not shown.
            if (commaSplitString.length == 3 || commaSplitString.length == 6)
                // format for primary tvs server
                return commaSplitString[1] + ":" + commaSplitString[2];
            else return server;
        } else if (num == 1) {
            // format for secondary tvs server if applicable
            if (commaSplitString.length == 6)
                return commaSplitString[4] + ":" + commaSplitString[5];
            else return "";
        }
        // Reached only when num is neither 0 nor 1.
        return "";
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two racing first callers from each building an instance.
     * Construction runs the field initializers, so the first call also reads appContext and builds
     * the key set.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the device info page from the assets html directory
     */
    @Override
    public String getDeviceInfoPage() {
        //file path relative to assets directory
        String path = "html/DeviceInfo.html";

        // Declared outside the try so the catch block can still return the parsed but unfilled
        // document.
        Document doc = null;
        Node result = null;
        try {
            InputStream html = appContext.getAssets().open(path);
            // Parses the stream as UTF-8 with an empty base URI, so relative links in the page are
            // left as written.
            doc = org.jsoup.Jsoup.parse(html, "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(appContext, "cisco.permission.CALL_CONTROL");
            // Any exception thrown while collecting values or filling the page lands in the catch
            // below.
            result = fillPage(doc, getDeviceInfo());
        } catch (Exception e) {
            // The exception is only logged; the caller still receives a page.
            LogUtil.logError(appName, TAG, "getDeviceInfoPage", "Exception:" + e.toString());
            // fall back to the unfilled page if it was parsed
            result = doc;
        }

        // If the asset could not be opened or parsed, doc is still null and an empty string is
        // returned. Otherwise toString on the jsoup node yields its HTML.
        return result != null ? result.toString() : "";
    }

    /**
     * Returns the base map with the allowed keys overwritten. If any lookup throws, the loop
     * stops: keys handled before the failure keep their new values and the rest keep their base
     * values. Because of the HashSet order, which keys those are cannot be predicted.
     */
    public HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> result = collectDeviceInfo();
        androidx.core.content.ContextCompat.checkSelfPermission(appContext, "cisco.permission.CALL_CONTROL");
        try {
            for (String el : keys) {
                switch (el) {
                    case "sip_config_client_alternate_tftp":
                        // Values from getValue are stored as returned; only cisco_load and
                        // load_server substitute text when the value is empty.
                        result.put(el, new LabelledValue("TFTP server source").getValue(WebAPI.getInstance()));
                        break;

                    case "sip_config_client_tftp1":
                        result.put(el, new LabelledValue("TFTP server 1").getValue(WebAPI.getInstance()));
                        break;

                    case "sip_config_client_tftp2":
                        result.put(el, new LabelledValue("TFTP server 2").getValue(WebAPI.getInstance()));
                        break;

                    case "cisco_load":
                        String cisco_load = new LabelledValue("Cisco load ID").getValue(WebAPI.getInstance());
                        // A null or empty load ID becomes the localized not-set label rather than
                        // a blank cell.
                        if (TextUtils.isEmpty(cisco_load)) {
                            cisco_load = appContext.getResources().getString(R.string.lbl_not_set);
                        }
                        result.put(el, cisco_load);
                        break;

                    case "slnklogger_server_address":
                        // The key name itself is used as the preference name, read as a string
                        // from the named preference store.
                        result.put(el, WebApiUtils.getInstance().getPreference("com.cisco.logging", el, "string"));
                        break;

                    case "load_server":
                        String loadServer = new LabelledValue("Load server").getValue(WebAPI.getInstance());
                        if (TextUtils.isEmpty(loadServer)) {
                            String load_server = appContext.getResources().getString(R.string.lbl_not_set);
                            String lstTFTPServer = new LabelledValue("Last successful TFTP server").getValue(WebAPI.getInstance());
                            if (TextUtils.isEmpty(lstTFTPServer)) {
                                load_server += appContext.getResources().getString(R.string.none_available);
                            } else {
                                load_server += appContext.getResources().getString(R.string.using) + lstTFTPServer;
                            }
                            loadServer = load_server;
                        }
                        result.put(el, loadServer);
                        break;

                    case "last_configuration_download_notification":
                        result.put(el, new LabelledValue("Non translated last notification").getValue(WebAPI.getInstance()));
                        break;

                    case "last_successful_TFTP_server":
                        result.put(el, new LabelledValue("Last successful TFTP server").getValue(WebAPI.getInstance()));
                        break;

                    case "last_successful_tftp_download_time":
                        result.put(el, new LabelledValue("Time of last download").getValue(WebAPI.getInstance()));
                        break;

                    case "cisco_last_successful_firmware_time":
                    case "cisco_last_successful_firmware_file":
                        // Both firmware keys share one branch; each reads a preference named after
                        // its own key.
                        result.put(el, WebApiUtils.getInstance().getPreference("com.cisco.phone", el, "string"));
                        break;

                    case "config_file_encrypted":
                        result.put(el, new LabelledValue("Is config encrypted").getValue(WebAPI.getInstance()));
                        break;

                    case "capf_server_primary":
                        // Primary and secondary each fetch the same labelled value separately and
                        // keep different parts of it.
                        result.put(el, formatCapfServers(0, new LabelledValue("Capf servers").getValue(WebAPI.getInstance())));
                        break;

                    case "capf_server_secondary":
                        result.put(el, formatCapfServers(1, new LabelledValue("Capf servers").getValue(WebAPI.getInstance())));
                        break;

                    case "ctl_download_status":
                        result.put(el, new LabelledValue("Non translated CTL download status").getValue(WebAPI.getInstance()));
                        break;

                    case "ctl_download_uri":
                        result.put(el, new LabelledValue("CTL download uri").getValue(WebAPI.getInstance()));
                        break;

                    case "ctl_download_time":
                        result.put(el, new LabelledValue("CTL download time").getValue(WebAPI.getInstance()));
                        break;

                    case "ctl_md5_hash":
                        result.put(el, new LabelledValue("CTL md5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "itl_download_status":
                        result.put(el, new LabelledValue("Non translated ITL download status").getValue(WebAPI.getInstance()));
                        break;

                    case "itl_download_uri":
                        result.put(el, new LabelledValue("ITL download uri").getValue(WebAPI.getInstance()));
                        break;

                    case "itl_download_time":
                        result.put(el, new LabelledValue("ITL download time").getValue(WebAPI.getInstance()));
                        break;

                    case "itl_md5_hash":
                        result.put(el, new LabelledValue("ITL file md5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "config_download_status":
                        result.put(el, new LabelledValue("Non translated config download status").getValue(WebAPI.getInstance()));
                        break;

                    case "config_download_uri":
                        result.put(el, new LabelledValue("Config download uri").getValue(WebAPI.getInstance()));
                        break;

                    case "config_download_time":
                        result.put(el, new LabelledValue("Config download time").getValue(WebAPI.getInstance()));
                        break;

                    case "config_md5_hash":
                        result.put(el, new LabelledValue("Config md5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "softkey_download_status":
                        result.put(el, new LabelledValue("Non translated softkey download status").getValue(WebAPI.getInstance()));
                        break;

                    case "softkey_download_uri":
                        result.put(el, new LabelledValue("Softkey download uri").getValue(WebAPI.getInstance()));
                        break;

                    case "softkey_download_time":
                        result.put(el, new LabelledValue("Softkey download time").getValue(WebAPI.getInstance()));
                        break;

                    case "softkey_md5_hash":
                        result.put(el, new LabelledValue("Softkey md5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "loads_download_status":
                        result.put(el, new LabelledValue("Non translated Loads download status").getValue(WebAPI.getInstance()));
                        break;

                    case "loads_download_uri":
                        result.put(el, new LabelledValue("Loads download uri").getValue(WebAPI.getInstance()));
                        break;

                    case "loads_download_time":
                        result.put(el, new LabelledValue("Loads download time").getValue(WebAPI.getInstance()));
                        break;

                    case "loads_md5_hash":
                        result.put(el, new LabelledValue("Loads md5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "emma_download_status":
                        result.put(el, new LabelledValue("Non translated Emma download status").getValue(WebAPI.getInstance()));
                        break;

                    case "emma_download_uri":
                        result.put(el, new LabelledValue("Emma download uri").getValue(WebAPI.getInstance()));
                        break;

                    case "emma_download_time":
                        result.put(el, new LabelledValue("Emma download time").getValue(WebAPI.getInstance()));
                        break;

                    case "emma_md5_hash":
                        result.put(el, new LabelledValue("Emma md5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "tvs_server_primary":
                        // Both TVS cases read "TVS servers" and differ only in the index passed to
                        // formatTvsServers.
                        result.put(el, formatTvsServers(0, new LabelledValue("TVS servers").getValue(WebAPI.getInstance())));
                        break;

                    case "tvs_server_secondary":
                        result.put(el, formatTvsServers(1, new LabelledValue("TVS servers").getValue(WebAPI.getInstance())));
                        break;

                    case "mic_subject":
                        result.put(el, new LabelledValue("MIC subject name").getValue(WebAPI.getInstance()));
                        break;

                    case "mic_issued_by":
                        result.put(el, new LabelledValue("MIC issuer name").getValue(WebAPI.getInstance()));
                        break;

                    case "mic_issued_on":
                        result.put(el, new LabelledValue("MIC not before").getValue(WebAPI.getInstance()));
                        break;

                    case "mic_expires_on":
                        result.put(el, new LabelledValue("MIC not after").getValue(WebAPI.getInstance()));
                        break;

                    case "msc_serial_number":
                        result.put(el, new LabelledValue("MIC serial number").getValue(WebAPI.getInstance()));
                        break;

                    case "mic_fingerprints":
                        result.put(el, new LabelledValue("MIC MD5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "lsc_subject":
                        result.put(el, new LabelledValue("LSC subject name").getValue(WebAPI.getInstance()));
                        break;

                    case "lsc_issued_by":
                        result.put(el, new LabelledValue("LSC issuer name").getValue(WebAPI.getInstance()));
                        break;

                    case "lsc_issued_on":
                        result.put(el, new LabelledValue("LSC not before").getValue(WebAPI.getInstance()));
                        break;

                    case "lsc_expires_on":
                        result.put(el, new LabelledValue("LSC not after").getValue(WebAPI.getInstance()));
                        break;

                    case "lsc_serial_number":
                        result.put(el, new LabelledValue("LSC serial number").getValue(WebAPI.getInstance()));
                        break;

                    case "lsc_fingerprints":
                        result.put(el, new LabelledValue("LSC MD5 hash").getValue(WebAPI.getInstance()));
                        break;

                    case "device_admin_app":
                        // Taken from WebApiUtils rather than a labelled value.
                        result.put(el, WebApiUtils.getInstance().getActiveAdminPackages(WebAPI.getInstance()));
                        break;

                    case "emma_config_file":
                        result.put(el, new LabelledValue("EMM Alternate Config").getValue(WebAPI.getInstance()));
                        break;

                    case "emma_config_file_download_status":
                        result.put(el, new LabelledValue("Non translated EMM Alternate Config Download Status").getValue(WebAPI.getInstance()));
                        break;
                }
            }

        } catch (Exception e) {
            // Returns the partly filled map after logging rather than rethrowing, so a single
            // failing lookup never blanks the whole page.
            LogUtil.logError(appName, TAG, "getDeviceInfo", "Exception:" + e.toString());
        }
        return result;
    }

}
