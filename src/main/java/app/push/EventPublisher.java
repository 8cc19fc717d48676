/*
 * Builds phone event messages for incoming and outgoing calls, user login and logout, line
 * registration, safety alarms and call state changes, and posts each one to the URLs configured
 * for that event. Every public post method takes the same path. A build method starts from the
 * shared base object of IP addresses, MAC and timestamp, then adds the event fields. It renders
 * the result as JSON, or as XML through XmlBuilder for any other configured format. A lookup
 * method then picks the URLs whose entries match an event key, and postToUrls sends the message on
 * one new thread per URL. The settings singleton is read on every call, so format and URL changes
 * apply to the next event.
 */
package app.push;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.telephony.LogUtil;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;
import net.WebConnector;
import webapi.WebApiSettings;

/**
 * Keeps no event data between calls; the only mutable field is urlIndex, which postToUrls reuses
 * as its loop counter.
 */
public class EventPublisher {
    /**
     * lookupClass() resolves to this class when it loads, so every log line is tagged with
     * "EventPublisher".
     */
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    private final Context context;
    private final WebApiSettings settings;
    private final String moduleName = "WebAPI";
    /**
     * This is a field rather than a loop local because the anonymous Runnable's initializer copies
     * it into index, and a reassigned local variable cannot be read from an anonymous class.
     */
    private int urlIndex = 0;

    /**
     * The context is used only in the safety alarm path, to reach the WiFi and location system
     * services.
     */
    public EventPublisher(Context context) {
        this.context = context;
        settings = WebApiSettings.getInstance();
    }

    /**
     * Returns the four fields shared by every event. The XML branches later read them back by key,
     * so the key names here must match the get calls in each builder.
     */
    private JSONObject buildBaseEventData() {
        JSONObject eventData = new JSONObject();
        try {
            // The two interface names "wlan0" and "rmnet" select the WiFi address and the cellular
            // address respectively.
            eventData.put("PhoneIp", settings.getIpAddress("wlan0", true));
            eventData.put("CellularIp", settings.getIpAddress("rmnet", true));

            eventData.put("mac", WebAPIUtils.formatMac(settings.getWlanMacAddress()));
            eventData.put("timestamp", WebAPIUtils.getTimestamp());
        } catch (JSONException ex) {
            LogUtil.logWarning(moduleName, className, "getBaseEventData", "JSONException:" + ex.toString());
        }
        return eventData;
    }

