/*
 * Static helpers shared by the web API code. They start or stop WebAPIJob when settings change and
 * publish a registration event for each account row in the accounts provider. The rest close
 * streams and handle small string, MAC, URL, time, ringtone and provider checks. Several helpers
 * take their context from WebAPI.getInstance(), so that instance must exist before they are
 * called. The five flags at the end all return the same provider check.
 */
package com.welviro.slnkwebapi.webapi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.push.EventPublisher;
import app.push.PushEventState;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityTemplate;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.telephony.LogUtil;
import app.telephony.ProviderUris;

import provider.ProviderType;

import webapi.WebApiSettings;

public class WebAPIUtils {

	private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

	/**
	 * With either feature on, this sends the change-handler action: a running service rebuilds its
	 * routes, while a stopped one is created and its threads started, skipping widget and message
	 * replay. With both off, the service is stopped. Being synchronized, concurrent changes issue
	 * their start or stop one at a time.
	 */
	public synchronized static void refreshSettings() {

		boolean xmlEnabled = WebApiSettings.getInstance().isWebApiEnabled();
		if (WebApiSettings.getInstance().isWebAccessEnabled() || xmlEnabled) {
			LogUtil.logDebug("WebAPI", logTag, "applyChangeSetting ",
					" Start Service ................");
			Intent serviceIntent = new Intent(WebAPI.getInstance().getApplicationContext(), WebAPIJob.class);
			serviceIntent.setAction("com.welviro.change.handler");
			WebAPI.getInstance().getApplicationContext().startService(serviceIntent);
		} else {
			LogUtil.logDebug("WebAPI", logTag, "applyChangeSetting ",
					" Stop Service ................");
			Intent serviceIntent = new Intent(WebAPI.getInstance().getApplicationContext(), WebAPIJob.class);
			WebAPI.getInstance().getApplicationContext().stopService(serviceIntent);
		}
	}

