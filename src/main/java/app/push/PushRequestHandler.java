/*
 * Handles HTTP POST push requests: after authorisation it reads the body and tries three outcomes
 * in order, stopping at the first that succeeds. First a notifyExternalApp attribute wakes one
 * package by broadcast. Next, targets listed for NotifyXmlHandler get broadcasts. Otherwise the
 * body's priority and type are parsed, and the message is either sent to a service or split into
 * key/value pairs for TelephoneHandler. Request data is kept in instance fields that each helper
 * fills or reads in turn, so the helpers depend on the order handle calls them.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cisco.webapi.R;

import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import org.apache.hc.core5.http.io.entity.EntityUtils;

import org.apache.hc.core5.http.io.HttpRequestHandler;

import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ParseException;

import app.telephony.LogUtil;

import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.message.RequestLine;

import notify.NotifyXmlHandler;
import notify.NotifyXmlHandler.NotifyTarget;

import org.apache.hc.core5.http.protocol.HttpContext;

import webapi.WebApiSettings;

import java.io.IOException;
import java.io.StringReader;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PushRequestHandler implements HttpRequestHandler {

    /**
     * Log tag.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * HTTP status.
     */
    private static int httpStatus = 200;

    /**
     * Fields
     */
    private Context context;
    /**
     * Used for broadcasts and resource strings; handle copies it into context, which only
     * startPushService reads.
     */
    private final Context appContext;
    private final Authenticator authChecker;
    private final WebApiSettings settings;
    /**
     * Holds the raw body until stripWrapper replaces it with the inner text; for URL messages
     * deliverPushMessage may then prefix the root URL.
     */
    private String message = "";
    /**
     * Stays -1 until resolvePriority maps the name: critical 0, high 1, important 2, normal 3.
     */
    private int priority = -1;
    /**
     * Taken from the parser's element type: 0 for URL, 1 for Data, -1 when neither element closed.
     */
    private int messageType = -1;
    private String priorityName = null;
    private int volumeTag = -1;
    private boolean vibrate = true;
    private String ringtone = null;
    private int duration = 0;
    /**
     * When true, isAuthorized accepts the request without calling the authenticator.
     */
    private boolean skipRealmCheck = false;

    /**
     * Constructor
     */
    public PushRequestHandler(Context context) {
        // Authenticator and WebApiSettings are singletons fetched once and reused for every
        // request.
        appContext = context;
        authChecker = Authenticator.getInstance();
        settings = WebApiSettings.getInstance();
    }

    private boolean isAuthorized(Header authHeader, ClassicHttpResponse response,
                                 RequestLine requestLine) {
        // The || short-circuits, so checkAuth is not called at all when skipRealmCheck is true.
        return skipRealmCheck || authChecker.checkAuth(authHeader, response, requestLine,
                Authenticator.Realm.PUSH_REALM);
    }

    private boolean isPriorityAccepted() {
        String mPriority = settings.getPushMessagePriority();
        // Setting names are matched case-sensitively, and a null setting throws
        // NullPointerException from the switch. For example, with "High" only priority 1 passes,
        // so a critical message (0) is rejected; an unrecognised setting rejects every priority.
        switch (mPriority) {
            case "All":
                return true;
            case "Normal":
                return priority == 3;
            case "High":
                return priority == 1;
            case "Important":
                return priority == 2;
            case "Critical":
                return priority == 0;
            default:
                break;
        }

        return false;
    }

    /**
     * Uses the context field, which handle assigns before any delivery. The timestamp is
     * taken at dispatch, not at receipt.
     */
    private void startPushService() {
        Intent intent = new Intent();
        // The service is addressed by explicit package and class name. The extras carry the
        // message after stripWrapper and any root-URL prefix, plus the fields parseWithXmlParser
        // and resolvePriority set.
        intent.setClassName("com.cisco.webapi", "com.welviro.slnkwebapi.PushMessageService");
        intent.putExtra("message", message);
        intent.putExtra("type", messageType);
        intent.putExtra("priority", priority);
        intent.putExtra("timestamp", System.currentTimeMillis());
        intent.putExtra("volumeTag", volumeTag);
        intent.putExtra("vibrate", vibrate);
        intent.putExtra("ringtone", ringtone);
        intent.putExtra("duration", duration);
        context.startService(intent);
    }

    /**
     * Parses the whole body, not the stripped message. A parse failure returns false so later
     * stages still run. Returning true makes handle stop without sending a response body.
     * That includes the case where notifyExternalApp is present but empty.
     */
    private boolean broadcastToThirdParty() {
        LogUtil.logDebug("WebAPI", logTag, "execBroadcastToThirdParty", "");

        /* Create xml parser object */
        try {
            // A new parser and handler are built per call, so no handler values carry over from an
            // earlier request. The entity resolver below turns any external entity into empty
            // input, so referenced entities are not fetched.
            final SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            final XMLReader xmlReader = saxParser.getXMLReader();
            /* Do not resolve external entities */
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            final PushXmlHandler pushXmlHandler = new PushXmlHandler();
            xmlReader.setContentHandler(pushXmlHandler);
            try {
                xmlReader.parse(new InputSource(new StringReader(message)));
                final String notifyExternalApp = pushXmlHandler.getNotifyExternalApp();

                /* Check for the external application to wake up */
                if (!TextUtils.isEmpty(notifyExternalApp)) {
                    LogUtil.logInfo("WebAPI", logTag, "execBroadcastToThirdParty",
                            "Wake up call to :" + notifyExternalApp);

                    Intent intent = new Intent("com.cisco.intent.action.WEB_API_UPDATE");
                    intent.setPackage(notifyExternalApp);
                    // Delivery is limited to that package and to receivers holding the permission,
                    // sent as the current user.
                    appContext.sendBroadcastAsUser(intent, android.os.Process.myUserHandle(),
                            "cisco.permission.THIRD_PARTY_APP_UPDATE");
                    return true;
                } else if (TextUtils.isEmpty(notifyExternalApp)
                        && pushXmlHandler.getNotifyIndex() != -1) {
                    LogUtil.logInfo("WebAPI", logTag, "execBroadcastToThirdParty",
                            "notifyExternalApp value is empty");
                    return true;
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        } catch (SAXException | ParserConfigurationException ex) {
            ex.printStackTrace();
        }
        // Also reached when the body has no notifyExternalApp attribute at all, letting handle go
        // on to sendXmlNotifications.
        return false;
    }

    /**
     * Attributes are parsed from the full body before stripWrapper runs, because stripping
     * discards the tags that carry them. Each later step returns false on failure, which handle
     * turns into the failure response.
     */
    private Boolean deliverPushMessage(String contentType) {
        // A null content type takes the regular path; the WebX comparison ignores case.
        boolean isWebXMessage = false;

        /* Push messages of the WebX content type are dispatched as key/value pairs */
        if (contentType != null
                && contentType.equalsIgnoreCase("application/x-com-welviro-webx")) {
            LogUtil.logInfo("WebAPI", logTag, "execPushMessage", "application/x-com-welviro-webx");
            messageType = 2;
            isWebXMessage = true;
        }

        /* Parse the attributes and remove the wrapper element */
        if (!parseWithXmlParser() || !stripWrapper()) {
            return false;
        }

        if (!resolvePriority()) /* Define message priority */ {
            return false;
        }

        if (!isPriorityAccepted()) /* Is push service accepting this message priority? */ {
            return false;
        }

        /* Trigger the service to send the Push message */
        if (isWebXMessage) {
            return dispatchKeyValuePairs(priority);
        } else { /* Append Root URL */
            // The root URL is prepended only to URL-type messages and with no separator: root "R/"
            // and message "page.xml" give "R/page.xml".
            if (messageType == 0 && settings.getPushServerRootUrl() != null
                    && !settings.getPushServerRootUrl().isEmpty()) {
                message = settings.getPushServerRootUrl() + message;
            }

            startPushService();

            return true;
        }
    }

    /**
     * Copies the handler's values into fields; every call overwrites all six, so a previous
     * request's settings do not carry over.
     */
    private boolean parseWithXmlParser() {
        LogUtil.logDebug("WebAPI", logTag,
                "execPushMessageViaParser", "");

        /* Create xml parser object */
        try {
            final SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            final XMLReader xmlReader = saxParser.getXMLReader();
            /* Do not resolve external entities */
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            final PushXmlHandler pushXmlHandler = new PushXmlHandler();
            xmlReader.setContentHandler(pushXmlHandler);
            try {
                // Malformed XML raises SAXException, caught by the outer block, so
                // deliverPushMessage fails before priority is examined.
                xmlReader.parse(new InputSource(new StringReader(message)));
                priorityName = pushXmlHandler.getPriority();
                volumeTag = pushXmlHandler.getVolume();
                messageType = pushXmlHandler.getElementType();
                vibrate = pushXmlHandler.getVibrate();
                ringtone = pushXmlHandler.getRingtone();
                duration = pushXmlHandler.getDuration();

                LogUtil.logDebug("WebAPI", logTag,
                        "execPushMessageViaParser",
                        " priority : " + priorityName + " Volumetag:" + volumeTag
                                + " MessageType:" + messageType);
                LogUtil.logDebug("WebAPI", logTag,
                        "execPushMessageViaParser",
                        "Raw Message :" + message);
            } catch (final IOException ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (SAXException | ParserConfigurationException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The body must begin exactly with the wrapper tag; a leading XML declaration or whitespace
     * returns false. The inner text is cut as a string, not parsed, so entities such as &amp; stay
     * escaped. For example, "<WelviroIPPhone><Data priority=\"normal\">hi</Data>..." becomes
     * "hi".
     */
    private boolean stripWrapper() {
        LogUtil.logDebug("WebAPI", logTag,
                "execPushMessageViaStringSplitting", "");
        boolean returned = false;

        if (message.startsWith("<WelviroIPPhone>")) {
            message = message.substring(
                    (message.indexOf("<WelviroIPPhone>")
                            + "<WelviroIPPhone>".length()));
            returned = true;

            if (message.startsWith("<Data")) {
                // The start is the first ">" after "<Data". Math.max keeps the end from falling
                // below the start when "</Data>" is missing (indexOf gives -1), so an unclosed
                // element yields an empty message instead of an exception.
                message = message.substring(
                        (message.indexOf(">") + 1), Math.max(message.indexOf(">") + 1, message.indexOf("</Data>")));
            } else if (message.startsWith("<URL")) {
                message = message.substring(
                        (message.indexOf(">") + 1), Math.max(message.indexOf(">") + 1, message.indexOf("</URL>")));
            }

            // When the text after the wrapper starts with neither Data nor URL, the remainder,
            // including the closing wrapper tag, is kept and true is still returned.
            LogUtil.logDebug("WebAPI", logTag,
                    "execPushMessageViaStringSplitting", "Raw Message :" + message);
        }

        return returned;
    }

    /**
     * Pairs are applied in case-insensitive key order, and processing stops at the first pair
     * TelephoneHandler rejects; an empty list returns true.
     */
    private boolean dispatchKeyValuePairs(final int priority) {
        final ArrayList<BasicNameValuePair> arrayList = parseKeyValuePairs(message);
        Collections.sort(arrayList, PushRequestHandler::compareByKey);

        boolean result = true;

        for (final BasicNameValuePair keyValuePair : arrayList) {
            // Each pair is sent with the same message-wide volume, priority, vibrate and duration
            // values.
            result = TelephoneHandler.getInstance().handleRequest(keyValuePair, volumeTag, priority,
                    vibrate, duration);

            if (!result) {
                break;
            }
        }
        return result;
    }

    /**
     * Splits text of the form key:value with pairs separated by CRLF: "b:2\r\na:1" gives (b,2)
     * then (a,1). Only the first colon of each pair splits it, so later colons stay in the value,
     * and trailing text without a colon is dropped. A line lacking a colon is not skipped: in
     * "x\r\na:1" the key becomes "x\r\na".
     */
    private static ArrayList<BasicNameValuePair> parseKeyValuePairs(String messageBody) {
        final ArrayList<BasicNameValuePair> returnVal = new ArrayList<>();

        while (!messageBody.isEmpty()) {
            String tailMessage;
            String message;

            if (messageBody.contains(":")) {
                final String key = messageBody.substring(0, messageBody.indexOf(":"));

                messageBody = messageBody.substring(key.length() + 1);

                if (messageBody.contains("\r\n")) {
                    message = messageBody.substring(0, messageBody.indexOf("\r\n"));

                    // The +2 skips the CRLF separator itself.
                    tailMessage = messageBody.substring(message.length() + 2);
                } else {
                    message = messageBody;
                    tailMessage = "";
                }
                returnVal.add(new BasicNameValuePair(key, message));

                messageBody = tailMessage;
            } else {
                messageBody = "";
            }
        }

        return returnVal;
    }

    /**
     * A single Intent is reused for all targets. Its extras are cleared for each target, so each
     * broadcast carries only that target's event and extras. True is returned only when at least
     * one target was listed.
     */
    private boolean sendXmlNotifications() {
        // Runs before deliverPushMessage, so message still holds the whole body here.
        LogUtil.logDebug("WebAPI", logTag, "notifyOtherApps", "");

        /* Create xml parser object */
        try {
            final SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            final XMLReader xmlReader = saxParser.getXMLReader();
            /* Do not resolve external entities */
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            final NotifyXmlHandler notifyXmlHandler = new NotifyXmlHandler();
            xmlReader.setContentHandler(notifyXmlHandler);
            try {
                xmlReader.parse(new InputSource(new StringReader(message)));
                final ArrayList<NotifyTarget> notifyApps = notifyXmlHandler.getTargets();
                // A null or empty target list returns false, letting handle fall through to normal
                // delivery.
                if (notifyApps != null && !notifyApps.isEmpty()) {
                    final Intent intent = new Intent("com.cisco.intent.action.WEB_API_UPDATE");
                    for (final NotifyTarget notifyTarget : notifyApps) {
                        intent.setPackage(notifyTarget.getPackageName());
                        intent.replaceExtras((Bundle) null);
                        intent.putExtra("com.cisco.intent.extra.EVENT", notifyTarget.getEvent());
                        intent.putExtras(notifyTarget.getExtras());
                        appContext.sendBroadcastAsUser(intent, android.os.Process.myUserHandle(),
                                "cisco.permission.THIRD_PARTY_APP_UPDATE");
                    }
                    LogUtil.logInfo("WebAPI", logTag, "notifyOtherApps",
                            "Notification sent to all applications");
                    return true;
                } else {
                    LogUtil.logInfo("WebAPI", logTag, "notifyOtherApps",
                            "No applications to notify");
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
                LogUtil.logTodoError("WebAPI", ex.getLocalizedMessage());
            }
        } catch (SAXException | ParserConfigurationException ex) {
            LogUtil.logTodoError("WebAPI", ex.getLocalizedMessage());
        }
        return false;
    }

    private boolean resolvePriority() {
        // A URL or Data element without a priority attribute leaves priorityName null, which is
        // treated as critical (0). If no such element appeared, the name stays an empty string,
        // matches no case, and the message is rejected.
        if (this.priorityName != null) {
            if (this.priorityName.compareToIgnoreCase("critical") == 0) {
                priority = 0;
            } else if (this.priorityName.compareToIgnoreCase("high") == 0) {
                priority = 1;
            } else if (this.priorityName.compareToIgnoreCase("important") == 0) {
                priority = 2;
            } else if (this.priorityName.compareToIgnoreCase("normal") == 0) {
                priority = 3;
            } else {
                return false;
            }
        } else {
            LogUtil.logInfo("WebAPI", logTag, "setPriority", " priority is NULL");
            priority = 0;
        }

        return true;
    }

    @Override
    public void handle(ClassicHttpRequest httpRequest, ClassicHttpResponse httpResponse,
                             HttpContext requestContext) {
        String responseMsg = "";

        // Only the first Authorization header is passed to the authenticator.
        Header authHeader = httpRequest.getFirstHeader("Authorization");
        RequestLine requestLine = new RequestLine(httpRequest);

        httpStatus = 200;
        this.context = appContext;

        // The method is compared ignoring case; anything but POST gets status 400 and no body.
        if (requestLine.getMethod().equalsIgnoreCase("post")) {
            if (!isAuthorized(authHeader, httpResponse, requestLine)) {
                // Unauthorised requests end here without a body; any response changes are left to
                // checkAuth.
                return;
            }

            final HttpEntity entity = httpRequest.getEntity();
            if (entity != null) // If messagebody exists
            {
                final String contentType = entity.getContentType();

                try {
                    // If reading fails, only an error is logged and message keeps its previous
                    // value.
                    this.message = EntityUtils.toString(entity);
                } catch (final ParseException ex) {
                    LogUtil.logError("WebAPI", logTag, "handle", "ParseException:" + ex.toString());
                } catch (final IOException ex) {
                    LogUtil.logError("WebAPI", logTag, "handle", "IOException:" + ex.toString());
                }

                if (this.message != null) {
                    if (broadcastToThirdParty())
                    /* Check for the external application listeners */ {
                        return;
                    }
                    // A successful notification also returns before any body is written, so normal
                    // delivery is skipped.
                    if (sendXmlNotifications() /* Notify the applications listed in the XML */) {
                        return;
                    }

                    if (deliverPushMessage(contentType)) {
                        LogUtil.logInfo("WebAPI", logTag, "handle", "message_accepted");
                        responseMsg = appContext.getResources().getString(R.string.message_accepted);
                    } else {
                        responseMsg = appContext.getResources().getString(R.string.message_failed);
                        // Only failures set the code, using the shared httpStatus (200 unless
                        // setHttpStatus changed it during this request); success keeps the
                        // response's existing code.
                        httpResponse.setCode(httpStatus);
                    }
                } else {
                    responseMsg = appContext.getResources().getString(R.string.no_enclosed_message);
                }
            } else {
                responseMsg = appContext.getResources().getString(R.string.no_enclosed_message);
            }
            // Reached for every authorised POST not handled by a broadcast, including requests
            // without a body.
            WebAPIUtils.writeBody(httpResponse, responseMsg);
        } else {
            httpResponse.setCode(400);
        }
    }

    private static int compareByKey(final BasicNameValuePair keyValuePair1,
                                    final BasicNameValuePair keyValuePair2) {
        // Collections.sort is stable, so pairs whose keys are equal ignoring case keep their
        // original order.
        return keyValuePair1.getName().compareToIgnoreCase(keyValuePair2.getName());
    }

    /**
     * The value is shared by all handler instances. It is used only if the current request fails
     * delivery, and the next handle resets it to 200.
     */
    public static void setHttpStatus(int status) {
        httpStatus = status;
    }
}
