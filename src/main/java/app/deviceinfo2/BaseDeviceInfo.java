/*
 * Builds the registration-info web page as an HTML string by parsing a bundled jsoup template,
 * collecting account and server provider rows plus phone settings into one key-to-text map, and
 * writing each value into the element whose id equals its key. getDeviceInfoPage runs buildInfoMap
 * (loadAccountInfo, then loadServerInfo adding to the same map) and then fillDocument. Filling an
 * element also un-hides a candidate element picked from the id's last underscore suffix. One
 * lazily created instance is shared, and subclasses override each step.
 */
package app.deviceinfo2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.telephony.LogUtil;
import app.telephony.ProviderUris;
import app.webapi.WebApiUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BaseDeviceInfo {
    /**
     * Resolves at run time to "BaseDeviceInfo" and is paired with logTag on every log call.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";
    Context context;
    private static volatile BaseDeviceInfo instance = null;

    /**
     * The unlocked test skips locking once the instance exists; the second test inside the lock
     * stops two threads that both saw null from each creating one.
     */
    public static BaseDeviceInfo getInstance() {
        if (instance == null) {
            synchronized (BaseDeviceInfo.class) {
                if (instance == null) {
                    instance = new BaseDeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Keys that loadServerInfo fills from phone settings rather than from provider rows.
     */
    private Set<String> keys;

    /**
     * Needs WebAPI to already hold an application context; a subclass constructor runs this first,
     * so it sets this class's context and keys too.
     */
    public BaseDeviceInfo() {
        context = WebAPI.getInstance().getApplicationContext();
        keys = defaultKeys();
    }

    private Set<String> defaultKeys() {
        Set<String> keys = new HashSet<>();
        keys.add("call_forward");
        keys.add("call_forwarded");
        keys.add("device_type_info");
        keys.add("dnd_enable");
        keys.add("btn_restart_bizphone");
        return keys;
    }

    // Shows the candidate element that shares the id suffix of the given element by removing its hidden attribute.
    private void showCandidateElement(Document document, Element div) {
        // The suffix keeps the last underscore and what follows: id "sip_server_1" gives "_1" and
        // target "candidate_1", while "candidate_sec_address_2" contains "candidate_sec" and gives
        // "candidate_sec_2".
        String currentTag = div.id();
        String hiddenTagSuffix = currentTag.substring(currentTag.lastIndexOf("_"));
        if (TextUtils.isEmpty(hiddenTagSuffix)) {
            return;
        }
        String hiddenTag = "candidate" + hiddenTagSuffix;
        if (currentTag.indexOf("candidate_sec") != -1)
            hiddenTag = "candidate_sec" + hiddenTagSuffix;
        Element element = document.getElementById(hiddenTag);
        if (element != null) {
            element.removeAttr("hidden");
        }
    }

    /**
     * Account keys and server keys don't overlap here, so neither step overwrites the other.
     */
    protected HashMap<String, String> buildInfoMap() {
        var data = loadAccountInfo();
        loadServerInfo(data);
        return data;
    }

    /**
     * Returns "" only when the template can't be parsed; a later failure is logged and the parsed
     * template comes back with whatever filling was done.
     */
    public String getDeviceInfoPage() {
        Document document = null;
        try {
            document = org.jsoup.Jsoup.parse(context.getAssets().open("html/registrationInfo.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");
            var map = buildInfoMap();
            document = fillDocument(document, map);
        } catch (Exception e) {
            LogUtil.logError(logTag, TAG, "getDeviceInfoPage", "Exception:" + e.toString());
        }
        return document != null ? document.toString() : "";
    }

    /**
     * Keeps only rows with _id 0 or 1 and stores each field under its key plus "_" plus the id,
     * e.g. row 1's display name goes to "phone_dn_1".
     */
    protected HashMap<String, String> loadAccountInfo() {
        ContentResolver cr = context.getContentResolver();
        HashMap<String, String> infoMap = new HashMap<>();
        int index;
        boolean idValid;
        try (Cursor cur = cr.query(ProviderUris.accountsUri, null, null, null, null)) {
            if (cur != null) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex("_id"));
                    index = Integer.parseInt(id);
                    LogUtil.logDebug(logTag, TAG, "", "index:" + index);
                    idValid = (index == 0 || index == 1);
                    if (!idValid) continue;

                    String phone_dn = cur.getString(cur.getColumnIndex("acctDispName"));
                    LogUtil.logDebug(logTag, TAG, "", "phone_dn:" + phone_dn);
                    infoMap.put("phone_dn_" + index, phone_dn);

                    String sipServer = cur.getString(cur.getColumnIndex("curServerAddr"));
                    LogUtil.logDebug(logTag, TAG, "", "sip_server ip:" + sipServer);
                    // Strips the scheme for display, so "sip:host" becomes "host"; null stays null
                    // and fillDocument shows it as empty text.
                    if (sipServer != null && sipServer.contains("sip")) {
                        sipServer = sipServer.replace("sip:", "");
                    }
                    infoMap.put("sip_server_" + index, sipServer);

                    String serverPort = cur.getString(cur.getColumnIndex("srvPort"));
                    infoMap.put("server_port_" + index, serverPort);
                    LogUtil.logDebug(logTag, TAG, "", "server_port:" + serverPort);

                    String transport = cur.getString(cur.getColumnIndex("transport"));
                    infoMap.put("transport_" + index, transport);
                    LogUtil.logDebug(logTag, TAG, "", "transport:" + transport);

                    String sipCode = cur.getString(cur.getColumnIndex("regCode"));
                    infoMap.put("sip_code_" + index, sipCode);
                    LogUtil.logDebug(logTag, TAG, "", "sip_code:" + sipCode);

                    int expireCode = cur.getInt(cur.getColumnIndex("regExpire"));
                    LogUtil.logDebug(logTag, TAG, "", "expire_code:" + expireCode);
                    // Registered needs both code "200" and a non-zero regExpire; "200" with expire
                    // 0 still shows Not Registered.
                    if (sipCode.equals("200") && expireCode != 0)
                        infoMap.put("sip_status_" + index, "Registered");
                    else
                        infoMap.put("sip_status_" + index, "Not Registered");
                }
            }
        }
        return infoMap;
    }

    /**
     * One catch covers both the settings loop and the server query, so a failure stops there and
     * keeps the entries already put.
     */
    protected void loadServerInfo(HashMap<String, String> infoMap) {
        try {
            // keys is a HashSet, so order is unspecified, but each key writes only its own entry.
            for (String key : keys) {
                String value;
                switch (key) {
                    case "call_forward":
                        if (WebApiUtils.getInstance().isCallForwardEnabled())
                            infoMap.put(key, "Enabled");
                        else infoMap.put(key, "Disabled");
                        break;
                    case "call_forwarded":
                        value = WebApiUtils.getInstance().getForwardedNumber();
                        infoMap.put(key, value);
                        break;
                    case "device_type_info":
                        infoMap.put(key, context.getResources().getString(R.string.webserver_device_info, context.getResources().getString(R.string.title_prefix_device), "", "", WebApiUtils.getInstance().getDeviceMac()));
                        break;
                    case "dnd_enable":
                        if (WebApiUtils.getInstance().isDndEnabled())
                            infoMap.put(key, "Enabled");
                        else
                            infoMap.put(key, "Disabled");
                        break;
                    case "btn_restart_bizphone":
                        // Not display text: fillDocument writes it into the href of the anchor
                        // with this id.
                        infoMap.put(key, "regInfoAction?type=RestartBizPhone");
                        break;
                    default:
                        break;
                }
            }
            ContentResolver cr = context.getContentResolver();
            int index;
            try (Cursor cur = cr.query(ProviderUris.serversUri, null, null, null, null)) {
                if (cur != null) {
                    // index counts rows in cursor order, not by _id, and primary and secondary
                    // rows share it: primary, secondary, primary give candidate_priority_0,
                    // candidate_sec_priority_1, candidate_priority_2.
                    index = 0;
                    while (cur.moveToNext()) {
                        String sid = cur.getString(cur.getColumnIndex("_id"));
                        // The id is only parsed; a non-numeric id throws and the catch below ends
                        // the server read.
                        Integer.parseInt(sid);
                        int isSecondary = cur.getInt(cur.getColumnIndex("serverSecondary"));
                        String prefix = "candidate_";
                        // Any non-zero serverSecondary switches all four keys of the row to the
                        // candidate_sec_ prefix.
                        if (isSecondary != 0) {
                            prefix = "candidate_sec_";
                        }
                        LogUtil.logDebug(logTag, TAG, "initOtherRegistrationInfo", "server:" + index);
                        String serverLabel = cur.getString(cur.getColumnIndex("serverLabel"));
                        infoMap.put(prefix + "priority_" + index, serverLabel);

                        String serverIP = cur.getString(cur.getColumnIndex("serverIp"));
                        infoMap.put(prefix + "address_" + index, serverIP);

                        String serverStatus = cur.getString(cur.getColumnIndex("serverStatus"));
                        infoMap.put(prefix + "status_" + index, serverStatus);

                        String serverDetail = cur.getString(cur.getColumnIndex("serverDetail"));
                        infoMap.put(prefix + "detail_" + index, serverDetail);

                        ++index;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.logDebug(logTag, TAG, "initRegistrationInfoSet", "Error while initializing RegistrationInfoSet - " + ex.getLocalizedMessage());
        }
    }

    /**
     * Order of entries doesn't matter, since each touches only its own element plus an un-hide
     * that can repeat harmlessly; elements with no key keep their template content.
     */
    protected Document fillDocument(Document document, HashMap<String, String> map) {
        for (Map.Entry<String, String> item : map.entrySet()) {
            LogUtil.logDebug(logTag, TAG, "setInfoInDocument", "Key:" + item.getKey());
            Element div = document.getElementById(item.getKey());
            if (div != null) {
                String tag = div.tagName();
                LogUtil.logDebug(logTag, TAG, "setInfoInDocument", "Processing tag - " + tag);
                if (tag.equalsIgnoreCase("a")) {
                    // Only the restart button gets a value; other anchors keep their template href
                    // and text.
                    if (item.getKey().equals("btn_restart_bizphone")) {
                        div.attr("href", item.getValue());
                    }
                    // Un-hiding runs for anchors too, before the continue skips the text step.
                    showCandidateElement(document, div);
                    continue;
                }
                showCandidateElement(document, div);
                String text = item.getValue();
                LogUtil.logDebug(logTag, TAG, "", "DIV:" + div.toString() + " Text:" + text);
                // A null value, such as a NULL provider column, clears the element instead of
                // printing "null".
                if (text == null) {
                    text = "";
                }
                // html() parses the value as markup and replaces the element's children.
                div.html(text);

            } else {
                LogUtil.logDebug(logTag, TAG, "", "DIV for key" + item.getKey() + " is NULL");
            }
        }
        return document;
    }
}
