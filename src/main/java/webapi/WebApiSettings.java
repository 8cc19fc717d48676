/*
 * Holds the web API's settings as a lazily created singleton: most values live in a shared
 * SettingsProvider under keys named by string resources, a few booleans come from other apps'
 * content providers, and network facts such as IP and MAC addresses are read from the OS. Context,
 * Resources, SettingsProvider and SettingsNotifier are built on first use, and each of the last
 * three pulls in the context first. Web shortcuts and notification URL entries are stored as
 * numbered keys, from 1 upward, built from a prefix plus an index. The event prefixes stay empty
 * strings until loadEventLabels fills them, so code that builds event keys must run after it.
 * setInt, setString and the setters built on them write to both the preferences and the notifier;
 * the other setters write to the preferences only.
 */
package webapi;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPI;

import app.push.PushEventState;
import app.push.TitledImage;

import app.telephony.DndHelper;
import app.telephony.LogUtil;
import app.telephony.ProviderUris;

import system.SystemProperties;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.preferences.ExternalPreferences;
import provider.SettingsNotifier;

import java.lang.invoke.MethodHandles;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outside this package, instances come only from getInstance, because the constructor is
 * package-private; all callers then share the same lazy fields and loaded prefixes.
 */
public class WebApiSettings {

    /**
     * Resolves to the simple name of the enclosing class at class load, and is passed to every
     * LogUtil call here as the tag.
     */
    private final static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Static and shared by every caller; while it is true, setZenMode changes nothing, whatever
     * mode it is given.
     */
    public static boolean notificationModifyZenMode = false;
    /**
     * Starts at -1, the same value setZenMode treats as "leave the interruption mode alone".
     */
    public  static int defaultZenMode = -1;
    /**
     * volatile is what makes the double-checked locking in getInstance valid: without it, another
     * thread could see a non-null reference to an object whose constructor has not finished.
     */
    private static volatile WebApiSettings instance = null;
    /**
     * This and the ten prefixes below stay empty until loadEventLabels runs; each is joined with a
     * 1-based index, so entry 3's label key is labelEventPrefix + 3.
     */
    private String labelEventPrefix = "";
    private String uriEventPrefix = "";
    private String noneEventPrefix = "";
    private String allEventPrefix = "";
    private String stateChangeEventPrefix = "";
    private String incomingEventPrefix = "";
    private String registrationEventPrefix = "";
    private String unregistrationEventPrefix = "";
    private String outgoingEventPrefix = "";
    private String userLoginEventPrefix = "";
    private String safeAlarmEventPrefix = "";

    /**
     * Kotlin lazy defaults to synchronized initialisation, so each value is created once even
     * under concurrent first access. The other three lazies call context.getValue(), which makes
     * this one the root of the chain.
     */
    private final Lazy<Context> context = LazyKt.lazy(WebApiSettings::getWebApiContext);
    private final Lazy<Resources> resources = LazyKt.lazy(this::createResources);
    private final Lazy<SettingsProvider> preferences = LazyKt.lazy(this::createPreferences);
    private final Lazy<SettingsNotifier> settingsNotifier = LazyKt.lazy(this::createSettingsNotifier);


    /**
     * Forces context, resources and preferences to be created while the singleton is built, then
     * hands the keys from the oldQr2Keys string array to the provider's addKeys.
     */
    WebApiSettings() {
        preferences.getValue().addKeys(Arrays.asList(resources.getValue().getStringArray(R.array.oldQr2Keys)));
    }

    private String readSafeEmergencyDialEnabled() {
        boolean defaultValue = false;
        String outString =  null;
            Uri safe_emergency_dial_enabled = Uri.parse("content://" + "com.cisco.emergency"  + "/boolean/preferences/" + "safe_emergency_dial_enabled");
            Bundle bundle = new Bundle();
            bundle.putBoolean("defaultValue", defaultValue);
        try {
            outString = queryContentProvider("com.cisco.emergency", safe_emergency_dial_enabled, bundle);
        }
        catch (Exception e){
            LogUtil.logError("WebAPI", TAG, "exception getting value for key " + "safe_emergency_dial_enabled" + " of type " + "boolean" , e.toString());
        }
        return  outString;
    }

