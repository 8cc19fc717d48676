/*
 * Builds an HTML page of device details. getDeviceInfoPage loads an HTML template from the app
 * assets, parses it with Jsoup and passes it, with the map from getDeviceInfo, to the inherited
 * fillPage. getDeviceInfo starts from the inherited collectDeviceInfo map and adds one entry for
 * each key in infoKeys. Each value is read from a labelled value, a macro or rule reader, a
 * preference fetched through WebApiUtils, or a helper call, and raw status codes are turned into
 * localized text by getStatusText. getInstance lazily creates one shared instance, whose key set
 * and context are fixed when it is built.
 */
package app.deviceinfo;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.webapi.WebApiUtils;

import app.telephony.LogUtil;

import org.jsoup.Jsoup;

import app.config.LabelledValue;
import deviceconfig.MacroReader;
import deviceconfig.RuleReader;

import webapi.WebApiSettings;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class DeviceInfo2 extends DeviceInfoProvider {

    /**
     * lookupClass returns the class holding this call, so the tag is "DeviceInfo2" and follows a
     * rename of the class.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Passed as the first argument of each LogUtil.logError call in this class.
     */
    private final String appName = "WebAPI";
    /**
     * volatile is needed for the double-checked locking in getInstance, so a second thread never
     * sees a partly built instance.
     */
    private volatile static DeviceInfo2 INSTANCE = null;
    /**
     * Built once in the constructor; getDeviceInfo adds entries only for these keys and visits
     * them in HashSet order, which is unspecified.
     */
    private Set<String> infoKeys;
    /**
     * Captured once at construction and used for the assets, string resources and the permission
     * check.
     */
    Context appContext;

    /**
     * The context is read from the WebAPI instance only here, so this object keeps whatever
     * context existed when it was first built.
     */
    public DeviceInfo2() {
        appContext = WebAPI.getInstance().getApplicationContext();
        infoKeys = createAllowedKeys();
    }

    /**
     * Returns a new mutable set. Each key is both a map key in the result and a switch label in
     * getDeviceInfo, so a key added here needs a matching case there to get a value.
     */
    private Set<String> createAllowedKeys() {

        Set<String> _infoKeys = new HashSet<>();
        _infoKeys.add("sip_config_client_alternate_tftp");
        _infoKeys.add("load_manifest_file");
        _infoKeys.add("cisco_load");
        _infoKeys.add("load_server");
        _infoKeys.add("profile_rule");
        _infoKeys.add("profile_rule_b");
        _infoKeys.add("profile_rule_c");
        _infoKeys.add("profile_rule_d");
        _infoKeys.add("upgrade_rule");
        _infoKeys.add("prt_upload_rule");
        _infoKeys.add("custom_ca_rule");
        _infoKeys.add("nai");
        _infoKeys.add("webex_company_uuid");
        _infoKeys.add("webex_primary_held_uri");
        _infoKeys.add("webex_last_non_zero_held_token_received");
        _infoKeys.add("webex_last_held_location_response");
        _infoKeys.add("last_configuration_download_notification");
        _infoKeys.add("last_successful_TFTP_server");
        _infoKeys.add("last_successful_tftp_download_time");
        _infoKeys.add("cisco_last_successful_firmware_time");
        _infoKeys.add("cisco_last_successful_firmware_file");
        _infoKeys.add("mic_subject");
        _infoKeys.add("mic_issued_by");
        _infoKeys.add("mic_issued_on");
        _infoKeys.add("mic_expires_on");
        _infoKeys.add("msc_serial_number");
        _infoKeys.add("mic_fingerprints");
        _infoKeys.add("slnklogger_server_address");
        return _infoKeys;
    }

    /**
     * Makes stored text show as literal text in the page, with newlines as line breaks, e.g.
     * "a<b\nc" becomes "a&lt;b</br>c". Null is returned as is. replaceAll takes regexes, but these
     * patterns contain no metacharacters.
     */
    private String escapeHtml(String value) {
        if(value != null) {
            return value.replaceAll("<", "&lt;")
                    .replaceAll(">", "&gt;")
                    .replaceAll("\n", "</br>");
        }
        return value;
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer test from each building an instance.
     */
    public static DeviceInfo2 getInstance() {
        if (INSTANCE == null) { synchronized (DeviceInfo2.class) {
            if (INSTANCE == null) {
                INSTANCE = new DeviceInfo2();
            }
        }
        }
        return INSTANCE;
    }

    /**
     * Maps raw status codes to localized resource strings and returns any unknown code unchanged,
     * e.g. "failed" gives the status_fail string while "timeout" comes back as "timeout". A null
     * status makes the string switch throw NullPointerException, which the catch in getDeviceInfo
     * absorbs.
     */
    private String getStatusText(String status) {

        // Fetched on each call instead of using appContext.
        Context context = WebAPI.getInstance().getApplicationContext();
        switch (status) {
            case "download_success":
                return context.getString(R.string.status_download_success);
            case "failed":
                return context.getString(R.string.status_fail);
            case "file_not_found":
                return context.getString(R.string.status_file_not_found);
            case "could_not_connect":
                return context.getString(R.string.status_could_not_connect);
            case "upload_success":
                return context.getString(R.string.status_upload_success);
            default:
                return status;
        }
    }

    @Override
    public String getDeviceInfoPage() {
        // Declared outside the try so the catch can fall back to the parsed but unfilled template.
        Document doc = null;
        Element page;
        try {
            AssetManager assetManager = appContext.getAssets();
            InputStream inputStream = assetManager.open("html/deviceWebexInfo.html");
            // Read as UTF-8 with an empty base URI, so relative links in the template are not
            // resolved against any address.
            doc = Jsoup.parse(inputStream, "UTF-8","");
            androidx.core.content.ContextCompat.checkSelfPermission(appContext, "cisco.permission.CALL_CONTROL");

            // getDeviceInfo runs inside this try, so a NumberFormatException from its line-index
            // parse also ends up in this catch.
            page = fillPage(doc, getDeviceInfo());
        } catch (Exception ex) {
            LogUtil.logError(appName, TAG, "getDeviceInfoPage", "Exception:" + ex.toString());
            // If parsing succeeded and filling failed, the raw template is returned; if the asset
            // could not be opened or parsed, doc is still null and the method returns "".
            page = doc;
        }
        return page != null ? page.toString() : "";
    }

    public HashMap<String, String> getDeviceInfo() {

        // Entries from collectDeviceInfo stay unless a case below puts the same key, because put
        // replaces the old value.
        HashMap<String, String> deviceInfoMap = collectDeviceInfo();

        RuleReader ruleReader = new RuleReader();
        MacroReader macroReader = new MacroReader();

        String strVal;
        String selectedLineAccountIndex;

        androidx.core.content.ContextCompat.checkSelfPermission(appContext, "cisco.permission.CALL_CONTROL");
        // The selected line index arrives as a string. A null or non-numeric value makes the next
        // parse throw NumberFormatException outside this method's try, so the whole call fails.
        selectedLineAccountIndex = WebApiUtils.getInstance().getPreference("com.cisco.phone", appContext.getString(R.string.selected_line_acct_id), "integer");
        int webexLineIndex = Integer.parseInt(selectedLineAccountIndex);
        // One catch wraps the whole loop. An exception for any key stops the loop, and the map is
        // returned holding only the keys done so far, with HashSet order deciding which ones those
        // are.
        try {
            for (String key : infoKeys) {


                // Only the two line-specific keys read a per-line preference: with line index 2
                // the preference name becomes the key followed by "2". The map entry is still
                // stored under the bare key.
                String pref = (key.equals("webex_company_uuid") || key.equals("webex_primary_held_uri")) ?
                        (key + webexLineIndex) : key; // need to append line account id for webex app.


                switch (key) {

                    case "sip_config_client_alternate_tftp":
                        deviceInfoMap.put(key, new LabelledValue("TFTP server source").getValue(WebAPI.getInstance()));
                        break;
                    case "nai":
                        // The value depends on the selected line index parsed above.
                        strVal = WebApiUtils.getInstance().getNai(webexLineIndex);
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "cisco_load":
                        strVal = new LabelledValue("Cisco load ID").getValue(WebAPI.getInstance());
                        // TextUtils.isEmpty is true for both null and "", so either case shows the
                        // not-set label instead of a blank.
                        if(TextUtils.isEmpty(strVal)){
                            strVal = appContext.getResources().getString(R.string.lbl_not_set);
                        }
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "profile_rule":

                        // Three parts joined by "<br/>": the expanded macro, the download status
                        // passed through getStatusText, and the last execution time.
                        strVal = macroReader.read(WebAPI.getInstance(),"Profile_Rule_Expanded_Macro")
                                + "<br/>" + getStatusText(macroReader.read(WebAPI.getInstance(),"Profile_Rule_Download_Status"))
                                + "<br/>" + macroReader.read(WebAPI.getInstance(),"Profile_Rule_Last_Execution_Time");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "profile_rule_b":

                        // Same three-part layout as profile_rule with the B macro names; the C, D,
                        // upgrade and custom CA cases follow it too.
                        strVal = macroReader.read(WebAPI.getInstance(),"Profile_Rule_B_Expanded_Macro")
                                + "<br/>" + getStatusText(macroReader.read(WebAPI.getInstance(),"Profile_Rule_B_Download_Status"))
                                + "<br/>" + macroReader.read(WebAPI.getInstance(),"Profile_Rule_B_Last_Execution_Times");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "profile_rule_c":

                        strVal = macroReader.read(WebAPI.getInstance(),"Profile_Rule_C_Expanded_Macro")
                                + "<br/>" + getStatusText(macroReader.read(WebAPI.getInstance(),"Profile_Rule_C_Download_Status"))
                                + "<br/>" + macroReader.read(WebAPI.getInstance(),"Profile_Rule_C_Last_Execution_Times");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "profile_rule_d":

                        strVal = macroReader.read(WebAPI.getInstance(),"Profile_Rule_D_Expanded_Macro")
                                + "<br/>" + getStatusText(macroReader.read(WebAPI.getInstance(),"Profile_Rule_D_Download_Status"))
                                + "<br/>" + macroReader.read(WebAPI.getInstance(),"Profile_Rule_D_Last_Execution_Times");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "upgrade_rule":

                        strVal = macroReader.read(WebAPI.getInstance(),"Upgrade_Rule_Expanded_Macro")
                                + "<br/>" + getStatusText(macroReader.read(WebAPI.getInstance(),"Upgrade_Rule_Download_Status"))
                                + "<br/>" + macroReader.read(WebAPI.getInstance(),"Upgrade_Rule_Last_Execution_Times");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "prt_upload_rule":

                        // Read through RuleReader instead of MacroReader. An empty rule stores the
                        // not-configured text alone, with no status or time appended.
                        strVal = ruleReader.read(WebAPI.getInstance(),"PRT_Upload_Rule");
                        if(TextUtils.isEmpty(strVal)){
                            deviceInfoMap.put("prt_upload_rule", appContext.getResources().getString(R.string.not_configured));
                        }
                        else {
                            // The status and time come from the logging preferences, not from the
                            // rule reader.
                            strVal += "<br/>" + getStatusText(WebApiUtils.getInstance().getPreference("com.cisco.logging", "PRT_Upload_Rule_Upload_Status", "string"))
                            + "<br/>" + WebApiUtils.getInstance().getPreference("com.cisco.logging", "PRT_Upload_Rule_Last_Execution_Times", "string");
                            deviceInfoMap.put(key, strVal);
                        }
                        break;

                    case "custom_ca_rule":

                        strVal = macroReader.read(WebAPI.getInstance(),"Custom_CA_Rule_Expanded_Macro")
                                + "<br/>" + getStatusText(macroReader.read(WebAPI.getInstance(),"Custom_CA_Rule_Download_Status"))
                                + "<br/>" + macroReader.read(WebAPI.getInstance(),"Custom_CA_Rule_Last_Execution_Times");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "device_type_info":
                        strVal = WebApiUtils.getInstance().getDeviceInfo(appContext);
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "webex_company_uuid":
                    case "webex_primary_held_uri":
                        // Reads the line-suffixed name in pref but stores the result under the
                        // plain key.
                        strVal = WebApiUtils.getInstance().getPreference("com.cisco.phone", pref, "string");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "last_configuration_download_notification":

                        strVal = new LabelledValue("Non translated last notification").getValue(WebAPI.getInstance());
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "slnklogger_server_address":

                        // The preference name is the key itself.
                        strVal = WebApiUtils.getInstance().getPreference("com.cisco.logging", key, "string");
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "ipv6_add":

                        strVal = WebApiSettings.getInstance().getIpAddress("wlan0", false);
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "ipv4_add":

                        strVal = WebApiSettings.getInstance().getIpAddress("wlan0", true);
                        deviceInfoMap.put(key, strVal);
                        break;


                    case "bssid":
                        strVal =  WebApiUtils.getInstance().getBssId();
                        deviceInfoMap.put(key, strVal);
                        break;

                    case "webex_last_non_zero_held_token_received":
                        // The entry is written only when a token is stored; otherwise any value
                        // from collectDeviceInfo stays, or the key is absent. The token is read
                        // again below and joined to its success time with a newline, which
                        // escapeHtml turns into a line break.
                        strVal = WebApiUtils.getInstance().getPreference("com.cisco.phone", key, "string");
                        if(strVal != null && !strVal.isEmpty()) {
                            strVal = WebApiUtils.getInstance().getPreference("com.cisco.phone", key, "string")
                                    + "\n" + WebApiUtils.getInstance().getPreference("com.cisco.phone", appContext.getString(R.string.webex_success_location_uri_time), "string");
                            deviceInfoMap.put(key, escapeHtml(strVal));
                        }
                        break;

                    case "webex_last_held_location_response":
                        // Time first, then the response, the reverse of the token case. The entry
                        // is always written, and the response is escaped so any markup in it shows
                        // as text.
                        strVal = WebApiUtils.getInstance().getPreference("com.cisco.phone", appContext.getString(R.string.webex_location_uri_api_time), "string")
                                + "\n" + WebApiUtils.getInstance().getPreference("com.cisco.phone", key, "string");
                        deviceInfoMap.put(key, escapeHtml(strVal));
                        break;

                    // These six cases each copy one labelled value unchanged; unlike the load ID
                    // case, an empty value is stored as it is.
                    case "mic_subject":
                        strVal =  new LabelledValue("MIC subject name").getValue(WebAPI.getInstance());
                        deviceInfoMap.put(key, strVal);
                        break;
                    case "mic_issued_by":
                        strVal =  new LabelledValue("MIC issuer name").getValue(WebAPI.getInstance());
                        deviceInfoMap.put(key, strVal);
                        break;
                    case "mic_issued_on":
                        strVal =  new LabelledValue("MIC not before").getValue(WebAPI.getInstance());
                        deviceInfoMap.put(key, strVal);
                        break;
                    case "mic_expires_on":
                        strVal =  new LabelledValue("MIC not after").getValue(WebAPI.getInstance());
                        deviceInfoMap.put(key, strVal);
                        break;
                    case "msc_serial_number":
                        strVal =  new LabelledValue("MIC serial number").getValue(WebAPI.getInstance());
                        deviceInfoMap.put(key, strVal);
                        break;
                    case "mic_fingerprints":
                        strVal =  new LabelledValue("MIC MD5 hash").getValue(WebAPI.getInstance());
                        deviceInfoMap.put(key, strVal);
                        break;
                }
            }
        } catch (Exception ex) {

            // The error is logged, not rethrown, so the caller still gets the partly filled map.
            LogUtil.logError(appName, TAG, "getDeviceInfo", "Exception:" + ex.toString());
        }

        return deviceInfoMap;
    }
}
