/*
 * Builds the HTML of the device-logs page by parsing a bundled template, filling elements by id
 * from a map of values, and returning the page as a string. getDeviceLogsPage drives the flow:
 * buildPageData refreshes the shared logFiles map through FileLister, then gathers button targets,
 * status text, per-category link lists from buildLogLinks and a lock flag. setInfoInDocument then
 * writes each value in the way the tag of the element whose id matches the key calls for. One
 * instance is shared, so logFiles is reused and rebuilt on every call.
 */
package handlers;

import android.content.Context;
import android.os.UserManager;
import android.util.Log;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import system.UserPresentReceiver;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;

import org.jsoup.Jsoup;

import app.preferences.ExternalPreferences;

import webapi.FileLister;
import webapi.WebApiSettings;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

public class DeviceInfoPage {
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile DeviceInfoPage instance = null;
    private final String logTag = "WebAPI";
    /**
     * Log files grouped by category label, each group mapping a key (checked by its last four
     * characters) to a path; FileLister fills it in buildPageData and buildLogLinks reads it.
     */
    private final Map<String, Map<String, String>> logFiles = new HashMap<>();
    /**
     * Read from the WebAPI singleton once, when the instance is constructed.
     */
    private final Context context = WebAPI.getInstance().getApplicationContext();

