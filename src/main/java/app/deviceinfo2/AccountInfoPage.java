/*
 * Produces the account registration page as an HTML string. getDeviceInfoPage parses a bundled
 * HTML template asset, buildDeviceInfoMap starts from the inherited buildInfoMap and adds one
 * entry per feature key, and the inherited fillDocument merges that map into the parsed document.
 * loadAccountInfo overrides the parent hook and turns each listed row of the accounts content
 * provider into entries whose keys end in the row's account id. The application context and the
 * fixed feature set are captured in the constructor and shared by every method; getInstance lazily
 * creates and caches one shared instance.
 */
package app.deviceinfo2;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welviro.slnkwebapi.webapi.WebAPI;

import app.telephony.LogUtil;
import app.telephony.ProviderUris;
import app.webapi.WebApiUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AccountInfoPage extends LineDeviceInfo {
    Context context;
    /**
     * Keys that buildDeviceInfoMap fills, fixed at construction by defaultFeatures; being a
     * HashSet, its iteration order is unspecified.
     */
    private Set<String> features;
    private final String apiName = "WebAPI";
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Volatile so that a thread reading this field outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile AccountInfoPage instance = null;

    /**
     * Needs WebAPI to already hold its application context, because every later provider, asset
     * and resource access goes through this context.
     */
    public AccountInfoPage() {
        context = WebAPI.getInstance().getApplicationContext();
        features = defaultFeatures();
    }

    /**
     * Picks the registration code for the current cursor row. The map's "sip_code_0" value wins
     * when it is non-empty and the row is not account 1; otherwise the row's regCode column is
     * used. For example, with sip_code_0 = "200", row _id 4 gives "200", while row _id 1 gives its
     * own regCode. A non-numeric _id makes parseInt throw NumberFormatException.
     */
    private String resolveSipCode(HashMap<String, String> deviceInfo, Cursor cursor) {
        String regCode;
        int accountID = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
        String subscriptionCode = deviceInfo.get("sip_code_0");

        if (!TextUtils.isEmpty(subscriptionCode) && accountID != 1) {
            regCode = subscriptionCode;
        } else {
            regCode = cursor.getString(cursor.getColumnIndex("regCode"));
        }

        return regCode;
    }

    /**
     * Each key here has a matching case in buildDeviceInfoMap; a key added without a case hits the
     * default branch and adds nothing.
     */
    private Set<String> defaultFeatures(){
        Set<String> accountInfoItems = new HashSet<>();
        accountInfoItems.add("device_type_info");
        accountInfoItems.add("voicemail_enable");
        accountInfoItems.add("dnd_enable");
        accountInfoItems.add("btn_restart_bizphone");
        return accountInfoItems;
    }

    /**
     * One try surrounds the whole loop, so an exception in any feature stops the remaining ones
     * (in unspecified order) and the partly filled map is still returned.
     */
    private HashMap<String, String> buildDeviceInfoMap() {
        LogUtil.logDebug(apiName, logTag, "getAccountInfo()", "");
        HashMap<String, String> deviceInfoList = buildInfoMap();

        androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");

        try {
            for (String feature : features) {
                switch (feature) {
                    case "device_type_info":
                        deviceInfoList.put(feature, WebApiUtils.getInstance().getDeviceInfo(context));
                        break;
                    case "voicemail_enable":

                        String voiceMailEnabled = "Enabled";
                        // Only the string "1" counts as enabled; any other stored value, such as
                        // "0", reports "Disabled".
                        if (!WebApiUtils.getInstance().getPreference("com.cisco.phone", feature, "boolean").equals("1"))
                            voiceMailEnabled = "Disabled";
                        deviceInfoList.put(feature, voiceMailEnabled);
                        break;

                    case "dnd_enable":
                        String dndEnabled = "Disabled";
                        if (WebApiUtils.getInstance().isDndEnabled()) {
                            dndEnabled = "Enabled";
                        }
                        deviceInfoList.put(feature, dndEnabled);
                        break;



                    case "btn_restart_bizphone":
                        // Stores a relative request path for the restart action rather than a
                        // status value.
                        deviceInfoList.put(feature, "regInfoAction?type=RestartBizPhone");
                        break;


                    default:

                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.logError(apiName, logTag, "getDeviceInfo", "Exception:" + e.toString());
        }
        return deviceInfoList;
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each creating one.
     */
    public static AccountInfoPage getInstance() {
        if (instance == null) {

            synchronized (AccountInfoPage.class) {
                if (instance == null) {
                    instance = new AccountInfoPage();
                }
            }
        }
        return instance;
    }

    @Override
    public String getDeviceInfoPage() {

        LogUtil.logDebug(apiName, logTag,"getAccountInfoPage()", "");
        Node root = null;
        Document document = null;
        try {
            document = org.jsoup.Jsoup.parse(context.getAssets().open("html/registrationInfo-webex-table.html"), "UTF-8", "");
            androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");


            HashMap<String, String> deviceInfoList = buildDeviceInfoMap();
            // fillDocument gets the complete map, so every key must be in place before this call.
            root = fillDocument(document, deviceInfoList);
        } catch (Exception e) {
            LogUtil.logError(apiName, logTag, "getDeviceInfoPage", "Exception:" + e.toString());
            // Fall back to the unfilled page if it was parsed
            root = document;
        }

        if (root != null) {
            // Node.toString yields the node's HTML markup, which is what the web API serves.
            return root.toString();
        } else {
            return "";
        }
    }

    @Override
    protected HashMap<String,String> loadAccountInfo() {
        HashMap<String,String> deviceInfoList = new HashMap<>();
        int accountID;

        LogUtil.logDebug(apiName, logTag, "getSipRegistrations", "");

        // Read the SIP accounts and their information from the accounts provider
        try (Cursor cursor = context.getContentResolver().query(ProviderUris.accountsUri, null, null, null, null)) {
            if(null != cursor) {
                while (cursor.moveToNext()) {

                    accountID = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id")));
                    LogUtil.logDebug(apiName, logTag, "", "index:" + accountID);
                    // Account ids 2 and 3 are skipped entirely, so none of their keys ever appear
                    // in the map.
                    switch (accountID) {

                        // Accounts 2 and 3 are not listed
                        case 2:
                        case 3:
                            break;
                        default:
                            // Show account information for accounts with non-empty usernames
                            String phoneDN = cursor.getString(cursor.getColumnIndex("acctUserName"));
                            // This break leaves the switch, so a row with an empty user name
                            // contributes no keys at all and the loop moves to the next row.
                            if (TextUtils.isEmpty(phoneDN))
                                break;
                            LogUtil.logDebug(apiName, logTag, "", "phone_dn:" + phoneDN);
                            deviceInfoList.put("phone_dn_" + accountID, phoneDN);

                            String lineNumber = cursor.getString(cursor.getColumnIndex("acctShortName"));
                            LogUtil.logDebug(apiName, logTag, "", "line_number:" + lineNumber);
                            deviceInfoList.put("line_number_" + accountID, lineNumber);


                            String serverPort = cursor.getString(cursor.getColumnIndex("curServerPort"));
                            deviceInfoList.put("server_port_"+accountID, serverPort);
                            LogUtil.logDebug(apiName, logTag, "", "server_port:" + serverPort);

                            String transport = cursor.getString(cursor.getColumnIndex("transport"));
                            deviceInfoList.put("transport_"+accountID, transport);
                            LogUtil.logDebug(apiName, logTag, "", "transport:" + transport);

                            // Passes the map as built so far; resolveSipCode reads only its
                            // "sip_code_0" entry.
                            String sipStatusCode = resolveSipCode(deviceInfoList,cursor);

                            String isLineShared = cursor.getString(cursor.getColumnIndex("acctIsLineShared"));
                            // Only "1", in any letter case, becomes "True"; every other value
                            // becomes "False".
                            if (isLineShared.equalsIgnoreCase("1")) {
                                isLineShared = "True";
                            } else {
                                isLineShared = "False";
                            }
                            deviceInfoList.put("is_line_shared_" + accountID, isLineShared);
                            LogUtil.logDebug(apiName, logTag, "", "is_line_shared:" + isLineShared);

                            // Only the exact code "200" counts as registered; e.g. "401" or "408"
                            // show "Not Registered".
                            if(sipStatusCode.equals("200")) {
                                deviceInfoList.put("sip_status_" + accountID, "Registered");
                            } else {
                                deviceInfoList.put("sip_status_" + accountID, "Not Registered");
                            }
                            String sipServer = cursor.getString(cursor.getColumnIndex("curServerAddr"));
                            LogUtil.logDebug(apiName, logTag,"", "sip_server ip:" + sipServer);
                            if (sipServer != null && sipServer.contains("sip"))
                                sipServer = sipServer.replace("sip:", "");


                            deviceInfoList.put("sip_server_" + accountID, sipServer);
                            // The default is set before addCallForwardingInfo receives the map, so
                            // the key exists whatever that helper adds.
                            deviceInfoList.put("call_forward_" + accountID, "Disabled");

                            WebApiUtils.getInstance().addCallForwardingInfo(accountID, deviceInfoList);
                            break;
                    }

                }
            }
        }
        return deviceInfoList;
    }

}
