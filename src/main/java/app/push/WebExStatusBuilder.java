/*
 * Assembles an indented UTF-8 XML status document in two sections: device information and network
 * configuration. Device fields come from system properties, Build constants, labelled
 * configuration values, rule entries read through RuleReader, and installed package versions.
 * Network fields come from the Wi-Fi manager's DHCP and connection info plus settings lookups. Any
 * exception while serialising discards the whole document, and buildStatusXml returns an empty
 * string.
 */
package app.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.Date;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import system.SystemProperties;
import app.config.LabelledValue;
import deviceconfig.RuleReader;
import webapi.WebApiSettings;

import org.xmlpull.v1.XmlSerializer;

public class WebExStatusBuilder
{
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";
    private final Context context;
    private final WebApiSettings config;
    /**
     * Used to read each provisioning rule by key while building the device section.
     */
    private RuleReader ruleStore;

    public WebExStatusBuilder(Context context) {
        this.context = context;
        this.config = WebApiSettings.getInstance();
        ruleStore = new RuleReader();
    }

    /**
     *
     * @return Format: V01 - Vendor ID
     */
    private String getVendorId(){
        String vendorId = SystemProperties.get("ro.vendor.vid");
        // A missing or empty vendor property falls back to "V01".
        return TextUtils.isEmpty(vendorId)? "V01": vendorId;
    }

    /**
     *
     * @return The configured load server; if none is set, the "not set" label
     * followed by the last successful TFTP server in use, or by a none available note
     */
    private String getLoadServer()
    {
        // The resource strings are concatenated with no added separator, so any spacing has to be
        // part of the strings themselves.
        String loadServer = new LabelledValue("Load server").getValue(WebAPI.getInstance());

        if (TextUtils.isEmpty(loadServer))
        {
            String notSet = context.getResources().getString(R.string.lbl_not_set);
            String lastSuccessfulTftpServer = new LabelledValue("Last successful TFTP server").getValue(WebAPI.getInstance());
            if (TextUtils.isEmpty(lastSuccessfulTftpServer))
            {
                loadServer = notSet
                        .concat(context.getResources().getString(R.string.none_available));
            }
            else
            {
                loadServer = notSet
                        .concat(context.getResources().getString(R.string.using))
                        .concat(lastSuccessfulTftpServer);
            }
        }

        return loadServer;
    }

