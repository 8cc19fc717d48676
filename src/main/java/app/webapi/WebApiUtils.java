/*
 * Gathers helpers that the web API code uses to build HTTP responses and to read device and phone
 * state. The response writers wrap an asset or stream in an EntityTemplate whose callback copies
 * the bytes when the entity is sent, and the private copy and write methods do the transfer. The
 * query helpers read feature rows through an unstable client on the phone's content provider. They
 * fall back to false or an empty string when there is no client, no row or a failed query. Other
 * helpers read system properties and the Wi-Fi, connectivity and device policy services, and
 * format addresses and netmasks.
 */
package app.webapi;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import app.push.WebExStatusBuilder;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityTemplate;

import system.SystemProperties;

import app.preferences.ExternalPreferences;

import app.telephony.DndHelper;
import app.telephony.LogUtil;
import app.telephony.ProviderUris;

import webapi.WebApiSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WebApiUtils {
    /**
     * Resolves to this class's simple name and is passed as the tag in every log call.
     */
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    public static final ContentType CSS_MEDIA_TYPE = ContentType.create("text/css", StandardCharsets.US_ASCII);
    public static final ContentType ZIP_MEDIA_TYPE = ContentType.create("application/zip", StandardCharsets.US_ASCII);
    /**
     * Volatile, so a thread that sees a non-null value in getInstance() also sees a fully built
     * object.
     */
    private static volatile WebApiUtils instance = null;

    /**
     * Returns the instance of the WebApiUtils.
     */
    public static WebApiUtils getInstance() {
        // Double-checked locking: the unlocked check skips the lock once the instance exists. The
        // second check inside the lock stops two threads that both saw null from creating two
        // instances.
        if (instance == null) {
            synchronized (WebApiUtils.class) {
                if (instance == null) {
                    instance = new WebApiUtils();
                }
            }
        }
        return instance;
    }

    public static void notifyPhoneToReload() {
        LogUtil.logInfo("WebAPI", tag, "informAcmePhoneToReloadConfigurations", "Informed AcmePhone to re-trigger configuration");

        Intent intent = new Intent("com.cisco.intent.action.UCM_CLIENT");
        intent.setPackage("com.cisco.phone");
        intent.putExtra("actionValue", 20);

        // Sent for the current user, and only to receivers in the named package that hold the
        // given permission.
        WebAPI.getInstance().getApplicationContext().sendBroadcastAsUser(intent, android.os.Process.myUserHandle(), "com.cisco.ucmclient.permission.SHARE_FILES" );
    }

    public boolean isHlogEnabled(){
        boolean isHlogEnabled = false;
        String[] projection = {"isEnabled"};
        String[] args = {"HLOG"};
        ContentProviderClient provider = WebAPI.getInstance().getApplicationContext().getContentResolver().
                acquireUnstableContentProviderClient("com.cisco.phone.provider");
        // A null client means the provider could not be reached; the method then returns false
        // without querying.
        if (provider != null) {
            try (Cursor result = provider.query(ProviderUris.telephonyFeaturesUri, projection,
                    "FeatureName=?", args, null)) {
                // Only the first row is read; a missing cursor or an empty result leaves the
                // default false, and any value other than 1 also gives false.
                if (result != null && result.moveToFirst()) {
                    int columnIndex = result.getColumnIndex("isEnabled");
                    isHlogEnabled = result.getInt(columnIndex) == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after try-with-resources has closed the cursor, and is reached even when the
            // query throws, since the catch swallows the exception.
            provider.close();
        }
        return isHlogEnabled;
    }

    public boolean isPrivacyEnabled(){
        boolean isPrivacyEnabled = false;
        String[] projection = {"isEnabled"};
        String[] args = {"Privacy"};
        ContentProviderClient provider = WebAPI.getInstance().getApplicationContext().getContentResolver().
                acquireUnstableContentProviderClient("com.cisco.phone.provider");
        if (provider != null) {
            try (Cursor result = provider.query(ProviderUris.telephonyFeaturesUri, projection,
                    "FeatureName=?", args, null)) {
                // Same lookup as isHlogEnabled() with the feature name Privacy; the result is true
                // only for an isEnabled value of 1.
                if (result != null && result.moveToFirst()) {
                    int columnIndex = result.getColumnIndex("isEnabled");
                    isPrivacyEnabled = result.getInt(columnIndex) == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            provider.close();
        }
        return isPrivacyEnabled;
    }

    public void writeDownloadResponse(ClassicHttpResponse response, InputStream in, String filename){
        LogUtil.logDebug("WebAPI", tag, "writeResponseDownload", "File name " + filename);
        // The attachment disposition tells the client to save the body as a file with the given
        // name.
        response.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");
        response.setHeader("Content-Type", "application/zip");

        String encoding = "UTF-8";
        try {
            int size = in.available();
            LogUtil.logDebug("WebAPI", tag, "writeResponseDownload", "size available:  " + size);
            // The declared length is whatever available() reports when the entity is set.
            // writeRawBody runs later, when the response is written, and copies until the input
            // ends before closing both in and the output stream.
            response.setEntity(new EntityTemplate(in.available(), ZIP_MEDIA_TYPE, encoding, out -> writeRawBody(in, out)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeAssetResponse(ClassicHttpResponse response, String resPath, ContentType mimeType) {
        try {
            InputStream in = WebAPI.getInstance().getAssets().open(resPath);
            String encoding = "UTF-8";
            int size = in.available();
            // The callback owns the stream: try (in) closes it after copyStream finishes, and the
            // declared length is the available() count read here. If opening the asset throws, the
            // stack trace is printed and no entity is set.
            response.setEntity(new EntityTemplate(size, mimeType, encoding, out -> { try (in) { copyStream(size, in, out); } }));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void writeAssetWithText(ClassicHttpResponse response, String resPath, String text, ContentType mimeType) {
        try {
            InputStream in = WebAPI.getInstance().getAssets().open(resPath);
            String encoding = "UTF-8";
            // The declared length adds the text's byte count in the platform charset to the
            // asset's available bytes; a 5-byte text before a 100-byte asset gives 105.
            int size = in.available() + text.getBytes().length;
            // copyStringAndStream writes the text first and then the asset, so the text comes
            // before the asset content.
            response.setEntity(new EntityTemplate(size, mimeType, encoding, out -> { try (in) { copyStringAndStream(size, text, in, out); } }));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void addCallForwardingInfo(int forwardIndex, HashMap<String,String> pairs){
        LogUtil.logDebug("WebAPI", tag,"addCallForwardingInfo", "");
        String[] projection = { "isEnabled", "phoneNumber" };
        // The account index is bound as a string for AcctTableIndex, paired with FwdAllCalls as
        // the FeatureName.
        String[] args = { "" + forwardIndex, "FwdAllCalls" };
        ContentProviderClient provider = WebAPI.getInstance().getApplicationContext().getContentResolver().
                acquireUnstableContentProviderClient("com.cisco.phone.provider");
        if (provider != null) {
            try (Cursor result = provider.query(ProviderUris.telephonyFeaturesUri, projection,
                    "AcctTableIndex = ? AND FeatureName = ?", args, null)) {
                // Both keys are added only when a row exists; otherwise pairs is left unchanged.
                // For index 1 with isEnabled 1, call_forward_1 becomes Enabled and
                // call_forwarded_addrs_1 holds the stored number.
                if (result != null && result.moveToFirst()) {
                    LogUtil.logDebug("WebAPI", tag,"addCallForwardingInfo", "Call forwarding details exists for index - "+forwardIndex);
                    int columnIndex = result.getColumnIndex("isEnabled");
                    Boolean isForward =  result.getInt(columnIndex) == 1;
                    String forwardNumber = result.getString(result.getColumnIndex("phoneNumber"));
                    pairs.put("call_forward_" + forwardIndex, isForward ? "Enabled" : "Disabled");
                    pairs.put("call_forwarded_addrs_" + forwardIndex, forwardNumber);
                }
            } catch (Exception e) {
                LogUtil.logDebug("WebAPI", tag,"getCallForwardEnabled", "Exception   :" + e.toString());
                e.printStackTrace();
            }
            provider.close();
        }

    }

    public String getActiveAdminPackages(Context context) {
        StringBuilder adminPackages = new StringBuilder();
        DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Returns an empty string when the admin list is null or empty.
        if (mDevicePolicyManager.getActiveAdmins() != null && !mDevicePolicyManager.getActiveAdmins().isEmpty()) {
            for (ComponentName obj : mDevicePolicyManager.getActiveAdmins()) {
                adminPackages.append(obj.getPackageName()).append(", ");
            }
            // Each name is followed by a comma and a space, so cutting from the last comma to the
            // end removes the trailing separator: "a, b, " becomes "a, b".
            adminPackages.replace(
                    adminPackages.lastIndexOf(","),
                    adminPackages.length(),
                    ""
            );
        }
        return adminPackages.toString();
    }

    public String getBssId() {
        String bssId = "";
        try {
            WifiManager wifiMgr = (WifiManager)
                    WebAPI.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // The result stays empty when the Wi-Fi service throws or returns no connection info;
            // otherwise it is whatever getBSSID() reports.
            if (wifiInfo != null) {
                bssId = wifiInfo.getBSSID();
            }
        } catch (Exception e) {
            LogUtil.logInfo("WebAPI", tag, "getBssID", "Exception in getting BssID " + e.toString());
        }
        return bssId;
    }

    public String getForwardedNumber() {
        String[] projection = { "phoneNumber" };
        String[] args = { "FwdAllCalls" };
        ContentProviderClient provider = WebAPI.getInstance().getApplicationContext().getContentResolver().
                acquireUnstableContentProviderClient("com.cisco.phone.provider");
        String forwardNumber = "";
        if (provider != null) {
            try (Cursor result = provider.query(ProviderUris.telephonyFeaturesUri, projection,
                    "FeatureName=?", args, null)) {
                // The number comes from the first FwdAllCalls row; with no client, no row or a
                // failed query the result is the empty string.
                if (result != null && result.moveToFirst()) {
                    forwardNumber = result.getString(result.getColumnIndex("phoneNumber"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            provider.close();
        }
        return forwardNumber;
    }

    public boolean isCallForwardEnabled() {
        String[] projection = { "isEnabled" };
        String[] args = { "FwdAllCalls" };
        ContentProviderClient provider = WebAPI.getInstance().getApplicationContext().getContentResolver().
                acquireUnstableContentProviderClient("com.cisco.phone.provider");
        boolean isForward = false;
        if (provider != null) {
            // The selection has no account filter, so with several accounts the result follows
            // whichever FwdAllCalls row the provider returns first.
            try (Cursor result = provider.query(ProviderUris.telephonyFeaturesUri, projection,
                    "FeatureName=?", args, null)) {
                if (result != null && result.moveToFirst()) {
                    int columnIndex = result.getColumnIndex("isEnabled");
                    isForward = result.getInt(columnIndex) == 1;
                }
            } catch (Exception e) {
                LogUtil.logDebug("WebAPI", tag,"getCallForwardEnabled", "Exception   :" + e.toString());
                e.printStackTrace();
            }
            provider.close();
        }
        return isForward;
    }

    public String getSipUsername() {
        LogUtil.logDebug("WebAPI", tag, "getAcmeDeviceOwnerUserId", "called");
        ExternalPreferences preference = new ExternalPreferences(WebAPI.getInstance().getApplicationContext(),
                "com.cisco.phone");
        // Returns null when the key is absent, since null is the default passed; the preference
        // handle is closed before returning.
        String username = preference.getString("sip1_username", null);
        preference.close();
        return username;
    }

    public String getDeviceInfo(Context mContext) {
        String result = "";
        // The branches differ only in the third format argument: an empty label when
        // WebAPIUtils.shouldHideMac() holds, and the MAC prefix resource otherwise.
        if(WebAPIUtils.shouldHideMac()) {
            result = mContext.getResources().getString(
                    R.string.webserver_device_info,
                    mContext.getResources().getString(R.string.title_prefix_device),
                    WebApiUtils.getInstance().getDeviceModel(),
                    "",
                    WebApiUtils.getInstance().getDeviceMac());
        } else {
            result = mContext.getResources().getString(
                    R.string.webserver_device_info,
                    mContext.getResources().getString(R.string.title_prefix_device),
                    WebApiUtils.getInstance().getDeviceModel(),
                    mContext.getResources().getString(R.string.mac_prefix_device),
                    WebApiUtils.getInstance().getDeviceMac());
        }
        return result;
    }

    public String getDeviceMac(){
        // Uppercases the property and drops the colons, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
        String deviceMac = SystemProperties.get("ro.vendor.slnk.wifimac").toUpperCase();
        deviceMac = deviceMac.replace(":", "");
        LogUtil.logDebug("WebAPI", tag,"getDeviceMac", "MAC   :" + deviceMac);
        return deviceMac;
    }

    /**
     * Returns the device model.
     */
    public String getDeviceModel(){
        String productId = SystemProperties.get("ro.vendor.pid");
        // The product id property wins when it is set. Without it, a barcode property of true
        // selects CP-860S, and any other value selects CP-860.
        if (!TextUtils.isEmpty(productId)) {
            return  productId;
        } else if ("true".equals(SystemProperties.get("ro.slnk.hw.barcode_present"))) {
            return "CP-860S";
        }
        return "CP-860";
    }

    public String getVendorId(){
        String vendorId = SystemProperties.get("ro.vendor.vid");
        // Falls back to V01 when the vendor id property is null or empty.
        if (!TextUtils.isEmpty(vendorId)) {
            return vendorId;
        }
        return "V01";
    }

    /**
     * Returns the NTP server address.
     */
    public String getNtpServerAddress(){
        LogUtil.logDebug("WebAPI", tag,"getNTPServerAddress", "called");
        // Reads the ntp_server_active key from the secure settings; the result is null when that
        // key has no value.
        return Settings.Secure.getString(WebAPI.getInstance().getContentResolver(),
                "ntp_server_active");
    }

    public String getNai(int acctTableIndex){
        String acctDispName = "";
        String acctDomain = "";
        ContentResolver cr = WebAPI.getInstance().getApplicationContext().getContentResolver();
        // All columns of the row whose _id equals acctTableIndex are fetched; only the first row
        // is read.
        Cursor cur = cr.query(ProviderUris.accountsUri  , null, "_id=" + acctTableIndex, null, null);
        if (null != cur) {
            if(cur.moveToFirst()) {
                acctDispName = cur.getString(cur.getColumnIndex("acctDispName"));
                acctDomain = cur.getString(cur.getColumnIndex("acctDomain"));
            }
            cur.close();
        } else {
            LogUtil.logError("WebAPI", tag, "getNai", "Could not get cursor in acctsUri");
        }
        return acctDispName + "@" + acctDomain;
    }

    public String prefixLengthToNetmask(int netPrefSub) {
        if (netPrefSub < 1) {
            return "0.0.0.0";
        }

        // Shifting -1 right arithmetically keeps every bit set, so the mask comes from the left
        // shift, which clears the low 32 - n bits: for 24, 0xFFFFFFFF << 8 is 0xFFFFFF00.
        int value = 0xFFFFFFFF >> (32 - netPrefSub);
        value = value << (32 - netPrefSub);

        final int length = 15;
        final int nofBytes = 4;

        StringBuilder sb = new StringBuilder(length);
        // The first three octets are taken from the top down with unsigned shifts of 24, 16 and 8,
        // each followed by a dot. The last octet needs no shift, so 0xFFFFFF00 prints as
        // 255.255.255.0.
        for (int i=0; i<nofBytes-1; i++) {
            sb.append((value>>>(24-i*8)) & 0xFF);
            sb.append('.');
        }
        sb.append(value & 0xFF);
        return sb.toString();
    }

    public Map<String, String> sortByKey(Map<String, String> map) {
        // Entries are sorted with the key order reversed, so keys come out descending: a, c, b
        // become c, b, a. LinkedHashMap keeps that order, and keepFirst applies only if two
        // entries share a key.
        Map<String, String> result = map.entrySet().stream()
                .sorted(Collections.reverseOrder(Map.Entry.comparingByKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (v1, v2) -> keepFirst(v1, v2), LinkedHashMap::new));
        return result;
    }

    /**
     * Retrieves the dot-decimal formatted netmask of the interface holding the Wi-Fi address
     */
    public String getSubnetMask(Context context, WifiInfo wifiInfo){
        String subnetMask = "0.0.0.0";

        if (wifiInfo == null) {
            return subnetMask;
        }

        int ipAddress = wifiInfo.getIpAddress();
        String ip = "";
        if(ipAddress !=0) {
            // getIpAddress() holds the first octet in the low byte. The compound >>>= shifts
            // ipAddress by 8 while building the second octet, so the later shifts of 8 and 16 act
            // on the shifted value and pick the original third and fourth bytes: 0x0100A8C0 gives
            // 192.168.0.1.
            ip = String.valueOf( ipAddress       & 0xFF) + "." +
                    String.valueOf((ipAddress >>>= 8) & 0xFF) + "." +
                    String.valueOf((ipAddress >>> 8)  & 0xFF) + "." +
                    String.valueOf((ipAddress >>> 16) & 0xFF);
        }

        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(context.CONNECTIVITY_SERVICE);
        if(null != conMgr){
            Network[] allNetworks = conMgr.getAllNetworks();
            // Every address on every network is checked, and a later match replaces an earlier
            // one, so the last network listing the Wi-Fi address decides the mask.
            for (Network network : allNetworks) {
                LinkProperties prop = conMgr.getLinkProperties(network);
                if(null != prop){
                    List<LinkAddress> linkAddresses = prop.getLinkAddresses();
                    for(LinkAddress linkAddress : linkAddresses) {
                        if (linkAddress.getAddress().getHostAddress().equals(ip)) {
                            subnetMask = prefixLengthToNetmask(linkAddress.getPrefixLength());
                        }
                    }
                }
            }
        }

        return subnetMask;
    }

    /**
     * Returns a preference value read through the given content provider.
     * @param authority the content provider authority
     * @param key the preference key
     * @param type the preference type: string, boolean, integer or long
     * @return the value, or null if it could not be read
     */
    public String getPreference(String authority, String key, String type){
        // Get the desired URI
        StringBuilder sb = new StringBuilder("content://");
        sb.append(authority).append("/").append(type).append("/").append("preferences/").append(key);
        Uri request = Uri.parse(sb.toString());

        //build the content provider query parameters
        Bundle params = new Bundle();
        //set default value
        switch(type) {
            // A type other than the four listed puts no default into params.
            case "string"  : params.putString("defaultValue", "");break;
            case "boolean" : params.putBoolean("defaultValue", false);break;
            case "integer" : params.putInt("defaultValue", 0);break;
            case "long"    : params.putLong("defaultValue", 0l);break;
        }

        String returnValue=null;
        try {
            // Any exception from the query is logged and turns into a null result.
            returnValue=WebApiSettings.getInstance().queryContentProvider(authority, request, params);
        }
        catch(Exception ex) {
            LogUtil.logError("WebAPI", tag,
                    "exception getting value for key " + key + " of type " + type, ex.toString());
        }
        return returnValue;
    }
    public String getStatusXml() {
        // A new builder is made on each call from the application context, so no status state is
        // kept between calls.
        WebExStatusBuilder builder = new WebExStatusBuilder(WebAPI.getInstance().getApplicationContext());
        return builder.buildStatusXml();
    }

    /**
     * Merge function for Collectors.toMap: when two entries share a key, the first value is kept.
     */
    private static String keepFirst(String s, String u) {
        return s;
    }

    /**
     * Writes the raw body data to the output stream. This method will close
     * the input and output streams both on success and on failure.
     */
    private void writeRawBody(InputStream in, OutputStream out) throws IOException {
        // -1 tells writeBody to copy until the input ends instead of counting bytes.
        writeBody(out, -1, in);
    }

    /**
     * Writes the input <var>in</var> stream to the output <var>out</var> stream
     * up to <var>length</var> bytes. This method will close the input and output streams
     * both on success and on failure.
     *
     * @param out The output stream.
     * @param length The number of bytes to write, or -1 to copy until the end of the input.
     * @param in The input stream.
     * @throws IOException On any I/O error writing the data.
     */
    private void writeBody(OutputStream out, long length, InputStream in) throws IOException {
        LogUtil.logDebug("WebAPI", tag, "sendBody", "");
        int read;
        // Each read asks for at most 16384 bytes, or fewer when a byte limit has less than that
        // left.
        final long maxChunkSize = 16384;
        long count = length;
        // -1 implies read as much as possible.
        boolean readAll = length == -1;
        // The finally closes both streams even when a read or write throws, and the exception
        // still propagates to the caller.
        try {
            byte []buf = new byte[(int) maxChunkSize];

            // With a limit, the loop ends when count reaches 0; in both modes a read of 0 or -1
            // ends it early. A limit of 40000 reads 16384, 16384 and then 7232 bytes.
            while (count > 0 || readAll) {
                read = in.read(buf, 0, (int)(readAll ? maxChunkSize : Math.min(count, maxChunkSize)));
                if(read <= 0){
                    break;
                }
                out.write(buf, 0, read);
                if (!readAll) {
                    count -= read;
                }
            }
        } finally {
            // Close the streams.
            WebAPIUtils.closeQuietly(in);
            WebAPIUtils.closeQuietly(out);
        }
    }

    public static String intToIpString(int ip){
        // The low byte is the first octet, and masking each byte with 0xFF keeps the sign
        // extension from >> out of the output: 0x0100A8C0 gives 192.168.0.1.
        return ((ip  & 0xFF) + "." +
                (ip >> 8  & 0xFF) + "." +
                (ip >> 16 & 0xFF) + "." +
                (ip >> 24 & 0xFF));
    }
    private static void copyStream(int size, InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[size];
        int len;
        // Copies in reads of up to size bytes until read returns 0 or -1.
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    private static void copyStringAndStream(int size, String txt, InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[size];
        int len;

        //write the text
        len = txt.getBytes().length;
        out.write(txt.getBytes(), 0, len);
        // This loop stops only at the end of input, when read returns -1.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public String getSepName() {
        String result = "SEP";

        String mac = WebApiSettings.getInstance().getWlanMacOrDefault();
        // The SEP prefix is joined to the normalized WLAN MAC, or to the default that
        // WebApiSettings returns in its place.
        result = result + WebAPIUtils.normalizeMac(mac);

        return result;
    }

    public boolean isDndEnabled() {
        boolean dndEnabled= false;
        int mode = DndHelper.getCurrentInterruptionMode(WebAPI.getInstance().getApplicationContext());
        // The none, priority and alarms filters all count as do-not-disturb; any other mode, such
        // as all, gives false.
        if ((mode == NotificationManager.INTERRUPTION_FILTER_NONE) || (mode == NotificationManager.INTERRUPTION_FILTER_PRIORITY) ||
                (mode == NotificationManager.INTERRUPTION_FILTER_ALARMS)) {
            dndEnabled = true;
        } else {
            dndEnabled = false;
        }
        return dndEnabled;
    }
}