	/**
	 * An IOException on close is logged rather than thrown; a null reader throws
	 * NullPointerException.
	 */
	public static void closeReader(Reader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			LogUtil.logTodoError("WebAPI", e.getMessage());
		}
	}

	public static void closeWriter(Writer writer) {
		try {
			writer.close();
		} catch (IOException e) {
			LogUtil.logTodoError("WebAPI", e.getMessage());
		}
	}

	/**
	 * Any Exception from close is caught and logged, including the NullPointerException raised for
	 * a null argument.
	 */
	public static void closeQuietly(Closeable obj) {
		LogUtil.logDebug("WebAPI", logTag, "freeResources", "");
		try {
			obj.close();
		} catch (Exception e) {
			LogUtil.logError("WebAPI", logTag, "freeResources",
					"Error occurred in free resource - " + e.getLocalizedMessage());
		}
	}

	/**
	 * Matches this process id against the running app processes; returns an empty string when no
	 * entry matches.
	 */
	public static String getProcessName() {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) WebAPI.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid)
				return processInfo.processName;
		}
		return "";
	}

	/**
	 * This method is called to fetch registration information. Callback is received
	 * on Push event.
	 * 
	 */
	public static void getRegistrationInfo(Context context) {

		if (WebApiSettings.getInstance().isWebApiEnabled()) {
			EventPublisher eventPublisher = new EventPublisher(context);
			// Nothing is published when the web API is off. Try-with-resources closes the cursor
			// even if parsing a row throws.
			try (Cursor cursor = context.getContentResolver().query(ProviderUris.accountsUri, null, null, null, null)) {
				if (cursor != null) {
					while (cursor.moveToNext() == true) {
						// Rows with regCode 0 are skipped, and a non-numeric regCode throws
						// NumberFormatException out of the loop. regFailed 0 means registered, and
						// account ids are one-based: _id "0" gives accountId 1.
						if (Integer.parseInt(cursor.getString(cursor.getColumnIndex("regCode"))) != 0) {
							boolean registered = (cursor.getInt(cursor.getColumnIndex("regFailed")) == 0);
							int accountId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))) + 1;
							eventPublisher.postRegistrationCallEvent(registered, accountId);
						}
					}
				} else {
					LogUtil.logDebug("WebAPI", logTag, "getRegistrationInfo",
							"no state change, ignore intent");
				}
			}
		}

	}

	/**
	 * This method is called to fetch registration information. Callback is received
	 * on Push event with latest updated registration information.
	 * 
	 */
	public static void notifyChangedEvents(Context context, ArrayList<PushEventState> filter) {

		if (WebApiSettings.getInstance().isWebApiEnabled()) {
			EventPublisher eventPublisher = new EventPublisher(context);
			try (Cursor cursor = context.getContentResolver().query(ProviderUris.accountsUri, null, null, null, null)) {
				if (cursor != null) {
					while (cursor.moveToNext() == true) {
						// Same per-row rules as getRegistrationInfo, but each event also carries
						// the filter list.
						if (Integer.parseInt(cursor.getString(cursor.getColumnIndex("regCode"))) != 0) {
							boolean registered = (cursor.getInt(cursor.getColumnIndex("regFailed")) == 0);
							int accountId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))) + 1;
							eventPublisher.postUpdatedRegistrationEvent(registered, accountId, filter);
						}
					}
				} else {
					LogUtil.logDebug("WebAPI", logTag, "getUpdatedRegistrationInfo",
							"no state change, ignore intent");
				}
			}
		}
	}

	public static boolean isConference(String callId) {
		try (Cursor cursor = WebAPI.getInstance().getContentResolver().query(
				ProviderUris.conferenceParticipantsUri, null, "dialog_callId= ?", new String[] { callId }, null)) {
			// Counts the participant rows for the call id and reports a conference only for three
			// or more; two rows give false, and a null cursor counts as zero.
			int count = 0;
			if (cursor != null) {
				while (cursor.moveToNext()) {
					count = count + 1;
				}
			}
			return count > 2;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result;

		if (connectivityManager != null) {
			NetworkCapabilities networkCapabilities = connectivityManager
					.getNetworkCapabilities(connectivityManager.getActiveNetwork());
			// True only when the active network has cellular, Wi-Fi or Ethernet transport. No
			// active network gives null capabilities and false, and other transports such as
			// Bluetooth give false too.
			result = networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
					|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
					|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
		} else {
			result = false;
		}
		return result;
	}

	static void setLocationEnabled(Context context, boolean requesting) {
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The key is used exactly as spelled, so readers must use the same string. apply() updates
		// memory at once and writes to disk in the background.
		sp.putBoolean("requesting_locaction_updates", requesting).apply();
	}

	/**
	 * Removes every colon, so "aa:bb:cc" gives "aabbcc"; other separators and letter case are
	 * kept, and null gives null.
	 */
	public static String normalizeMac(String macBinary) {
		if (macBinary == null) return null;
		StringBuilder macBinaryBuilder = new StringBuilder(macBinary);

		int colon = macBinaryBuilder.toString().indexOf(":");

		while (colon != -1) {
			macBinaryBuilder.deleteCharAt(colon);
			colon = macBinaryBuilder.toString().indexOf(":");
		}

		return macBinaryBuilder.toString();
	}

	/**
	 * Sets a UTF-8 HTML entity whose declared length is the UTF-8 byte count, not the char count:
	 * "é" is one char but two bytes. The writer runs each time the entity is written, and closing
	 * it also closes the response stream.
	 */
	public static void writeBody(ClassicHttpResponse response, final String content) {
		class BodyWriter {
			private void writeString(String content, OutputStream stream) throws IOException {
				OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
				writer.write(content);
				writer.flush();
				writer.close();
			}
		}

		BodyWriter bodyWriter = new BodyWriter();
		int contentLength = content.getBytes(StandardCharsets.UTF_8).length;
		// The charset belongs in the content type; the entity has no content encoding.
		ContentType contentType = ContentType.TEXT_HTML.withCharset("UTF-8");
		EntityTemplate body = new EntityTemplate(contentLength, contentType, null, stream -> bodyWriter.writeString(content, stream));
		response.setEntity(body);
	}

	public static String formatDateTime(long dateTime) {
		// The long is boxed to a Long, which DateFormat.format accepts as a Number of
		// milliseconds, and is printed in the default locale's medium style.
		return SimpleDateFormat.getDateTimeInstance().format(dateTime);
	}

	public static boolean isEmptyString(String inputString) {
		// Whitespace-only text counts as empty.
		return inputString == null || inputString.trim().length() == 0;
	}

    /**
     * Returns the first ringtone whose title (cursor column 1) matches ringtoneName ignoring case.
     * Its URI is built from the base URI in column 2 plus the row id in column 0. A blank name, no
     * match, or an exception before a match gives null.
     */
    public static Uri getRingtoneUri(Context context, String ringtoneName, int ringtoneType) {
        Uri ringtoneUri = null;
        if (TextUtils.isEmpty(ringtoneName))
            return null;
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(ringtoneType);
            Cursor ringtoneCursor = ringtoneManager.getCursor();
            while (ringtoneCursor.moveToNext()) {
                if (ringtoneName.equalsIgnoreCase(ringtoneCursor.getString(1))) {
                    ringtoneUri = Uri.parse(ringtoneCursor.getString(2));
                    ringtoneUri = Uri.withAppendedPath(ringtoneUri, "" + ringtoneCursor.getInt(0));
                    break;
                }
            }
            ringtoneCursor.close();
        } catch (Exception ex) {
            LogUtil.logError("WebAPI", logTag, "getRingtoneUri", ex.toString());
        }
        return ringtoneUri;
    }

	public static String getTimestamp() {
		// The Z pattern gives a numeric offset without a colon, such as +0530, and the time is
		// local to the device's default zone.
		SimpleDateFormat webapiDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// java.sql.Date still carries the full millisecond value, so the formatted time of day is
		// kept.
		java.util.Date webapiTimestamp = new java.sql.Date(System.currentTimeMillis());
		return webapiDateFormatter.format(webapiTimestamp);

	}
	public static boolean isEmptyArray(String[] inputStringArray) {
		return inputStringArray == null || inputStringArray.length == 0;
	}

	public static boolean isWebexProvider() {
		// The provider type is compared by identity with one ProviderType constant, so any other
		// provider gives false.
		return ProviderType.getProviderType(WebAPI.getInstance().getApplicationContext()) == ProviderType.WEBEX;
	}

	/**
	 * Null, blank, decimal, padded or out-of-range text gives 0, while a sign is kept: "-5" gives
	 * -5.
	 */
	public static int parseDuration(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	/**
	 * Upper-case MAC with a colon between each byte, e.g. "aa:bb:cc:dd:ee:ff" or "aabbccddeeff"
	 * both give "AA:BB:CC:DD:EE:FF". Null gives null.
	 */
	public static String formatMac(String mac) {
		if (mac == null) return null;
		// Stripping every non-hex character first drops dashes, dots and spaces as well as colons.
		String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
		// The lookahead keeps a colon off the final pair; odd-length input leaves a lone last
		// digit, so "ABC" gives "AB:C".
		return hex.replaceAll("(\\w{2})(?!$)", "$1:");
	}

	/**
	 * True for a null, blank or malformed URL.
	 */
	public static boolean isInvalidUrl(String url) {
		// URLUtil.isValidUrl accepts only text that starts with one of its known scheme prefixes,
		// so a host without a scheme counts as invalid.
		return isEmptyString(url) || !URLUtil.isValidUrl(url);
	}

	/**
	 * The device-info page, the account table, the status XML and the bare-MAC device name are
	 * the Webex provider's: each of these flags is the provider check.
	 */
	public static boolean isCiscoPlatform() {
		return isWebexProvider();
	}

	public static boolean isAccountMode() {
		return isWebexProvider();
	}

	public static boolean isStatusEnabled() {
		return isWebexProvider();
	}

	public static boolean shouldHideMac() {
		return isWebexProvider();
	}

	public static boolean useMacAsDeviceName() {
		return isWebexProvider();
	}

}
