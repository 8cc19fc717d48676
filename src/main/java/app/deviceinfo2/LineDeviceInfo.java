/*
 * Builds the registration-info page from a table template with per-line data. getDeviceInfoPage
 * calls buildDeviceInfoMap, where the inherited buildInfoMap runs this class's loadAccountInfo and
 * loadServerInfo, and phone settings then overwrite or add status keys; fillDocument writes the
 * result into the template. Account rows are keyed by _id and server rows by a running count, but
 * account rows are filtered and decoded differently from the parent. Its own context, keys and
 * singleton fields sit beside the parent's, which the parent constructor still sets.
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

public class LineDeviceInfo extends BaseDeviceInfo {
    /**
     * Resolves to "LineDeviceInfo"; the private fields below hide the parent's fields of the same
     * names rather than replace them.
     */
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";
    Context appContext;
    /**
     * Settings keys written by buildDeviceInfoMap; this class's loadServerInfo does not read them.
     */
    private Set<String> keys;
    /**
     * Separate from the parent's instance, so the two getInstance methods hand out different
     * objects.
     */
    private static volatile LineDeviceInfo instance = null;

    public static LineDeviceInfo getInstance() {
        if (instance == null) {
            synchronized (LineDeviceInfo.class) {
                if (instance == null) {
                    instance = new LineDeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * The implicit super() runs first, so WebAPI's context is read twice and the parent's own keys
     * set is also built.
     */
    public LineDeviceInfo() {
        appContext = WebAPI.getInstance().getApplicationContext();
        keys = defaultKeys();
    }

    // Shows the line or candidate element that shares the id suffix of the given element by removing its hidden attribute.
    private void showCandidateElement(Document htmlDocument, Element div) {
        String currentTag = div.id();
        // Same suffix rule as the parent with "line" as default target: "phone_dn_2" un-hides
        // "line_2", "candidate_status_1" un-hides "candidate_1", "candidate_sec_detail_3" un-hides
        // "candidate_sec_3".
        String hiddenTagSuffix = currentTag.substring(currentTag.lastIndexOf("_"));
        if (TextUtils.isEmpty(hiddenTagSuffix)) {
            return;
        }
        String hiddenTag = "line" + hiddenTagSuffix;
        // candidate_sec must be tested first, because every id containing it also contains
        // "candidate".
        if (currentTag.indexOf("candidate_sec") != -1) {
            hiddenTag = "candidate_sec" + hiddenTagSuffix;
        } else if (currentTag.indexOf("candidate") != -1) {
            hiddenTag = "candidate" + hiddenTagSuffix;
        }
        Element element = htmlDocument.getElementById(hiddenTag);
        if (element != null) {
            element.removeAttr("hidden");
        }
    }

    /**
     * Private, so it does not override the parent's defaultKeys, which the parent constructor
     * still calls.
     */
    private Set<String> defaultKeys() {
        Set<String> keys = new HashSet<>();
        keys.add("device_type_info");
        keys.add("phone_huntgroup");
        keys.add("sip1_callfeature_hunt_group_logon_enable");
        keys.add("voicemail_enable");
        keys.add("privacy_enable");
        keys.add("dnd_enable");
        keys.add("btn_restart_bizphone");
        return keys;
    }

    /**
     * Starts from buildInfoMap, then overwrites or adds the values for keys; device_type_info from
     * loadServerInfo is replaced here by getDeviceInfo. An exception stops the loop but keeps the
     * entries already put.
     */
    private HashMap<String, String> buildDeviceInfoMap() {
        // Provider data comes first, so the settings below win wherever keys meet.
        var data = buildInfoMap();

        androidx.core.content.ContextCompat.checkSelfPermission(appContext, "cisco.permission.CALL_CONTROL");
        try {
            for (String key : keys) {
                String value;
                switch (key) {
                    case "device_type_info":
                        value = WebApiUtils.getInstance().getDeviceInfo(appContext);
                        data.put(key, value);
                        break;
                    case "phone_huntgroup":
                        if (WebApiUtils.getInstance().isHlogEnabled()) {
                            value = "Enabled";
                        } else {
                            value = "Disabled";
                        }
                        data.put(key, value);
                        break;
                    case "sip1_callfeature_hunt_group_logon_enable":
                        String keyResult;
                        // The preference is read as text: only "1" means logged in, and "0",
                        // "true" or anything else gives Logged out.
                        value = WebApiUtils.getInstance().getPreference("com.cisco.phone", key, "boolean");
                        keyResult = "Logged out";
                        if (value.equals("1")) {
                            keyResult = "Logged in";
                        }
                        data.put(key, keyResult);
                        break;
                    case "voicemail_enable":
                        // Same rule: only "1" means Enabled.
                        value = WebApiUtils.getInstance().getPreference("com.cisco.phone", key, "boolean");
                        String voicemailStatus = "Disabled";
                        if (value.equals("1")) {
                            voicemailStatus = "Enabled";
                        }
                        data.put(key, voicemailStatus);
                        break;
                    case "privacy_enable":
                        boolean privacy = WebApiUtils.getInstance().isPrivacyEnabled();
                        LogUtil.logDebug(logTag, TAG, "privacy_enable", "" + privacy);
                        String privacyStatus = "Disabled";
                        if (privacy)
                            privacyStatus = "Enabled";
                        data.put(key, privacyStatus);
                        break;
                    case "dnd_enable":
                        String dndStatus = "Disabled";
                        if (WebApiUtils.getInstance().isDndEnabled())
                            dndStatus = "Enabled";
                        data.put(key, dndStatus);
                        break;
                    case "btn_restart_bizphone":
                        // Used by fillDocument as the restart anchor's href.
                        data.put(key, "regInfoAction?type=RestartBizPhone");
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.logError(logTag, TAG, "getDeviceInfo", "Exception:" + e.toString());
        }
        return data;
    }

    // Rows other than id 1 reuse the first line's SIP code once it is known.
    private String resolveSipCode(HashMap<String, String> infoMap, Cursor cur) {
        String id = cur.getString(cur.getColumnIndex("_id"));
        // A non-numeric _id throws out of loadAccountInfo, and getDeviceInfoPage logs it.
        int index = Integer.parseInt(id);
        String sipCode = infoMap.get("sip_code_" + 0);
        // Depends on cursor order: when row 0 comes first with code "200", a later row with _id 4
        // shows "200" whatever its own regCode, while row 1 and row 0 itself read their own
        // column.
        if (!TextUtils.isEmpty(sipCode) && index != 1) {
            return sipCode;
        }
        return cur.getString(cur.getColumnIndex("regCode"));
    }

    @Override
    protected HashMap<String, String> buildInfoMap() {
        var data = loadAccountInfo();
        loadServerInfo(data);
        return data;
    }

    @Override
    public String getDeviceInfoPage() {
        Document document = null;
        try {
            document = org.jsoup.Jsoup.parse(appContext.getAssets().open("html/registrationInfo-table.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(appContext, "cisco.permission.CALL_CONTROL");
            var map = buildDeviceInfoMap();
            document = fillDocument(document, map);

        } catch (Exception e) {
            LogUtil.logError(logTag, TAG, "getDeviceInfoPage", "Exception:" + e.toString());
        }
        return document != null ? document.toString() : "";
    }

    @Override
    protected HashMap<String, String> loadAccountInfo() {
        ContentResolver cr = appContext.getContentResolver();
        HashMap<String, String> infoMap = new HashMap<>();
        int index;
        boolean idValid;
        // try-with-resources closes the cursor even when a row throws.
        try (Cursor cur = cr.query(ProviderUris.accountsUri, null, null, null, null)) {
            if (cur != null) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex("_id"));
                    index = Integer.parseInt(id);
                    LogUtil.logDebug(logTag, TAG, "", "index:" + index);
                    idValid = !(index == 2 || index == 3);
                    if (!idValid) continue;

                    String phone_dn = cur.getString(cur.getColumnIndex("acctUserName"));
                    // A row with no user name adds no keys at all.
                    if (TextUtils.isEmpty(phone_dn)) continue;
                    LogUtil.logDebug(logTag, TAG, "", "phone_dn:" + phone_dn);
                    infoMap.put("phone_dn_" + index, phone_dn);

                    String serverPort = cur.getString(cur.getColumnIndex("curServerPort"));
                    infoMap.put("server_port_" + index, serverPort);
                    LogUtil.logDebug(logTag, TAG, "", "server_port:" + serverPort);

                    String transport = cur.getString(cur.getColumnIndex("transport"));
                    infoMap.put("transport_" + index, transport);
                    LogUtil.logDebug(logTag, TAG, "", "transport:" + transport);

                    // The code may come from row 0 rather than this row; see resolveSipCode.
                    String sipCode = resolveSipCode(infoMap, cur);
                    infoMap.put("sip_code_" + index, sipCode);
                    LogUtil.logDebug(logTag, TAG, "", "sip_code:" + sipCode);

                    String isLineShared;
                    // Any value but "1", in any letter case, e.g. "0", gives "False".
                    if (cur.getString(cur.getColumnIndex("acctIsLineShared")).equalsIgnoreCase("1")) {
                        isLineShared = "True";
                    } else {
                        isLineShared = "False";
                    }
                    infoMap.put("is_line_shared_" + index, isLineShared);
                    LogUtil.logDebug(logTag, TAG, "", "is_line_shared:" + isLineShared);

                    String autoReceive;
                    // Two steps: state "2" becomes "1" then Headset, state "1" becomes "0" then
                    // Speaker, and any other state, e.g. "0", becomes "-1" then Disabled.
                    String autoAnswer = cur.getString(cur.getColumnIndex("autoAnswerState"));
                    switch (autoAnswer) {
                        case "2":
                            autoAnswer = "1";
                            break;
                        case "1":
                            autoAnswer = "0";
                            break;
                        default:
                            autoAnswer = "-1";
                            break;
                    }
                    switch (autoAnswer) {
                        case "0":
                            autoReceive = "Speaker";
                            break;
                        case "1":
                            autoReceive = "Headset";
                            break;
                        default:
                            autoReceive = "Disabled";
                            break;
                    }
                    infoMap.put("auto_answer_" + index, autoReceive);
                    LogUtil.logDebug(logTag, TAG, "", "autoAnswer:" + autoReceive);

                    // Unlike the parent, regExpire is not read; code "200" alone means Registered.
                    if (sipCode.equals("200"))
                        infoMap.put("sip_status_" + index, "Registered");
                    else
                        infoMap.put("sip_status_" + index, "Not Registered");

                    String sipServer = cur.getString(cur.getColumnIndex("curServerAddr"));
                    LogUtil.logDebug(logTag, TAG, "", "sip_server ip:" + sipServer);
                    // Same scheme strip as the parent: "sip:host" shows as "host".
                    if (sipServer != null && sipServer.contains("sip")) {
                        sipServer = sipServer.replace("sip:", "");
                    }
                    infoMap.put("sip_server_" + index, sipServer);

                    // The default stays unless addCallForwardingInfo, given the index and the map,
                    // puts another value under call_forward_ plus the index.
                    infoMap.put("call_forward_" + index, "Disabled");
                    WebApiUtils.getInstance().addCallForwardingInfo(index, infoMap);
                }
            }
        }
        return infoMap;
    }

    @Override
    protected void loadServerInfo(HashMap<String, String> infoMap) {
        // Put before the query, so it is present even when there are no server rows.
        infoMap.put("device_type_info", appContext.getResources().getString(R.string.webserver_device_info, appContext.getResources().getString(R.string.title_prefix_device), "", "", WebApiUtils.getInstance().getDeviceMac()));

        ContentResolver cr = appContext.getContentResolver();
        int index;
        try (Cursor cur = cr.query(ProviderUris.serversUri, null, null, null, null)) {
            if (cur != null) {
                // Same running counter as the parent: a secondary server read second gets keys
                // ending in "_1".
                index = 0;
                while (cur.moveToNext()) {
                    String sid = cur.getString(cur.getColumnIndex("_id"));
                    // The id is only parsed; with no catch here, a bad id throws out to
                    // getDeviceInfoPage.
                    Integer.parseInt(sid);
                    int isSecondary = cur.getInt(cur.getColumnIndex("serverSecondary"));
                    String prefix = "candidate_";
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
    }

    /**
     * Same rules as BaseDeviceInfo.fillDocument, but it uses this class's showCandidateElement,
     * which also shows "line" targets.
     */
    @Override
    protected Document fillDocument(Document document, HashMap<String, String> map) {
        LogUtil.logDebug(logTag, TAG, "setInfoInDocument", "");
        // Entry order doesn't change the result, since each touches only its own element and its
        // un-hide target.
        for (Map.Entry<String, String> item : map.entrySet()) {
            Element div = document.getElementById(item.getKey());
            if (div != null) {
                String tag = div.tagName();
                LogUtil.logDebug(logTag, TAG, "setInfoInDocument", "Processing tag - " + tag);
                // Anchors get at most an href, never text.
                if (tag.equalsIgnoreCase("a")) {
                    if (item.getKey().equals("btn_restart_bizphone")) {
                        div.attr("href", item.getValue());
                    }
                    showCandidateElement(document, div);
                    continue;
                }
                showCandidateElement(document, div);
                String text = item.getValue();
                LogUtil.logDebug(logTag, TAG, "", "DIV:" + div.toString() + " Text:" + text);
                if (text == null) {
                    text = "";
                }
                // Replaces the children with the value parsed as HTML; null was turned into empty
                // text above.
                div.html(text);

            } else {
                LogUtil.logDebug(logTag, TAG, "", "DIV for key" + item.getKey() + " is NULL");
            }
        }
        return document;
    }

}