    /**
     * Reverses buildWebShortcutJson by reading the two fields named by the unnumbered resource
     * strings. Null or empty input gives an empty title and subtitle. A missing field makes
     * getString throw JSONException, which also yields an empty pair, so no half-filled shortcut
     * is returned.
     */
    private TitledImage parseWebShortcut(String json) {
        TitledImage appShortcut = new TitledImage("", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jobj = new JSONObject(json);
                String labelName = resources.getValue().getString(R.string.web_app_shortcut);
                String uriName = resources.getValue().getString(R.string.web_app_uri);

                String shortcutLabel = jobj.getString(labelName);
                String shortcutUri = jobj.getString(uriName);
                appShortcut.setTitle(shortcutLabel);
                appShortcut.setSubtitle(shortcutUri);
            } catch (JSONException e) {
                return new TitledImage("", "");
            }
        }
        return appShortcut;
    }

    /**
     * For index 4, the preference keys come from the numbered format resources filled with 4.
     * Their values are stored under the unnumbered field names, which parseWebShortcut expects.
     * Android's org.json drops a mapping whose value is null, so an unset preference leaves its
     * field out of the JSON.
     */
    private String buildWebShortcutJson(int index) {
        Resources res = resources.getValue();
        SettingsProvider pref = preferences.getValue();
        String label = res.getString(com.cisco.webapi.R.string.web_app_shortcut);
        String uri = res.getString(com.cisco.webapi.R.string.web_app_uri);

        String labelKey = res.getString(com.cisco.webapi.R.string.web_app_shortcut_, index);
        String uriKey = res.getString(com.cisco.webapi.R.string.web_app_uri_, index);

        String labelValue = pref.getString(labelKey);
        String uriValue = pref.getString(uriKey);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(label, labelValue);
            jsonObject.put(uri, uriValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Only the exact string "1" counts as enabled. An empty result, "0", "true" or an exception
     * during the query all give false.
     */
    private Boolean readSipEnabled() {
        boolean defaultValue = false;
        String outString = "";
        Uri sip_enabled = Uri.parse("content://" + "com.cisco.phone"  + "/boolean/preferences/" + "sip_enabled");
        Bundle bundle = new Bundle();
        bundle.putBoolean("defaultValue", defaultValue);
        try {
            outString = queryContentProvider("com.cisco.phone", sip_enabled, bundle);
        }
        catch (Exception e){
            LogUtil.logError("WebAPI", TAG, "exception getting value for key " + "sip_enabled" + " of type " + "boolean" , e.toString());
        }
        return   "1".equals(outString);
    }

    /**
     * The first null check avoids taking the lock once the instance exists. The second one, inside
     * the lock, stops two threads that both saw null from building two instances.
     */
    public static WebApiSettings getInstance() {
        if (instance == null) {
            synchronized (WebApiSettings.class) {
                if (instance == null) {
                    instance = new WebApiSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Re-reads all eleven prefixes from resources on every call. getNotificationUrlList and
     * setNotificationUrlList call it before they build any keys.
     */
    private void loadEventLabels() {
        labelEventPrefix = resources.getValue().getString(R.string.web_api_event_label_);
        uriEventPrefix = resources.getValue().getString(R.string.web_api_event_url_);
        noneEventPrefix = resources.getValue().getString(R.string.web_api_event_none_);
        allEventPrefix = resources.getValue().getString(R.string.web_api_event_all_);
        stateChangeEventPrefix  = resources.getValue().getString(R.string.web_api_event_state_change_);
        incomingEventPrefix = resources.getValue().getString(R.string.web_api_event_incoming_);
        registrationEventPrefix = resources.getValue().getString(R.string.web_api_event_registration_);
        unregistrationEventPrefix = resources.getValue().getString(R.string.web_api_event_unregistration_);
        outgoingEventPrefix = resources.getValue().getString(R.string.web_api_event_outgoing_);
        userLoginEventPrefix = resources.getValue().getString(R.string.web_api_event_user_login_);
        safeAlarmEventPrefix = resources.getValue().getString(R.string.web_api_event_safe_alarm_);
    }

    /**
     * A mode of -1, or notificationModifyZenMode set to true, means no call is made. Any exception
     * from DndHelper is logged and swallowed, so callers cannot tell whether the mode changed.
     */
    public void setZenMode(int mode) {
        LogUtil.logDebug("WebAPI", TAG, "setZenMode", "isNotificationModifyZenMode :" + notificationModifyZenMode);
        LogUtil.logDebug("WebAPI", TAG, "setZenMode", " Mode :" + mode);

        try {
            if (!notificationModifyZenMode) {
                if (mode != -1) {
                    DndHelper.setInterruptionMode(context.getValue(), mode);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("WebAPI", TAG, "setZenMode", "Exception:" + e.toString());
        }

    }

    /**
     * Collects the twelve numbered label keys and twelve numbered URI keys into a HashSet, giving
     * at most 24 entries. Resource strings that happen to be equal collapse into one, and no order
     * is kept.
     */
    public Set<String> getShortcutKeys() {
        Set<String> quickSettings = new HashSet<>();
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_1));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_2));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_3));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_4));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_5));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_6));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_7));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_8));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_9));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_10));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_11));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_12));

        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_1));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_2));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_3));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_4));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_5));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_6));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_7));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_8));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_9));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_10));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_11));
        quickSettings.add(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_12));
        return quickSettings;
    }

    /**
     * Reads the "value" column of the first row of a query against one provider authority. It
     * returns "" when no client can be acquired, when the cursor is null or empty, or when
     * RemoteException is caught. An unstable client means that if the provider's process dies,
     * this process is not killed with it.
     */
    public String queryContentProvider(final String authority, final Uri uri, final Bundle bundle) {
        ContentProviderClient providerClient = null;
        String value = "";
        Cursor cursor = null;
        try {
            providerClient = context.getValue().getContentResolver().acquireUnstableContentProviderClient(authority);
            if(providerClient != null) {
                // Uses the query overload that takes a Bundle, which is how the defaultValue entry
                // built by the callers reaches the provider.
                cursor = providerClient.query(uri, null, bundle, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        try {
                            // getColumnIndexOrThrow throws IllegalArgumentException when the
                            // column is absent. The inner finally still closes the cursor, the
                            // outer finally closes the client, and the exception then reaches the
                            // caller.
                            value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                        } finally {
                            cursor.close();
                        }
                    } else {
                        cursor.close();
                    }
                } else {
                    LogUtil.logDebug("WebAPI", TAG, "getValueFromContentProvider", "Not found! ");
                }
            } else {
                LogUtil.logTodo("WebAPI", TAG + " providerClient is null ");
            }
        }
        catch (RemoteException remoteException)
        {
            LogUtil.logTodo("WebAPI", "RemoteException: " + remoteException.getMessage());
        }
        finally {
            if (providerClient != null) {
                providerClient.close();
            }
        }
        return value;
    }

    /**
     * Round-trips each of indexes 1 to 12 through buildWebShortcutJson and parseWebShortcut,
     * keeping only pairs where both parts are non-empty. For example, a label "Mail" with no URI
     * gives either a missing field or an empty subtitle, and is dropped in both cases.
     */
    public ArrayList<TitledImage> getWebShortcutList() {
        LogUtil.logDebug("WebAPI", TAG, "getWebShortcutList", "");
        ArrayList<TitledImage> data = new ArrayList<>();
        for(int i = 1; i < 13; i++) {
            TitledImage appShortcut = parseWebShortcut(buildWebShortcutJson(i));
            String label = appShortcut.getTitle();
            String url = appShortcut.getSubtitle();
            if(label.length() != 0 && url.length() != 0) {
                data.add(appShortcut);
            }
        }
        return data;
    }

    /**
     * The index fills the numbered format resource; the list methods use 1 to 12.
     */
    public String getWebShortcutLabel(int i) {
        return preferences.getValue().getString(resources.getValue().getString(com.cisco.webapi.R.string.web_app_shortcut_, i));
    }

    public String getWebShortcutUri(int i) {
        return preferences.getValue().getString(resources.getValue().getString(com.cisco.webapi.R.string.web_app_uri_, i));
    }

    /**
     * Applies the same 1 to 12 range and both-non-empty rule as getWebShortcutList, but reads the
     * preferences directly. TextUtils.isEmpty treats null and "" alike.
     */
    public ArrayList<TitledImage> getWebShortcuts() {
        LogUtil.logDebug("WebAPI", TAG, "getWebShortcuts", "");
        ArrayList<TitledImage> data = new ArrayList<>();
        for(int i = 1; i < 13; i++) {
            String label, uri;
            Resources res = resources.getValue();
            SettingsProvider pref = preferences.getValue();
            String labelKey = res.getString(com.cisco.webapi.R.string.web_app_shortcut_, i);
            label = pref.getString(labelKey);

            String uriKey = res.getString(com.cisco.webapi.R.string.web_app_uri_, i);
            uri = pref.getString(uriKey);

            if(!TextUtils.isEmpty(label) && !TextUtils.isEmpty(uri)) {
                LogUtil.logDebug("WebAPI", TAG, "getWebShortcuts", "labelValue - " + label + ", uriValue - " + uri);
                TitledImage appShortcut = new TitledImage(label, uri);
                data.add(appShortcut);
            }
        }
        return data;
    }

    /**
     * Formats the wlan0 hardware address as upper-case hex pairs joined by colons. For a byte of
     * 0x0A, %02X gives "0A", and a negative byte is shown unsigned, so (byte) -1 gives "FF". The
     * trailing colon is then removed, so {0x0A, -1} becomes "0A:FF". A zero-length address returns
     * "". If no wlan0 with an address is found, or anything throws, it falls back to the system
     * property, with all zeros when that property is empty.
     */
    public String getWlanMacOrDefault() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (interfaces != null) {
                for (NetworkInterface intf : interfaces) {
                    if (!intf.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    byte[] mac = intf.getHardwareAddress();
                    if (mac != null) {
                        StringBuilder buf = new StringBuilder();
                        for (byte aMac : mac) {
                            buf.append(String.format("%02X:", aMac));
                        }
                        if (buf.length() > 0) {
                            buf.deleteCharAt(buf.length() - 1);
                        }
                        return buf.toString();
                    }
                }
            }
        } catch (Exception ex) {
            // fall back to the system property below
        }
        return getDeviceMac(false, true);
    }

    /**
     * Returns whatever DndHelper reports for the current interruption mode, unchanged apart from
     * logging.
     */
    public int getZenMode() {
        int zenMode = DndHelper.getCurrentInterruptionMode(context.getValue());
        LogUtil.logDebug("WebAPI", TAG, "getZenMode", "ZEN Mode :" + zenMode);
        return zenMode;
    }

    /**
     * Delegates to queryBoolean against a fixed logging authority, so defaultValue applies
     * whenever that provider reader falls back to it.
     */
    public boolean isUploadInProgress(String key, boolean defaultValue) {
        boolean value = false;
        LogUtil.logDebug("WebAPI", TAG, "isUploadInProgress", "");
        value = queryBoolean("com.cisco.logging", key, defaultValue);
        LogUtil.logDebug("WebAPI", TAG, "isUploadInProgress", "value - " + value);
        return value;
    }

    public boolean isHttpUrl(String url) {
        String regex = "^(http|https|ftp)://.*$";
        return url.toLowerCase().matches(regex);
    }

    /**
     * Lists accounts whose register column is above zero, numbered by cursor order rather than by
     * any account id. Two rows with user names a and b give "Line1:a, Line2:b". No rows or a null
     * cursor gives "". try-with-resources closes the cursor, and it skips close when the cursor is
     * null.
     */
    public String getRegisteredLines() {
        StringBuilder builder = new StringBuilder();
        String lineSeparatorString = "";
        String displayString = "";

        String whereStr = "register > 0";

        String accountName;

        try (Cursor cursor = context.getValue().getContentResolver().query(ProviderUris.accountsUri, null, whereStr, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {

                int i = 1;
                while (!cursor.isAfterLast()) {
                    accountName = cursor.getString(cursor.getColumnIndex("acctUserName"));
                    // The separator is left empty only for the first row, so the text never starts
                    // with ", ".
                    if (i >= 2) {
                        lineSeparatorString = ", ";
                    }
                    displayString = lineSeparatorString + "Line" + i + ":" + accountName;
                    builder.append(displayString);
                    cursor.moveToNext();
                    i++;
                }
            }
        }
        return builder.toString();
    }

    /**
     * The reader is closed even when getBoolean throws.
     */
    public boolean queryBoolean(String authority, String name, boolean defaultValue) {
        // ExternalPreferences is opened for the given authority on each call. If its constructor
        // throws, providerReader is still null and the finally block has nothing to close.
        LogUtil.logDebug("WebAPI", TAG, "getValueFromContentProvider", "");
        ExternalPreferences providerReader = null;
        try {
            LogUtil.logDebug("WebAPI", TAG, "getValueFromContentProvider", "Query key - " + name);
            providerReader = new ExternalPreferences(context.getValue(), authority);
            return providerReader.getBoolean(name, defaultValue);
        } finally {
            if(providerReader != null) {
                providerReader.close();
            }
        }
    }

    /**
     * Reads the MAC from a system property. When the property is empty, isFromSys turns it into
     * all zeros; otherwise it stays "". The result is upper-cased, and isWithoutColon turns
     * "aa:bb:cc:dd:ee:ff" into "AABBCCDDEEFF".
     */
    public String getDeviceMac(boolean isWithoutColon, boolean isFromSys) {

        String wifiMac = SystemProperties.get("ro.vendor.slnk.wifimac");
        if (wifiMac.isEmpty()) {
            if (isFromSys) {
                wifiMac = "00:00:00:00:00:00";
            }
        }
        wifiMac = wifiMac.toUpperCase();
        if(isWithoutColon) {
            wifiMac = wifiMac.replace(":", "");
        }
        LogUtil.logDebug("WebAPI", TAG, "getDeviceMac", "MAC from System Property :" + wifiMac);
        return wifiMac;
    }
    /**
     * Writes null to the label and URI and false to every event flag at one index. It builds keys
     * from the prefixes as last loaded, so it must run after loadEventLabels has filled them, for
     * example through getNotificationUrlList.
     */
    public void clearNotificationUrlAt(int index) {
        preferences.getValue().putString(labelEventPrefix + index, null);
        preferences.getValue().putString(uriEventPrefix + index, null);
        preferences.getValue().putBoolean(noneEventPrefix + index, false);
        preferences.getValue().putBoolean(allEventPrefix + index, false);
        preferences.getValue().putBoolean(stateChangeEventPrefix + index, false);
        preferences.getValue().putBoolean(incomingEventPrefix + index, false);
        preferences.getValue().putBoolean(registrationEventPrefix + index, false);
        preferences.getValue().putBoolean(unregistrationEventPrefix + index, false);
        preferences.getValue().putBoolean(outgoingEventPrefix + index, false);
        preferences.getValue().putBoolean(userLoginEventPrefix + index, false);
        preferences.getValue().putBoolean(safeAlarmEventPrefix + index, false);
    }

    /**
     * Copies the hiddenKeys string array into a set. Duplicate entries collapse, and an empty
     * array gives an empty set.
     */
    public Set<String> getHiddenKeys() {
        Set<String> keySet = new HashSet<>();
        String[] keyArray = resources.getValue().getStringArray(R.array.hiddenKeys);
        if (keyArray != null && keyArray.length > 0) {
            Collections.addAll(keySet, keyArray);
        }
        return keySet;
    }

    /**
     * Scans interfaces and their addresses in the order the OS returns them, taking the first
     * non-loopback address on an interface whose display name contains type. It returns "" when
     * nothing matches or an exception is logged. With useIPv4 false, an IPv6 address gets its zone
     * removed after upper-casing, so "fe80::1%wlan0" becomes "FE80::1".
     */
    public String getIpAddress(String type, boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (interfaces != null) {
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            if ((intf.getDisplayName() != null) && intf.getDisplayName().contains(type)) {
                                String sAddr = addr.getHostAddress().toUpperCase();
                                boolean isIPv4 = addr instanceof Inet4Address;
                                if (useIPv4) {
                                    if (isIPv4)
                                        return sAddr;
                                } else {
                                    if (!isIPv4) {
                                        int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                        return delim < 0 ? sAddr : sAddr.substring(0, delim);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logError("WebAPI", TAG, "getIPAddress", type + ": " + "Exception in getting IP: " + e.toString());
        }
        return "";
    }

    /**
     * Writes the preference before notifying. If putInt throws, the notifier is never called.
     * setString below keeps the same order.
     */
    public void setInt(String name, int value) {
        preferences.getValue().putInt(name, value);
        settingsNotifier.getValue().writeInt(name, value);
    }

    public void setString(String name, String value) {
        preferences.getValue().putString(name, value);
        settingsNotifier.getValue().writeString(name, value);
    }

    public String getWifiIpAddress() {
        String ipAddress = "";
        WifiManager wifiManager = (WifiManager)context.getValue().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                int ipIntAddress = dhcpInfo.ipAddress;
                ipAddress = intToIpAddress(ipIntAddress);
            }
        }
        return ipAddress;
    }

    /**
     * Follows the same wlan0 scan as getWlanMacOrDefault, but its fallback passes isFromSys false,
     * so an empty system property yields "" instead of all zeros.
     */
    public String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (interfaces != null) {
                for (NetworkInterface intf : interfaces) {
                    if (!intf.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    byte[] mac = intf.getHardwareAddress();
                    if (mac != null) {
                        StringBuilder buf = new StringBuilder();
                        for (byte aMac : mac) {
                            buf.append(String.format("%02X:", aMac));
                        }
                        if (buf.length() > 0) {
                            buf.deleteCharAt(buf.length() - 1);
                        }
                        return buf.toString();
                    }
                }
            }
        } catch (Exception ex) {
            // fall back to the system property below
        }
        return getDeviceMac(false, false);
    }

    /**
     * Reads entries from index 1 upward and stops at the first index where the label and the URI
     * are both empty. With indexes 1 and 2 set, 3 empty and 5 set, the list holds two entries and
     * index 5 is never read. An entry with only one of the two set is still kept.
     */
    public ArrayList<PushEventState> getNotificationUrlList() {
        ArrayList<PushEventState> data = new ArrayList<>();
        loadEventLabels();
        String label, uri;
        int i=1;
        for (; ;) {
            label = preferences.getValue().getString(labelEventPrefix + i);
            uri = preferences.getValue().getString(uriEventPrefix + i);
            LogUtil.logDebug("WebAPI", TAG, "getNotificationUrlList", "getNotificationUrlList Label:" + label + " URI:" + uri + " Index :" + i);
            if (TextUtils.isEmpty(label) && TextUtils.isEmpty(uri)) {
                break;
            } else {
                PushEventState m = new PushEventState();
                m.setIdentity(label);
                m.setUrl(uri);
                // The "all" flag maps to forwarded and the "none" flag maps to paused;
                // setNotificationUrlList writes the same mapping in reverse.
                m.setForwarded(preferences.getValue().getBoolean(allEventPrefix + i));
                m.setPaused(preferences.getValue().getBoolean(noneEventPrefix + i));
                m.setStateChange(preferences.getValue().getBoolean(stateChangeEventPrefix + i));
                m.setIncoming(preferences.getValue().getBoolean(incomingEventPrefix + i));
                m.setRegistration(preferences.getValue().getBoolean(registrationEventPrefix + i));
                m.setUnregistration(preferences.getValue().getBoolean(unregistrationEventPrefix + i));
                m.setOutgoing(preferences.getValue().getBoolean(outgoingEventPrefix + i));
                m.setLoginOut(preferences.getValue().getBoolean(userLoginEventPrefix + i));
                m.setSafeAlarm(preferences.getValue().getBoolean(safeAlarmEventPrefix + i));
                data.add(m);
                i++;
            }
        }

        return data;
    }

    /**
     * Returns without writing anything when the provider is not writable. List position i is
     * stored at key index i + 1, so the first element goes to index 1, which is where
     * getNotificationUrlList starts. A null list writes nothing. Indexes beyond data.size() keep
     * whatever values they held before.
     */
    public void setNotificationUrlList(ArrayList<PushEventState> data) {
        if(!isEditable())  {
            LogUtil.logInfo("WebAPI", TAG, "setNotificationUrlList", "SAM is Controlling the values");
            return;
        }
        JSONArray jsonArray = new JSONArray();
        if(data != null) {
            loadEventLabels();
            for (int i = 0; i < data.size(); i++) {
                PushEventState m = data.get(i);
                String label = m.getIdentity();
                String uri = m.getUrl();
                boolean isPaused = m.getPaused();
                boolean isForwarded = m.getForwarded();
                boolean isStateChange = m.getStateChange();
                boolean isIncoming = m.getIncoming();
                boolean isRegistration = m.getRegistration();
                boolean isUnregistration = m.getUnregistration();
                boolean isOutgoing = m.getOutgoing();
                boolean isLoginOut = m.getLoginOut();
                boolean isSAFEAlarm = m.getSafeAlarm();
                LogUtil.logDebug("WebAPI", TAG, "setNotificationUrlList", "setNotificationUrlList Label:" + label + " URI:" + uri + " Index :" + (i+1));
                preferences.getValue().putString(labelEventPrefix + (i + 1), label);
                preferences.getValue().putString(uriEventPrefix + (i + 1), uri);
                preferences.getValue().putBoolean(noneEventPrefix + (i + 1), isPaused);
                preferences.getValue().putBoolean(allEventPrefix + (i + 1), isForwarded);
                preferences.getValue().putBoolean(stateChangeEventPrefix + (i + 1), isStateChange);
                preferences.getValue().putBoolean(incomingEventPrefix + (i + 1), isIncoming);
                preferences.getValue().putBoolean(registrationEventPrefix + (i + 1), isRegistration);
                preferences.getValue().putBoolean(unregistrationEventPrefix + (i + 1), isUnregistration);
                preferences.getValue().putBoolean(outgoingEventPrefix + (i + 1), isOutgoing);
                preferences.getValue().putBoolean(userLoginEventPrefix + (i + 1), isLoginOut);
                preferences.getValue().putBoolean(safeAlarmEventPrefix + (i + 1), isSAFEAlarm);
            }
        }
        String jsonString = jsonArray.toString();
        LogUtil.logDebug("WebAPI", TAG, "setNotificationUrlList", jsonString);
    }

    public static String intToIpAddress(int ipaddress) {
        int octet1, octet2, octet3, octet4;
        octet1=ipaddress & 0xff;
        octet2=(ipaddress >> 8) & 0xff;
        octet3=(ipaddress >> 16) & 0xff;
        octet4=(ipaddress >> 24) & 0xff;
        return  octet1 + "." + octet2 + "." + octet3 + "." + octet4;
    }

    /**
     * Static so it can serve as a lazy initializer. It asks the WebAPI singleton for its
     * application context when the context lazy is first read.
     */
    private static Context getWebApiContext() {
        return WebAPI.getInstance().getApplicationContext();
    }

    private Resources createResources() {
        return context.getValue().getResources();
    }

    /**
     * Returns the provider's shared instance for this context, so these preferences are the same
     * store other users of SettingsProvider.getInstance see.
     */
    private SettingsProvider createPreferences() {
        return SettingsProvider.getInstance(context.getValue());

    }

    /**
     * Created once per WebApiSettings. Through the singleton, that means setInt and setString
     * share one notifier.
     */
    private SettingsNotifier createSettingsNotifier() {
        return new SettingsNotifier(context.getValue());
    }

    /**
     * This key is a fixed literal and does not come from resources, unlike most keys in this
     * class.
     */
    public String getConfigMgmtServerUrlKey() {
        return "SlnkSettings.Welviro.CONFIG_MGNT_SERVER_URL";
    }

    public void setUntrustedCertificates(String value) {
        preferences.getValue().putString(resources.getValue().getString(R.string.untrusted_certificates), value);
    }

    public String getPushMessagePriority() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.push_message_priority));
    }

    public void setUploadingProblemReport(boolean value) {
        preferences.getValue().putBoolean(resources.getValue().getString(R.string.uploading_problem_report), value);
    }

    public String getWebApiPushPassword() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.web_api_push_password));
    }

    public void setWebApiRunning(boolean value) {
        preferences.getValue().putBoolean(resources.getValue().getString(R.string.web_api_running), value);
    }

    public String getPushServerRootUrl() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.push_server_root_url));
    }

    public void setWebPassword(String value) {
        preferences.getValue().putString(resources.getValue().getString(R.string.webPassword), value);
    }

    public String getWebApiPushUsername() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.web_api_push_username));
    }

    /**
     * Writes only to the preferences; setString also sends the value to the SettingsNotifier.
     */
    public void putString(String key, String value) {
        preferences.getValue().putString(key, value);
    }

    public String getRsaPublicKeyWebPassword() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.rsa_public_key_web_password));
    }

    /**
     * Passes through the raw provider string: "" when nothing was found and null when the query
     * threw.
     */
    public String getSafeEmergencyDialEnabled() {
        return readSafeEmergencyDialEnabled();
    }

    public String getUntrustedCertificates() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.untrusted_certificates));
    }

    public Boolean isUploadingProblemReport() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.uploading_problem_report));
    }

    public String getWebPassword() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.webPassword));
    }

    /**
     * Takes the key as given, with no resource lookup, so callers must pass the stored key name
     * itself.
     */
    public String getStringValue(String key) {
        return preferences.getValue().getString(key);
    }

    public Integer getWebapiVolume() {
        return preferences.getValue().getInt(resources.getValue().getString(R.string.webapi_volume));
    }

    public boolean isRsaPublicKeyResetDone() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.rsa_public_key_for_web_password_reset_done));
    }

    /**
     * This is the gate setNotificationUrlList checks before any write.
     */
    public boolean isEditable() {
        return preferences.getValue().isWritable();
    }

    public boolean isPushRingtoneEnabled() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.push_notification_ringtone_enable));
    }

    /**
     * True only when the phone provider returned exactly "1", as decided in readSipEnabled.
     */
    public boolean isSipEnabled() {
        return readSipEnabled();
    }

    /**
     * Returns DndHelper.shouldDisturbUser for the application context unchanged.
     */
    public boolean isDoNotDisturbAccessGranted() {
        return DndHelper.shouldDisturbUser(context.getValue());
    }

    public boolean isWebAccessEnabled() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.web_api_webaccess_enable));
    }

    public boolean isForcedAuthenticateWebAccess() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.forced_authenticate_web_access));
    }

    public boolean isWebApiEnabled() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.web_api_enable_disable));
    }

    public boolean isWebApiRunning() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.web_api_running));
    }

    public String getAuthServerUrl() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.auth_server_url));
    }

    public boolean hasWebPassword() {
        return preferences.getValue().getBoolean(resources.getValue().getString(R.string.has_web_password));
    }

    /**
     * Uses the same literal key as setServiceChannel; the no-sound channel below has its own
     * literal key pair.
     */
    public String getServiceChannel() {
        return preferences.getValue().getString("slnk_webapi_service_channel");
    }

    public String getWebApiFormatType() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.web_api_format_type));
    }

    public void setRsaPublicKeyResetDone() {
        preferences.getValue().putBoolean(resources.getValue().getString(R.string.rsa_public_key_for_web_password_reset_done), true);
    }

    public int getInt(String name) {
        return preferences.getValue().getInt(name);
    }

    /**
     * Preferences only, with no notifier call, unlike setInt and setString.
     */
    public void setBoolean(String name, boolean value) {
        preferences.getValue().putBoolean(name, value);
    }

    public void setServiceChannel(String value) {
        preferences.getValue().putString("slnk_webapi_service_channel", value);
    }


    public void setForcedAuthenticateWebAccess(boolean value) {
        preferences.getValue().putBoolean(resources.getValue().getString(R.string.forced_authenticate_web_access), value);
    }

    public String getNoSoundServiceChannel() {
        return preferences.getValue().getString("slnk_webapi_no_sound_service_channel");
    }

    /**
     * Goes through setInt, so the media volume is also sent to the SettingsNotifier.
     */
    public void setMediaVolume(int value) {
        setInt(resources.getValue().getString(R.string.webapi_media_volume), value);
    }

    public void setNoSoundServiceChannel(String value) {
        preferences.getValue().putString("slnk_webapi_no_sound_service_channel", value);
    }

    public String getWebApiPollingPassword() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.web_api_polling_password));
    }

    /**
     * Goes through setString, so the push tone is also sent to the SettingsNotifier.
     */
    public void setPushTone(String value) {
        setString(resources.getValue().getString(R.string.webapi_push_tone), value);
    }

    public String getWebApiPollingUsername() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.web_api_polling_username));
    }

    public void setRsaPublicKeyWebPassword(String value) {
        preferences.getValue().putString(resources.getValue().getString(R.string.rsa_public_key_web_password), value);
    }

    public String getPollingRespondMethod() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.polling_respond_method));
    }

    public void setSettingsCallback() {
            LogUtil.logInfo("WebAPI", TAG, "setSettingsModifier", "callback interface set for mXMLServices");
    }

    public String getPollingUrlToRespond() {
        return preferences.getValue().getString(resources.getValue().getString(R.string.polling_url_to_respond));
    }

    /**
     * Writes a string under the webapi_volume resource key, the same key getWebapiVolume reads.
     */
    public void setWebapiVolume(String value) {
        preferences.getValue().putString(resources.getValue().getString(R.string.webapi_volume), value);
    }


    public interface Callback {
    }
}