    private String buildCallEventData(boolean isIncomingCall, String callingPartyName,
                                      String callingPartyNumber, String calledPartyName,
                                      String calledPartyNumber, String line) {
        // The base object is built before the try, so its timestamp is taken before any event
        // field is added.
        JSONObject jsObj = this.buildBaseEventData();
        // The flag picks the name. JSON lowercases it, so an incoming call yields
        // "incomingcallevent", while XML uses "IncomingCallEvent" as the root tag.
        String eventName = isIncomingCall ? "IncomingCallEvent" : "OutgoingCallEvent";
        String message = "";
        try {
            String formatType = settings.getWebApiFormatType();
            // compareTo returning 0 means an exact, case-sensitive match. A setting of "json" or
            // anything else takes the XML branch.
            if (formatType.compareTo("JSON") == 0) {
                jsObj.put("event", eventName.toLowerCase());
                jsObj.put("callingpartyname", callingPartyName);
                jsObj.put("callingpartynumber", callingPartyNumber);
                jsObj.put("calledpartyname", calledPartyName);
                jsObj.put("calledpartynumber", calledPartyNumber);
                jsObj.put("line", line);
                message = jsObj.toString();
            } else {
                XmlBuilder builder = new XmlBuilder();
                builder.setRootTag(eventName);
                // Base values are copied out of the JSON object as strings. An absent key throws
                // here and skips the rest of the branch.
                builder.setPhoneIp(jsObj.get("PhoneIp").toString());
                builder.setCellularIp(jsObj.get("CellularIp").toString());
                builder.setMacAddress(jsObj.get("mac").toString());
                builder.setCallingPartyName(callingPartyName);
                builder.setCallingPartyNumber(callingPartyNumber);
                builder.setCalledPartyName(calledPartyName);
                builder.setCalledPartyNumber(calledPartyNumber);
                builder.setTimeStamp(jsObj.get("timestamp").toString());
                builder.setLineNumber(line);
                message = builder.callEventXml();
            }
        } catch (JSONException ex) {
            // The method then returns "", and callers still pass that empty message to postToUrls.
            LogUtil.logError(moduleName, className, "getCallEventData", "JSONException:" + ex.toString());
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * isLoginOut true gives "UserLoggedIn" and false gives "UserLoggedOut". For example, (true, 3)
     * in JSON yields login "UserLoggedIn", line "1" and lineNum "3".
     */
    private String buildLoginEventData(boolean isLoginOut, int lineNumber) {
        JSONObject jsObj = this.buildBaseEventData();
        String eventName = "UserLogInOutEvent";
        String loginValue = isLoginOut ? "UserLoggedIn" : "UserLoggedOut";
        String lineNumberValue = String.valueOf(lineNumber);
        String message = "";
        try {
            String formatType = settings.getWebApiFormatType();
            if (formatType.compareTo("JSON") == 0) {
                jsObj.put("event", eventName.toLowerCase());
                jsObj.put("line", "1"); /// for login and Logout line always be "1"
                // The caller's line number travels only in lineNum, because line is fixed.
                jsObj.put("lineNum", lineNumberValue);
                jsObj.put("login", loginValue);
                message = jsObj.toString();
            } else {
                XmlBuilder builder = new XmlBuilder();
                builder.setRootTag(eventName);
                builder.setPhoneIp(jsObj.get("PhoneIp").toString());
                builder.setCellularIp(jsObj.get("CellularIp").toString());
                builder.setMacAddress(jsObj.get("mac").toString());
                builder.setTimeStamp(jsObj.get("timestamp").toString());
                /// for login and Logout line always be "1"
                builder.setExtraTag(loginValue);
                builder.setLineNumber("1");
                message = builder.safeEventXml(lineNumberValue);
            }
        } catch (JSONException ex) {
            LogUtil.logError(moduleName, className, "getLoginEventData", "JSONException:" + ex.toString());
            ex.printStackTrace();
        }
        return message;
    }


    /**
     * isRegistered selects "LineRegistrationEvent" or "LineUnregistrationEvent".
     */
    private String buildRegistrationEventData(boolean isRegistered, int lineNumber) {
        JSONObject jsObj = this.buildBaseEventData();
        String eventName = isRegistered ? "LineRegistrationEvent" : "LineUnregistrationEvent";
        String message = "";
        try {
            String formatType = settings.getWebApiFormatType();
            if (formatType.compareTo("JSON") == 0) {
                jsObj.put("event", eventName.toLowerCase());
                jsObj.put("line", lineNumber);
                message = jsObj.toString();
            } else {
                XmlBuilder builder = new XmlBuilder();
                builder.setRootTag(eventName);
                builder.setPhoneIp(jsObj.get("PhoneIp").toString());
                builder.setCellularIp(jsObj.get("CellularIp").toString());
                builder.setMacAddress(jsObj.get("mac").toString());
                builder.setTimeStamp(jsObj.get("timestamp").toString());
                builder.setLineNumber(String.valueOf(lineNumber));
                message = builder.registerEventXml();
            }
        } catch (JSONException ex) {
            LogUtil.logError(moduleName, className, "getRegistrationEventData", "JSONException:" + ex.toString());
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Both formats carry the four alarm flags, the alert type, the BSSID and a position. A null
     * location gives "NA" for both coordinates.
     */
    private String buildSafeEventData(boolean isDuressAlarm, boolean isRunningAlarm, boolean isTiltAlarm,
                                      boolean isStillAlarm, Location location,
                                      String alertType) {
        String message = "";
        // The BSSID comes from the current WiFi connection. If the WiFi service is unavailable, ""
        // is sent instead.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (wifi != null) {
            wifiInfo = wifi.getConnectionInfo();
        }
        JSONObject jsObj = this.buildBaseEventData();
        // The line value is read from getSafeEmergencyDialEnabled, not from a caller argument.
        String line = settings.getSafeEmergencyDialEnabled();
        try {
            String formatType = settings.getWebApiFormatType();
            if (formatType.compareTo("JSON") == 0) {
                jsObj.put("line", String.valueOf(line));
                jsObj.put("event", "SafeEvent".toLowerCase());
                jsObj.put("bssid", (wifiInfo != null) ? wifiInfo.getBSSID() : "");
                // JSON stores the flags as booleans, while the XML branch below encodes them as
                // "1" or "0". A tilt alarm, for example, becomes tiltalarm true in JSON and "1" in
                // XML.
                jsObj.put("stillalarm", isStillAlarm);
                jsObj.put("tiltalarm", isTiltAlarm);
                jsObj.put("runningalarm", isRunningAlarm);
                jsObj.put("duressalarm", isDuressAlarm);
                jsObj.put("alerttype", alertType);
                // Coordinates become JSON numbers here, and strings through concatenation in the
                // XML branch.
                if (location != null) {
                    jsObj.put("latitude", location.getLatitude());
                    jsObj.put("longitude", location.getLongitude());
                } else {
                    jsObj.put("latitude", "NA");
                    jsObj.put("longitude", "NA");
                }
                message = jsObj.toString();
            } else {
                XmlBuilder builder = new XmlBuilder();
                builder.setRootTag("SafeEvent");
                builder.setPhoneIp(jsObj.get("PhoneIp").toString());
                builder.setCellularIp(jsObj.get("CellularIp").toString());
                builder.setMacAddress(jsObj.get("mac").toString());
                builder.setBssid((wifiInfo != null) ? wifiInfo.getBSSID() : "");
                builder.setTiltAlarm(String.valueOf(isTiltAlarm ? 1 : 0));
                builder.setStillAlarm(String.valueOf(isStillAlarm ? 1 : 0));
                builder.setRunningAlarm(String.valueOf(isRunningAlarm ? 1 : 0));
                builder.setDuressAlarm(String.valueOf(isDuressAlarm ? 1 : 0));
                builder.setTimeStamp(jsObj.get("timestamp").toString());
                builder.setLineNumber(String.valueOf(line));
                builder.setAlertType(alertType);
                if (location != null) {
                    builder.setLatitude(location.getLatitude() + "");
                    builder.setLongitude(location.getLongitude() + "");
                } else {
                    builder.setLatitude("NA");
                    builder.setLongitude("NA");
                }
                message = builder.alarmEventXml();
            }
        } catch (JSONException ex) {
            LogUtil.logError(moduleName, className, "getSafeEventData", "JSONException:" + ex.toString());
            ex.printStackTrace();
        }


        return message;
    }

    /**
     * In JSON the call data is nested: the top level holds line, lineinfo holds keynum, dirnum,
     * linestate and callinfo, and callinfo holds the call fields. XML sets every field flat.
     */
    private String buildStateChangeData(String line, String directoryNumber, String callReference, String callState,
                                        String lineState, String callType, String callDuration, String calledPartyName,
                                        String calledPartyNumber, String callingPartyName, String callingPartyNumber) {
        JSONObject jsObj = this.buildBaseEventData();
        String message = "";
        try {
            String formatType = settings.getWebApiFormatType();
            if (formatType.compareTo("JSON") == 0) {
                JSONObject lineInfoObj = new JSONObject();
                JSONObject callInfoObj;
                jsObj.put("event", "CallStateChangeEvent".toLowerCase());
                // The same line value is written twice, as the top-level line and as
                // lineinfo.keynum.
                jsObj.put("line", line);
                lineInfoObj.put("keynum", line);
                lineInfoObj.put("dirnum", directoryNumber);
                lineInfoObj.put("linestate", lineState);
                callInfoObj = new JSONObject();
                callInfoObj.put("callstate", callState);
                callInfoObj.put("type", callType);
                callInfoObj.put("reference", callReference);
                // The match ignores case, so "DISCONNECTED" also takes this branch. A disconnected
                // call reports only its duration, and any other state reports the four party
                // fields and no duration.
                if ("Disconnected".equalsIgnoreCase(callState))
                    callInfoObj.put("duration", callDuration);
                else {
                    callInfoObj.put("calledpartyname", calledPartyName);
                    callInfoObj.put("calledpartydirnum", calledPartyNumber);
                    callInfoObj.put("callingpartyname", callingPartyName);
                    callInfoObj.put("callingpartydirnum", callingPartyNumber);
                }
                lineInfoObj.put("callinfo", callInfoObj);
                jsObj.put("lineinfo", lineInfoObj);
                message = jsObj.toString();
            } else {
                // Unlike JSON, XML sets duration and all party fields whatever the call state is.
                XmlBuilder builder = new XmlBuilder();
                builder.setRootTag("CallStateChangeEvent");
                builder.setPhoneIp(jsObj.get("PhoneIp").toString());
                builder.setCellularIp(jsObj.get("CellularIp").toString());
                builder.setMacAddress(jsObj.get("mac").toString());
                builder.setCallReference(callReference);
                builder.setLineDirNum(directoryNumber);
                builder.setLineState(lineState);
                builder.setCallState(callState);
                builder.setCallType(callType);
                builder.setCallingPartyName(callingPartyName);
                builder.setCallingPartyNumber(callingPartyNumber);
                builder.setCalledPartyName(calledPartyName);
                builder.setCalledPartyNumber(calledPartyNumber);
                builder.setCallDuration(callDuration);
                builder.setTimeStamp(jsObj.get("timestamp").toString());
                builder.setLineNumber(line);
                message = builder.stateChangeEventXml();
            }
        } catch (JSONException ex) {
            LogUtil.logError(moduleName, className, "getStateChangeData", "JSONException:" + ex.toString());
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * The list keeps the order of the settings list. Entries whose selectUrl gives null or ""
     * for this event are skipped, so the result can be empty.
     */
    private ArrayList<String> getUrlsToNotify(String event) {
        // The notification list is fetched from settings on each call, so edits to it apply to the
        // next event.
        ArrayList<String> uriToNotify = new ArrayList<>();
        // get the list and loop through it to check for the EVENT
        ArrayList<PushEventState> notificationDataList = settings.getNotificationUrlList();
        for (PushEventState notificationData : notificationDataList) {
            LogUtil.logDebug(moduleName, className, "getURLsToNotify", " Notification data :  ALL:"
                    + notificationData.getForwarded() + " None:" + notificationData.getPaused());
            // selectUrl decides per entry whether this event key applies. It returns the target
            // URL, or null or "" to leave the entry out.
            String eventInfo = notificationData.selectUrl(event);
            if ((eventInfo != null) && (!eventInfo.isEmpty()))
                uriToNotify.add(eventInfo);
        }
        return uriToNotify;
    }


    /**
     * Uses the same filter as getUrlsToNotify, but over a list supplied by the caller instead of
     * the settings list. Order follows the given list, and the result can be empty.
     */
    private ArrayList<String> getUpdatedRegistrationUrls(String eventName, ArrayList<PushEventState> notificationDataList) {
        ArrayList<String> urls= new ArrayList<>();
        for (PushEventState notificationData : notificationDataList) {
            LogUtil.logDebug(moduleName, className, "getUpdatedRegistrationEventURLs", " Notification data :  ALL:"
                    + notificationData.getForwarded() + " None:" + notificationData.getPaused());
            String eventInfo = notificationData.selectUrl(eventName);
            if ((eventInfo != null) && (!eventInfo.isEmpty())) {
                urls.add(eventInfo);
            }
        }
        return urls;
    }

    /**
     * Returns as soon as the threads are started. Nothing waits for them, so posts to different
     * URLs may finish in any order, and results reach only the log.
     */
    private void postToUrls(final ArrayList<String> urls, final String message) {
        // An empty list starts no threads, so the event is silently dropped apart from the
        // caller's debug log.
        for (urlIndex = 0; urlIndex < urls.size(); urlIndex++) {
            // Each URL gets its own thread, so one slow or failing endpoint does not delay the
            // others.
            new Thread(new Runnable() {
                // captured when the runnable is created, before the loop moves on
                private final int index = urlIndex;

                @Override
                public void run() {
                    LogUtil.logDebug(moduleName, className, "postToEventURIs", "Data to be send on URL:" + urls.get(index));
                    // Exceptions are caught inside the thread and logged. A false result from
                    // sendPost is logged the same way and not retried.
                    try {
                        boolean success = WebConnector.getInstance().sendPost(message, urls.get(index));
                        if (success) {
                            LogUtil.logDebug(moduleName, className, "postToEventURIs", "Responded to configured URI");
                        } else {
                            LogUtil.logDebug(moduleName, className, "postToEventURIs", "Unable to respond to configured URI");
                        }
                    } catch (Exception ex) {
                        LogUtil.logError(moduleName, className, "postToEventURIs", "Exception:" + ex.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Builds the message first and then looks up the URLs. The debug log runs after the threads
     * start, so it can appear before or after the posts complete.
     */
    public void postUserLoginChangeEvent(boolean isLoginOut, int lineNumber) {
        String data = buildLoginEventData(isLoginOut, lineNumber);
        ArrayList<String> urlsToNotify = getLoginUrls();
        postToUrls(urlsToNotify, data);
        LogUtil.logDebug(moduleName, className, "postUserLoginChangeEvent",
                "data:" + data + "Urls:" + urlsToNotify.toString());
    }

    /**
     * Only a registration uses the caller's list, filtered by the "registration" key. An
     * unregistration ignores that list and reads the settings list through getUnregistrationUrls.
     */
    public void postUpdatedRegistrationEvent(boolean isRegistered, int lineNumber, ArrayList<PushEventState> notificationDataList) {
        String data = buildRegistrationEventData(isRegistered, lineNumber);
        ArrayList<String> urlsToNotify;
        if (isRegistered) {
            urlsToNotify = getUpdatedRegistrationUrls("registration", notificationDataList);
        } else {
            urlsToNotify = getUnregistrationUrls();
        }
        postToUrls(urlsToNotify, data);
        LogUtil.logDebug(moduleName, className, "readyToPostUpdatedRegistrationCallEvent",
                "data:" + data + "Urls:" + urlsToNotify.toString());
    }

    /**
     * Passes true so the payload is named as an incoming call; the party fields are passed through
     * unchanged.
     */
    public void postIncomingCallEvent(String callingPartyName, String callingPartyNumber,
                                      String calledPartyName, String calledPartyNumber, String line) {
        String data = buildCallEventData(true, callingPartyName, callingPartyNumber,
                calledPartyName, calledPartyNumber, line);
        ArrayList<String> urlsToNotify = getIncomingUrls();
        postToUrls(urlsToNotify, data);
        LogUtil.logDebug(moduleName, className, "postIncomingCallEvent",
                "data:" + data + "Urls:" + urlsToNotify.toString());
    }

    /**
     * Identical to the incoming path except for the false flag and the "outgoing" URL key.
     */
    public void postOutgoingCallEvent(String callingPartyName, String callingPartyNumber,
                                      String calledPartyName, String calledPartyNumber, String line) {
        String data = buildCallEventData(false, callingPartyName, callingPartyNumber,
                calledPartyName, calledPartyNumber, line);
        ArrayList<String> urlsToNotify = getOutgoingUrls();
        postToUrls(urlsToNotify, data);
        LogUtil.logDebug(moduleName, className, "postOutgoingCallEvent",
                "data:" + data + "Urls:" + urlsToNotify.toString());
    }

    /**
     * Unlike postUpdatedRegistrationEvent, both branches here take their URLs from the settings
     * list.
     */
    public void postRegistrationCallEvent(boolean isRegistered, int lineNumber) {
        String data = buildRegistrationEventData(isRegistered, lineNumber);
        ArrayList<String> urlsToNotify;
        if (isRegistered) {
            urlsToNotify = getRegistrationUrls();
        } else {
            urlsToNotify = getUnregistrationUrls();
        }
        postToUrls(urlsToNotify, data);
        LogUtil.logDebug(moduleName, className, "postRegistrationCallEvent",
                "data:" + data + "Urls:" + urlsToNotify.toString());
    }


    /**
     * With GPS on, posting is deferred to the location callback. With GPS off, the event is posted
     * at once with "NA" coordinates.
     */
    public void postSafeEvent(final boolean isDuressAlarm, final boolean isRunningAlarm, final boolean isTiltAlarm,
                              final boolean isStillAlarm, final String alertType) {
        LogUtil.logDebug(moduleName, className, "postSafeEvent", "");

        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; a network-based provider does not count as enabled
        // here.
        boolean enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (enable) {
            // The anonymous handler is not stored anywhere. The event is built and posted only
            // inside onLocation, so nothing is sent from this branch until that callback runs, and
            // the URL list is read at that later time.
            new LocationHandler() {
                @Override
                protected void onLocation(Location location) {
                    LogUtil.logDebug(moduleName, className, "updateLocation", "Location - " + location);
                    String data = buildSafeEventData(isDuressAlarm, isRunningAlarm,
                            isTiltAlarm, isStillAlarm, location, alertType);
                    ArrayList<String> urlsToNotify = getSafeAlarmUrls();
                    postToUrls(urlsToNotify, data);
                    LogUtil.logDebug(moduleName, className, "postSafeEvent",
                            "data:" + data + "Urls:" + urlsToNotify.toString());
                }
            };
        } else {
            LogUtil.logDebug(moduleName, className, "postSafeEvent", "Location is turned off");
            // A null location makes buildSafeEventData write "NA" for latitude and longitude in
            // either format.
            String data = buildSafeEventData(isDuressAlarm, isRunningAlarm, isTiltAlarm, isStillAlarm, null, alertType);
            ArrayList<String> urlsToNotify = getSafeAlarmUrls();
            postToUrls(urlsToNotify, data);
            LogUtil.logDebug(moduleName, className, "postSafeEvent", "data:" + data + "Urls:" + urlsToNotify.toString());
        }
    }


    /**
     * The call state passed here decides which call fields the JSON form carries; see
     * buildStateChangeData.
     */
    public void postStateChangeEvent(String line, String directoryNumber, String callReference, String callState,
                                     String lineState, String callType, String callDuration, String calledPartyName,
                                     String calledPartyNumber, String callingPartyName, String callingPartyNumber) {
        String data = buildStateChangeData(line, directoryNumber, callReference, callState,
                lineState, callType, callDuration, calledPartyName, calledPartyNumber, callingPartyName, callingPartyNumber);
        ArrayList<String> urlsToNotify = getStateChangeUrls();
        postToUrls(urlsToNotify, data);
        LogUtil.logDebug(moduleName, className, "postStateChangeEvent",
                "data:" + data + "Urls:" + urlsToNotify.toString());
    }

    /**
     * Each lookup helper maps to a fixed key, and that text must match what
     * PushEventState.selectUrl checks.
     */
    private ArrayList<String> getIncomingUrls() {
        return getUrlsToNotify("incoming");
    }

    /**
     * Used only by postUserLoginChangeEvent.
     */
    private ArrayList<String> getLoginUrls() {
        // The key passed to selectUrl is "isLoginOut", not a login-specific name. Matching
        // entries must use this exact text.
        return getUrlsToNotify("isLoginOut");
    }

    private ArrayList<String> getOutgoingUrls() {
        return getUrlsToNotify("outgoing");
    }

    /**
     * Uses the same "registration" key that postUpdatedRegistrationEvent applies to its
     * caller-supplied list.
     */
    private ArrayList<String> getRegistrationUrls() {
        return getUrlsToNotify("registration");
    }

    /**
     * Called from both safety alarm paths, in the GPS-off branch right away and in the location
     * callback later.
     */
    private ArrayList<String> getSafeAlarmUrls() {
        return getUrlsToNotify("safealarm");
    }

    private ArrayList<String> getStateChangeUrls() {
        return getUrlsToNotify("statechange");
    }

    /**
     * Both registration post methods use this when isRegistered is false.
     */
    private ArrayList<String> getUnregistrationUrls() {
        return getUrlsToNotify("unregistration");
    }
}
