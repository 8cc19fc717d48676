/*
 * Builds an HTML device information page. A bundled HTML template is parsed, and a map of device
 * facts is gathered from build constants, system properties, preferences and installed package
 * versions. Each value is then written into the template element whose id equals its key.
 * getDeviceInfoPage drives the flow by calling collectDeviceInfo and then fillPage, and
 * getInstance hands out one shared instance whose context comes from the WebAPI application
 * context at construction.
 */
package app.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import app.telephony.LogUtil;
import app.webapi.WebApiUtils;
import system.SystemProperties;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.lang.invoke.MethodHandles;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceInfoProvider {
	private final String logTag = "WebAPI";
	private final static String className = MethodHandles.lookup().lookupClass().getSimpleName();
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile DeviceInfoProvider instance = null;
	Context context;

	/**
	 * Fixed set of keys gathered by collectDeviceInfo; a key only gets a map entry if it is listed
	 * here and has a matching case in the switch.
	 */
	private Set<String> allowedKeys;
	private Set<String> createAllowedKeys() {
		Set<String> result = new HashSet<>();
		result.add("device_serial");
		result.add("device_name");
		result.add("mac_add");
		result.add("bt_add");
		result.add("model_number");
		result.add("time");
		result.add("time_zone");
		result.add("platform_version");
		result.add("apk_bundle_version");
		result.add("dialer_version");
		result.add("safe_version");
		result.add("webapi_version");
		result.add("device_type_info");
		result.add("product_id");
		result.add("version_id");
		return result;
	}

	public DeviceInfoProvider() {
		context = WebAPI.getInstance().getApplicationContext();
		allowedKeys = createAllowedKeys();
	}

	public static DeviceInfoProvider getInstance() {
		if (instance == null) {
			synchronized (DeviceInfoProvider.class) {
				if (instance == null) {
					instance = new DeviceInfoProvider();
				}
			}
		}
		return instance;
	}

	/**
	 * Iterates allowedKeys in HashSet order and fills one entry per key. A runtime exception, such
	 * as a denied serial read, escapes to the caller, while any other exception is logged and the
	 * entries gathered so far are returned.
	 */
	protected HashMap<String, String> collectDeviceInfo() {
		HashMap<String, String> deviceInfo = new HashMap<String, String>();
		androidx.core.content.ContextCompat.checkSelfPermission(context,"cisco.permission.CALL_CONTROL");

		//Add device info
		try {
			for (String key : allowedKeys) {
				switch (key) {
					case "device_serial":
						deviceInfo.put(key, Build.getSerial());
						break;
					case "device_name":
						if(WebAPIUtils.useMacAsDeviceName()) {
							// MAC address with its colons removed, so aa:bb:cc:dd:ee:ff becomes
							// aabbccddeeff; the other branch puts a string resource prefix in
							// front of the same value.
							deviceInfo.put(key, SystemProperties.get("ro.vendor.slnk.wifimac").replace(":", ""));
						}else {
							deviceInfo.put(key, context.getResources().getString(R.string.mac_prefix_device) + SystemProperties.get("ro.vendor.slnk.wifimac").replace(":", ""));
						}
						break;
					case "mac_add":
						deviceInfo.put(key, SystemProperties.get("ro.vendor.slnk.wifimac"));
						break;
					case "bt_add":
						// Inserts a colon after every pair of word characters except the last
						// pair, so AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF.
						deviceInfo.put(key, SystemProperties.get("ro.vendor.slnk.btaddr").replaceAll("(\\w{2})(?!$)", "$1:"));
						break;
					case "model_number":
						deviceInfo.put(key, Build.MODEL);
						break;
					case "time":
						long millis = System.currentTimeMillis();
						Date date = new Date(millis);
						// Uses Date.toString, formatted in the JVM default time zone.
						deviceInfo.put(key,  date + "");
						break;
					case "time_zone":
						deviceInfo.put(key, SystemProperties.get("persist.sys.timezone"));
						break;
					case "platform_version":
						deviceInfo.put(key, Build.DISPLAY);
						break;
					case "apk_bundle_version":
						String apkBundleVersion = WebApiUtils.getInstance().getPreference("com.cisco.sysupdater","APK_BUNDLE_CURRENT_VERSION", "string");
						// An empty or null preference is shown as the none_values string resource
						// instead of a blank.
						String apkBundleNoneStr = TextUtils.isEmpty(apkBundleVersion) ? context.getString(R.string.none_values) : apkBundleVersion;
						deviceInfo.put(key, apkBundleNoneStr);
						break;
					case "dialer_version":
						deviceInfo.put(key, getAppVersion("com.cisco.phone"));
						break;
					case "safe_version":
						deviceInfo.put(key, getAppVersion("com.cisco.emergency"));
						break;
					case "webapi_version":
						deviceInfo.put(key, getAppVersion("com.cisco.webapi"));
						break;
					case "device_type_info":
						deviceInfo.put(key, WebApiUtils.getInstance().getDeviceInfo(context));
						break;
					case "product_id":
						deviceInfo.put(key, WebApiUtils.getInstance().getDeviceModel());
						break;
					case "version_id":
						deviceInfo.put(key, WebApiUtils.getInstance().getVendorId());
						break;
					default:
						break;
				}
			} /* for */
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e){
			LogUtil.logError(logTag, className,"getDeviceInfo", "Exception:" + e.toString());
		}
		return deviceInfo;
	}

	public String getDeviceInfoPage() {
		//Parse file
		Document doc = null;
		try {
			// If opening or parsing the template fails, doc stays null and an empty string is
			// returned; a failure after parsing returns the template as far as it was filled.
			doc = Jsoup.parse(context.getAssets().open("html/DeviceInfo.html"), "UTF-8", "");
			androidx.core.content.ContextCompat.checkSelfPermission(context, "cisco.permission.CALL_CONTROL");
			HashMap<String, String> deviceInfo = collectDeviceInfo();
			//Add device info
			doc = fillPage(doc, deviceInfo);
		} catch (Exception e){
			LogUtil.logError(logTag, className,"getDeviceInfoPage", "Exception:" + e.toString());
		}
		return (doc != null) ? doc.toString() : "";
	}

	/**
	 * Returns the versionName of the installed package, or an empty string when the package is not
	 * found; versionName may itself be null, which fillPage writes as empty.
	 */
	protected String getAppVersion(String packageName) {
		String result = "";
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(packageName, 0);
			LogUtil.logDebug(logTag, className, "" , packageName + "version  " + pi.versionName );
			result = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.logWarning(logTag,className, packageName, " Package not found ");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Changes doc in place and also returns it. Keys with no element of that id are logged and
	 * skipped. Values are set as inner HTML, so markup in a value is parsed rather than shown as
	 * text.
	 */
	protected Document fillPage(Document doc, HashMap<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Element div = doc.getElementById(entry.getKey());
			if (div == null) {
				LogUtil.logDebug(logTag, className, "", "DIV for key"+ entry.getKey() + " is NULL");
			} else {
				String value = entry.getValue();
				LogUtil.logDebug(logTag, className, "", "DIV:" + div.toString() + " Text:" + value);
				div.html(((value != null) ? value : ""));
			}
		}
		return doc;
	}
}