    private DeviceInfoPage() {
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
     * Returns one HTML list item per .zip or pcap entry in the label's group, in the order
     * sortByKey gives, each linking to the path from stripBasePath with the key as text. A missing
     * group, or one with no matching entry, yields a single not-available line instead.
     */
    private String buildLogLinks(String label) {
        StringBuilder sb = new StringBuilder();
        if (logFiles.get(label) != null) {
            for (Map.Entry<String, String> entry : WebApiUtils.getInstance().sortByKey(logFiles.get(label)).entrySet()) {
                String key = entry.getKey();
                String values = stripBasePath(entry.getValue());
                // Spaces are removed inside the loop, so the fallback message gets the spaceless
                // label only when the group had entries; for a missing group " QXDM" keeps its
                // leading space.
                label = label.replace(" ", "");
                LogUtil.logDebug("WebAPI", className, "", "Key:" + label);
                // Only the last four characters are compared, so "a.zip" matches ".zip" and
                // "b.pcap" matches "pcap". A key shorter than four characters is compared whole.
                String substring = key.substring(Math.max(0, key.length() - 4));
                if (substring.equals(".zip") || substring.equals("pcap")) {
                    sb.append("<ul><li> <a href=\"" + values + "\" target=\"_blank\">" + key + "</a></ul>");
                }
            }
        }
        // An empty builder means no entry passed the extension check, which includes a missing or
        // empty group.
        if (sb.length() < 1) {
            sb.append("<ul>" + context.getString(R.string.msg_logs_not_available, label) + "</ul>");
        }
        return sb.toString();
    }

    /**
     * Gathers every value the template needs, keyed by element id. logFiles is cleared before
     * FileLister refills it, so files gone since the previous request drop out of the shared map.
     */
    private HashMap<String, String> buildPageData() {
        logFiles.clear();
        FileLister.listAllFiles(logFiles);
        String uploadKey = context.getString(R.string.status_upload_in_progress);
        Log.d("WebAPI", "Upload-status " + WebApiSettings.getInstance().isUploadInProgress(uploadKey, false));
        HashMap<String, String> statusMap = new HashMap<>();
        statusMap.put("btn_capture", "deviceLogsAction?type=NetworkTrace");
        statusMap.put("btn_generate_prt", "deviceLogsAction?type=GeneratePRT");
        // The text only tells upload apart from collection; setInfoInDocument decides separately
        // whether it is shown.
        if (WebApiSettings.getInstance().isUploadInProgress(uploadKey, false)) {
            statusMap.put("text_prt_in_progress", context.getString(R.string.data_upload_in_progress));
        } else {
            statusMap.put("text_prt_in_progress", context.getString(R.string.data_collection_in_progress));
        }
        statusMap.put("btn_capture_text", getSlnkDumpButtonText());
        statusMap.put("network_trace", buildLogLinks(getLogLabel("slnkdump")));
        statusMap.put("device_logs", buildLogLinks(getLogLabel("logcat")));
        statusMap.put("wlan", buildLogLinks(getLogLabel("wlan")));
        statusMap.put("qxdm", buildLogLinks(getLogLabel("qxdm")));
        statusMap.put("android_reports", buildLogLinks(getLogLabel("bugreport")));
        statusMap.put("problem_reports", buildLogLinks(getLogLabel("bundle")));
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        boolean userUnlocked = userManager.isUserUnlocked();
        String mainPageData = "True";
        // The page is marked unavailable ("False") only when no user-present event has been seen
        // and the user is still locked; either condition alone leaves it "True".
        if (!UserPresentReceiver.userPresent && !userUnlocked) {
            mainPageData = "False";
        }
        statusMap.put("mainPageData", mainPageData);
        return statusMap;
    }

    /**
     * Maps a log name, trimmed and lower-cased, to its category label; for example " Bundle "
     * gives "Problem reports". Unknown names return the untrimmed original with a leading space.
     */
    private String getLogLabel(String logName) {
        String logs = logName.trim().toLowerCase();
        switch (logs) {
            case "bundle":
                return "Problem reports";
            case "slnkdump":
                return "Network traces";
            case "logcat":
                return "Device logs";
            case "qxdm":
                return " QXDM";
            case "wlan":
                return " WLAN";
            case "bugreport":
                return "Android reports";
            default:
                return " " + logName;
        }
    }

    /**
     * Reads the packet-capture flag from the logging preferences, defaulting to false, and picks
     * the stop text while capturing and the start text otherwise.
     */
    private String getSlnkDumpButtonText() {
        boolean isPacketCapturing = new ExternalPreferences(context, "com.cisco.logging").getBoolean("slnklogger_slnkdump", false);
        LogUtil.logDebug("WebAPI", className, "getSlnkDumpButtonText", "isPacketCapturing:" + isPacketCapturing);
        return isPacketCapturing ? context.getString(R.string.stop_packet_capture) : context.getString(R.string.start_packet_capture);
    }

    /**
     * For each key, finds the element with that id and writes the value according to its tag. Keys
     * with no matching element are only logged, elements of other tags are left untouched, and a
     * null value is written as an empty string.
     */
    private Document setInfoInDocument(Document document, HashMap<String, String> statusMap) {
        for (Map.Entry<String, String> entry : statusMap.entrySet()) {
            LogUtil.logDebug("WebAPI", className, "setInfoInDocument", "Key:" + entry.getKey());
            Element element = document.getElementById(entry.getKey());
            if (element != null) {
                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                String tagName = element.tagName();
                LogUtil.logDebug("WebAPI", className, "setInfoInDocument", "Processing tag - " + tagName);
                String uploadKey = context.getString(R.string.status_upload_in_progress);
                switch (tagName) {
                    case "textarea":
                        element.html(value);
                        if (entry.getKey().equals("text_prt_in_progress")) {
                            // Shown while either a problem report or an upload is in progress, and
                            // hidden when neither is.
                            if (!WebApiSettings.getInstance().isUploadingProblemReport()
                                    && !WebApiSettings.getInstance().isUploadInProgress(uploadKey, false)) {
                                element.attr("hidden", true);
                            } else {
                                element.attr("hidden", false);
                            }
                        }
                        break;
                    case "a":
                        // While a report or upload runs, the generate button gets a greyed,
                        // click-blocking style and keeps the template's href; otherwise its href
                        // is set to the action URL.
                        if (entry.getKey().equals("btn_generate_prt")
                                && (WebApiSettings.getInstance().isUploadingProblemReport()
                                || WebApiSettings.getInstance().isUploadInProgress(uploadKey, false))) {
                            element.attr("style", "pointer-events: none; background: #dddddd");
                        } else {
                            element.attr("href", value);
                        }
                        break;
                    case "div":
                        if (entry.getKey().equals("mainPageData")) {
                            // Hide the page content and show the lock message while the user is locked
                            if (value.equals("False")) {
                                element.attr("style", "display: none;");
                                // The lock message is revealed by clearing its style; with "True"
                                // neither element is changed.
                                Element lockMessage = document.getElementById("mainPageLockMsg");
                                if (lockMessage != null) {
                                    lockMessage.attr("style", "");
                                }
                            }
                        } else {
                            element.html(value);
                        }
                        break;
                    case "span":
                        element.html(value);
                        break;
                    case "text":
                        element.html(value);
                        break;
                    default:
                        break;
                }
            } else {
                LogUtil.logDebug("WebAPI", className, "setInfoInDocument", "DIV for key" + entry.getKey() + " is NULL");
            }
        }
        return document;
    }

    /**
     * Returns the filled page. If any step throws, the document as far as it got is returned; if
     * parsing itself failed, document is still null and an empty string comes back.
     */
    public String getDeviceLogsPage() {
        Document document = null;
        Node result;
        try {
            document = Jsoup.parse(context.getAssets().open("html/devicelogs.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");
            Element deviceTypeInfo = document.getElementById("device_type_info");
            if (deviceTypeInfo != null) {
                // Device details fill device_type_info before the mapped values are applied.
                deviceTypeInfo.html(WebApiUtils.getInstance().getDeviceInfo(context));
            }
            result = setInfoInDocument(document, buildPageData());
        } catch (Exception e) {
            LogUtil.logError("WebAPI", className, "getDeviceInfoPage", "Exception:" + e.getLocalizedMessage());
            e.printStackTrace();
            result = document;
        }
        if (result != null) {
            return result.toString();
        }
        LogUtil.logError("WebAPI", className, "getDeviceInfoPage", " Document is null!");
        return "";
    }

    // Replaces the log base path with a blank so the link points to the served path
    private String stripBasePath(String path) {
        return path.replace(FileLister.getRootPath(), " ");
    }

}