    /**
     * Returns the installed version name of the given package, or an empty string when the package
     * is not found.
     */
    private String getPackageVersion(String packageStr) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(packageStr,0);
            versionName = packageInfo.versionName;
            LogUtil.logDebug(logTag, className, "", packageStr + "version  " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logWarning(logTag, className, packageStr, " Package not found ");
            e.printStackTrace();
        }
        return versionName;
    }

    public String buildStatusXml(){

        String statusXML = "";

        Date currentTime = new Date(System.currentTimeMillis());

        // If the settings lookups throw, the exception is only logged and mac stays null. The
        // registered-lines result is not used here.
        String mac = null;
        try
        {
            mac = config.getWlanMacOrDefault();
            config.getRegisteredLines();

        }
        catch (Exception ex)
        {
            LogUtil.logWarning(logTag, className, "deviceHandlerResponse", ex.toString());
        }

        if (mac != null)
        {
            mac = WebAPIUtils.formatMac(mac);
        }
        WifiInfo wifiInfo = null;
        DhcpInfo dhcpInfo = null;

        // Without a Wi-Fi manager both infos stay null, and the DHCP-derived fields are written as
        // empty strings.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null){
            dhcpInfo = wifiManager.getDhcpInfo();
            wifiInfo = wifiManager.getConnectionInfo();
        }
        String macPrefix = context.getResources().getString(R.string.mac_prefix_device);
        // The device name is the MAC-prefix resource followed by the Wi-Fi MAC property with its
        // colons removed. For example, "12:34:56:78:9A:BC" becomes "123456789ABC" after the
        // prefix.
        String deviceName = macPrefix + SystemProperties.get("ro.vendor.slnk.wifimac").replace(":", "");

        String bspMac = SystemProperties.get("ro.vendor.slnk.btaddr");
        // The regex inserts a colon after every pair of word characters except the last pair, so
        // "1234AB" becomes "12:34:AB".
        bspMac = bspMac.replaceAll("(\\w{2})(?!$)", "$1:");

        // When the load ID label has no value, the "not set" resource text is used instead.
        String loadId = new LabelledValue("Cisco load ID").getValue(WebAPI.getInstance());
        if (TextUtils.isEmpty(loadId))
        {
            loadId = context.getResources().getString(R.string.lbl_not_set);
        }
        String dhcpServerStr = (dhcpInfo == null)? "" :WebApiUtils.intToIpString(dhcpInfo.serverAddress);
        String dhcpEnabledStr = (dhcpServerStr.equals("0.0.0.0"))? "No" : "Yes";
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);

            // Indent output makes the serialiser write each element on its own indented line.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag("", "WebexPhoneStatus");

            // Device Information
            serializer.startTag("", "DeviceInformation");

            serializer.startTag("", "DeviceSerialNo");
            // Any exception raised inside this try, for example from Build.getSerial or a rule
            // read, jumps to the catch and leaves the result empty.
            serializer.text(Build.getSerial());
            serializer.endTag("", "DeviceSerialNo");

            serializer.startTag("", "DeviceName");
            serializer.text(deviceName);
            serializer.endTag("", "DeviceName");

            serializer.startTag("", "MACAddress");
            serializer.text(mac);
            serializer.endTag("", "MACAddress");

            serializer.startTag("", "BluetoothAddress");
            // The colon-separated Bluetooth address is passed through the shared MAC formatter and
            // then upper-cased.
            serializer.text(WebAPIUtils.formatMac(bspMac).toUpperCase());
            serializer.endTag("", "BluetoothAddress");

            //<ProductID>Device name</ProductID>
            serializer.startTag("", "ProductID");
            serializer.text(WebApiUtils.getInstance().getDeviceModel());
            serializer.endTag("", "ProductID");

            //<VersionID>V01</VersionID>
            serializer.startTag("", "VersionID");
            serializer.text(getVendorId());
            serializer.endTag("", "VersionID");

            serializer.startTag("", "ModelNumber");
            serializer.text(Build.MODEL);
            serializer.endTag("", "ModelNumber");

            serializer.startTag("", "LoadID");
            serializer.text(loadId);
            serializer.endTag("", "LoadID");

            serializer.startTag("", "BootROM");
            serializer.text(Build.BOOTLOADER);
            serializer.endTag("", "BootROM");

            serializer.startTag("", "Time");
            // Written using Date.toString, in the default JVM format and zone.
            serializer.text(currentTime + "");
            serializer.endTag("", "Time");

            serializer.startTag("", "TimeZone");
            serializer.text(SystemProperties.get("persist.sys.timezone"));
            serializer.endTag("", "TimeZone");

            serializer.startTag("", "PlatformVersion");
            serializer.text(Build.DISPLAY);
            serializer.endTag("", "PlatformVersion");

            serializer.startTag("", "DialerVersion");
            // Each version lookup returns an empty string when that package is not installed.
            serializer.text(getPackageVersion("com.cisco.phone"));
            serializer.endTag("", "DialerVersion");

            serializer.startTag("", "EmergencyVersion");
            serializer.text(getPackageVersion("com.cisco.emergency"));
            serializer.endTag("", "EmergencyVersion");

            serializer.startTag("", "WebAPIVersion");
            serializer.text(getPackageVersion("com.cisco.webapi"));
            serializer.endTag("", "WebAPIVersion");

            serializer.startTag("", "LoadServer");
            serializer.text(getLoadServer());
            serializer.endTag("", "LoadServer");

            serializer.startTag("", "ProfileRule");
            // Each rule element holds whatever RuleReader returns for that key.
            serializer.text(ruleStore.read(context, "Profile_Rule"));
            serializer.endTag("", "ProfileRule");

            serializer.startTag("", "UpgradeRule");
            serializer.text(ruleStore.read(context, "Upgrade_Rule"));
            serializer.endTag("", "UpgradeRule");

            serializer.startTag("", "CustomCARule");
            serializer.text(ruleStore.read(context, "Custom_CA_Rule"));
            serializer.endTag("", "CustomCARule");

            serializer.startTag("", "PRTUploadRule");
            serializer.text(ruleStore.read(context, "PRT_Upload_Rule"));
            serializer.endTag("", "PRTUploadRule");

            serializer.startTag("", "HTTPUserAgentName");
            serializer.text(ruleStore.read(context, "HTTP_User_Agent_Name"));
            serializer.endTag("", "HTTPUserAgentName");


            serializer.startTag("", "LastSuccessfulTFTPServer");
            serializer.text(new LabelledValue("Last successful TFTP server")
                    .getValue(WebAPI.getInstance()));
            serializer.endTag("", "LastSuccessfulTFTPServer");

    //-- Device Information
            serializer.endTag("", "DeviceInformation");

            // Network Configuration
            serializer.startTag("", "NetworkConfiguration");

            serializer.startTag("", "DHCPServer");
            serializer.text(dhcpServerStr);
            serializer.endTag("", "DHCPServer");

            serializer.startTag("", "DNSSuffix");
            // The DNS suffix is always written empty.
            serializer.text("");
            serializer.endTag("", "DNSSuffix");

            serializer.startTag("", "IPAddress");
            // IP address, default router and DNS servers come from the DHCP info integers,
            // converted to dotted-quad strings.
            serializer.text((dhcpInfo == null)? "" : WebApiUtils.intToIpString(dhcpInfo.ipAddress));
            serializer.endTag("", "IPAddress");

            serializer.startTag("", "CellularIP");
            // The cellular address is looked up by the interface name "rmnet".
            serializer.text(config.getIpAddress("rmnet", true));
            serializer.endTag("", "CellularIP");

            serializer.startTag("", "SubnetMask");
            // The subnet mask is computed from the Wi-Fi connection info, which may be null when
            // no Wi-Fi manager was available.
            serializer.text(WebApiUtils.getInstance().getSubnetMask(context, wifiInfo));
            serializer.endTag("", "SubnetMask");

            serializer.startTag("", "DefaultRouter");
            serializer.text((dhcpInfo == null)? "" : WebApiUtils.intToIpString(dhcpInfo.gateway));
            serializer.endTag("", "DefaultRouter");

            serializer.startTag("", "DNSServer1");
            serializer.text((dhcpInfo == null)? "" : WebApiUtils.intToIpString(dhcpInfo.dns1));
            serializer.endTag("", "DNSServer1");

            serializer.startTag("", "DNSServer2");
            serializer.text((dhcpInfo == null)? "" : WebApiUtils.intToIpString(dhcpInfo.dns2));
            serializer.endTag("", "DNSServer2");

            serializer.startTag("", "DHCPEnabled");
            serializer.text(dhcpEnabledStr);
            serializer.endTag("", "DHCPEnabled");



            serializer.endTag("", "NetworkConfiguration");

            serializer.endTag("", "WebexPhoneStatus");
            serializer.endDocument();

            // The writer holds the complete document only after endDocument, so the string is
            // taken last.
            statusXML = writer.toString();
        }
        catch (Exception ex)
        {
            LogUtil.logError(logTag, className, "getWebExStatusXML", "cannot create XML document for WebExStatus :" + ex.toString());
        }

        return statusXML;

    }
}
