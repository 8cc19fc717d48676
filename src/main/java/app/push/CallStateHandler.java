/*
 * Answers an HTTP GET with the current call state of every SIP account line. handle checks the
 * method and authorization, points the shared context field at the application context, and, if
 * SIP is enabled, calls buildCallStateResponse. That method reads the accounts provider, then for
 * each account queries its calls that are neither NULL nor DISCONNECTED. Each call's CallState and
 * MediaState are turned into a state name by calculateCallState. The result is emitted as JSON
 * (per-call objects from buildActiveCallInfo) or as XML (LineInfo objects rendered by XmlBuilder),
 * depending on the configured format type. When the polling respond method is "URL", the body is
 * posted to the configured URL and the HTTP reply only reports whether that post succeeded.
 */
package app.push;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.apache.hc.core5.http.io.HttpRequestHandler;
import app.telephony.CallState;
import app.telephony.LogUtil;
import app.telephony.MediaState;
import app.telephony.ProviderUris;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import net.WebConnector;
import org.apache.hc.core5.http.message.RequestLine;
import org.apache.hc.core5.http.protocol.HttpContext;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallStateHandler implements HttpRequestHandler
{
    private static final String className = MethodHandles.lookup().lookupClass().getSimpleName();
    private final String logTag = "WebAPI";

    private final Authenticator webApiAuthMgr;
    /**
     * Not final: handle copies appContext into it on each request, and buildCallStateResponse
     * reads it to obtain a ContentResolver.
     */
    private Context context;
    private final Context appContext;
    private final WebApiSettings settings;

    public CallStateHandler(Context appContext)
    {
        this.appContext = appContext;
        this.webApiAuthMgr = Authenticator.getInstance();
        this.settings = WebApiSettings.getInstance();
    }

    /**
     * Which party the local account fills depends on direction. For an incoming call the local
     * account is the called party and the far end is the calling party; for an outgoing call the
     * two are swapped. Returns null if any put throws JSONException.
     */
    private JSONObject buildActiveCallInfo(
            boolean incoming,
            int ref,
            String callState,
            String localUserName,
            String localUserNum,
            String farUserName,
            String farUserNum,
            long timerSec)
    {
        JSONObject activeCallInfo;
        try
        {
            activeCallInfo = new JSONObject();
            activeCallInfo.put("callReference", ref);
            activeCallInfo.put("callState", callState);
            if (incoming)
            {
                activeCallInfo.put("callType", "Incoming");
                activeCallInfo.put("calledPartyName", localUserName);
                activeCallInfo.put("calledPartyNumber", localUserNum);
                activeCallInfo.put("callingPartyName", farUserName);
                activeCallInfo.put("callingPartyNumber", farUserNum);
            }
            else
            {
                activeCallInfo.put("callType", "Outgoing");
                activeCallInfo.put("calledPartyName", farUserName);
                activeCallInfo.put("calledPartyNumber", farUserNum);
                activeCallInfo.put("callingPartyName", localUserName);
                activeCallInfo.put("callingPartyNumber", localUserNum);
            }

            // The duration is whole seconds, already truncated by the caller.
            activeCallInfo.put("callDuration", timerSec);
        }
        catch (JSONException e)
        {
            LogUtil.logError(logTag, className, "buildJSONactiveCallInfo", "Exception: " + e.toString());
            activeCallInfo = null;
        }

        return activeCallInfo;
    }

    /**
     * Maps a call's signalling state, media state, direction, conference flag and last response
     * code to the state name that is reported. A state that cannot be mapped with certainty gets
     * "NeedToResolve".
     */
    private String calculateCallState(boolean incoming,
                                      boolean conf,
                                      CallState lineCallState,
                                      MediaState mediaState,
                                      int respCode)
    {

        String strLineCallState;
        switch (lineCallState)
        {
            // The calls query excludes NULL and DISCONNECTED, so this "Idle" branch and its
            // warning are reached only if such a row gets through.
            case CALL_STATE_NULL:
                // fall through
            case CALL_STATE_DISCONNECTED:
                strLineCallState = "Idle";
                LogUtil.logWarning(logTag, className, "calculateCallState",
                        "invalid phone state=" + lineCallState);
                break;

            case CALL_STATE_CALLING:
                strLineCallState = "Setup";
                break;
            case CALL_STATE_INCOMING:
                strLineCallState = "Offering";
                break;
            case CALL_STATE_EARLY:
                // An incoming call in the early state is still "Offering". For an outgoing call,
                // response code 180 gives "Ringback" and any other code, for example 183, gives
                // "NeedToResolve".
                if (incoming) {
                    strLineCallState = "Offering";
                } else {
                    if (respCode == 180) {
                        strLineCallState = "Ringback";
                    } else {
                        strLineCallState = "NeedToResolve";
                    }
                }
                break;

            case CALL_STATE_CONNECTING:
                strLineCallState = "NeedToResolve";
                break;
            // In a confirmed call the media state chooses between held and active, and conf
            // chooses the conference variant. For example, conf=true with MEDIA_STATE_LOCAL_HOLD
            // yields "CallConfHold", while conf=false with MEDIA_STATE_REMOTE_HOLD yields
            // "CallHeld".
            case CALL_STATE_CONFIRMED:
                switch (mediaState)
                {
                    case MEDIA_STATE_ACTIVE:
                        strLineCallState = conf ? "CallConference" : "Connected";
                        break;
                    case MEDIA_STATE_LOCAL_HOLD:
                        strLineCallState = conf ? "CallConfHold" : "CallHold";
                        break;
                    case MEDIA_STATE_REMOTE_HOLD:
                        strLineCallState = conf ? "CallConfHeld" : "CallHeld";
                        break;
                    default:
                        strLineCallState = "NeedToResolve";
                        LogUtil.logWarning(logTag, className, "calculateCallState",
                                "invalid media state=" + mediaState);
                        break;
                }
                break;
            // Any CallState constant not listed above is reported as "Unknown State" and logged.
            default:
                strLineCallState = "Unknown State";
                LogUtil.logWarning(logTag, className, "calculateCallState",
                        "Unknown phone state=" + lineCallState);
                break;
        }

        return strLineCallState;
    }

    /**
     * context must be set before this runs. handle assigns it on every request.
     */
    private String buildCallStateResponse()
    {
        LogUtil.logInfo(logTag, className, "callStateHandlerResponse", "building rsp message");
        ContentResolver cr = context.getContentResolver();
        String rspMsg;
        JSONArray callStateEvents = new JSONArray();
        JSONObject callStateEvent;
        ArrayList<LineInfo> lines = new ArrayList<>();
        LineInfo line;
        XmlBuilder builder = new XmlBuilder();

        // Only accounts with pjAccount >= 0 become lines. If the cursor is null, no lines are
        // built: JSON output is then an empty array "[]", and XML output gets an empty lines list.
        Cursor acctcursor = cr.query(ProviderUris.accountsUri, null, "pjAccount>=0", null, null);
        if (acctcursor != null)
        {
            for (acctcursor.moveToFirst(); !acctcursor.isAfterLast(); acctcursor.moveToNext())
            {
                // create a LineInfo object for the current line
                line = new LineInfo();

                int localPjAccountId = acctcursor.getInt(acctcursor.getColumnIndex("_id"));
                // The reported line key is the row _id plus one, so _id 0 becomes line key 1.
                int lineKey = localPjAccountId;
                lineKey++;
                // lineDir and localUserNum both come from the acctUserName column.
                String lineDir = acctcursor.getString(acctcursor.getColumnIndex("acctUserName"));
                String localUserName = acctcursor.getString(acctcursor.getColumnIndex("acctDispName"));
                String localUserNum = acctcursor.getString(acctcursor.getColumnIndex("acctUserName"));
                String lineState = acctcursor.getString(acctcursor.getColumnIndex("regReason"));
                // Selects this account's calls whose stored callState text differs from the string
                // forms of CALL_STATE_NULL and CALL_STATE_DISCONNECTED, so only live calls are
                // listed.
                String strWhere = "pjAccount=" + acctcursor.getInt(acctcursor.getColumnIndex("pjAccount")) + " AND " + "callState" + "<>'" + CallState.CALL_STATE_NULL + "' AND " + "callState" + "<>'" + CallState.CALL_STATE_DISCONNECTED + "'";

                Cursor cursor = cr.query(ProviderUris.callsUri, null, strWhere, null, null);
                // This stays null only when the calls cursor is null; the JSON event then has no
                // "activecallinfo" key. A cursor with no rows gives an empty array instead.
                JSONArray activeCallInfo = null;
                if (cursor != null)
                {
                    int callcount = cursor.getCount();
                    activeCallInfo = new JSONArray();

                    if (callcount > 0)
                    {
                        // 1-based position of the current call within this line
                        int callIndex = 0;
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                        {
                            // The counter is incremented before use, so the first call is 1. JSON
                            // stores at index callIndex-1, keeping the array dense from 0, and XML
                            // reports the 1-based value as the UI appearance index.
                            callIndex++;

                            int ref = cursor.getInt(cursor.getColumnIndex("_id"));

                            String displ = cursor.getString(cursor.getColumnIndex("farDispName"));
                            String userName = cursor.getString(cursor.getColumnIndex("farUserName"));

                            // The far party's display name is preferred; when it is null or empty,
                            // the far user name is shown instead.
                            String callWithName = ((displ == null) || (displ.length() == 0)) ? userName : displ;

                            boolean incoming = cursor.getInt(cursor.getColumnIndex("incoming")) != 0;
                            String uri = cursor.getString(cursor.getColumnIndex("uniqueId"));
                            // The conference flag is derived from the call's uniqueId, and it
                            // changes which confirmed-state names calculateCallState returns.
                            boolean conf = WebAPIUtils.isConference(uri);
                            int respCode = cursor.getInt(cursor.getColumnIndex("respCode"));
                            String mediaStateStr = cursor.getString(cursor.getColumnIndex("mediaState"));
                            // The stored mediaState and callState strings must exactly match
                            // constant names. Otherwise Enum.valueOf throws, and nothing in this
                            // method catches it.
                            MediaState mediaState = MediaState.valueOf(mediaStateStr);

                            String callStateStr = cursor.getString(cursor.getColumnIndex("callState"));
                            CallState phoneState = CallState.valueOf(callStateStr);

                            String strCallState = calculateCallState(incoming, conf, phoneState, mediaState, respCode);

                            // A stored start of 0 means the call has not connected, so the
                            // duration stays 0. Otherwise the elapsed time is measured with
                            // System.nanoTime, which only compares meaningfully with a value from
                            // the same clock. For example, a difference of 90,700,000,000 ns gives
                            // 90.7, truncated to 90 seconds.
                            long connectTime = cursor.getLong(cursor.getColumnIndex("nanoStartConnect"));
                            long timerSec = 0;
                            if (connectTime != 0)
                            {
                                double timerDbl = (System.nanoTime() - connectTime) / 1000000000.0;
                                timerSec = (long) timerDbl;
                            }

                            // The format is re-read for each call. Any value other than exactly
                            // "JSON" takes the XML path.
                            if (settings.getWebApiFormatType().compareTo("JSON") == 0)
                            {
                                try
                                {
                                    activeCallInfo.put(
                                            callIndex - 1,
                                            buildActiveCallInfo(
                                                    incoming,
                                                    ref,
                                                    strCallState,
                                                    localUserName,
                                                    localUserNum,
                                                    callWithName,
                                                    userName,
                                                    timerSec));
                                }
                                catch (JSONException e)
                                {
                                    LogUtil.logError(logTag, className, "callStateHandlerResponse", "Exception: " + e.toString());
                                }
                            }
                            else
                            {
                                // create a LineInfo.CallInfo() object for the current call
                                LineInfo.CallInfo call = line.new CallInfo();

                                call.setCallDuration(String.valueOf(timerSec));
                                call.setCallingPartyName(callWithName);
                                call.setCallReference(String.valueOf(ref));
                                call.setCallState(strCallState);
                                // The XML path always sets the far party as calling and the local
                                // account as called, and passes the direction separately through
                                // setIncoming.
                                call.setUiAppearanceIndex(String.valueOf(callIndex));
                                call.setIncoming(incoming);
                                call.setCalledPartyName(localUserName);
                                call.setCallingPartyDirNum(userName);
                                call.setCalledPartyDirNum(localUserNum);

                                line.calls.add(call);
                            }
                        }
                    }
                    cursor.close();
                }
                // One event is emitted per account, even when the line has no active calls.
                if (settings.getWebApiFormatType().compareTo("JSON") == 0)
                {
                    try
                    {
                        callStateEvent = new JSONObject();
                        callStateEvent.put("event", "callstate");
                        callStateEvent.put("linekey", lineKey);
                        callStateEvent.put("linedir", lineDir);
                        callStateEvent.put("linestate", lineState);
                        if (activeCallInfo != null)
                        {
                            callStateEvent.put("activecallinfo", activeCallInfo);
                        }

                        callStateEvents.put(callStateEvent);
                    }
                    catch (JSONException e)
                    {
                        LogUtil.logError(logTag, className, "callStateHandlerResponse", "Exception: " + e.toString());
                    }
                }
                else
                {
                    line.setLineKeyNum(String.valueOf(lineKey));
                    line.setLineDirNum(lineDir);
                    line.setLineState(lineState);
                    lines.add(line);
                }
            }
            acctcursor.close();
        }

        // The JSON reply is an array with one callstate event per line; the XML reply is built
        // from the collected LineInfo list.
        if (settings.getWebApiFormatType().compareTo("JSON") == 0)
        {
            rspMsg = callStateEvents.toString();
        }
        else
            rspMsg = builder.callStateResponseXml(lines);

        LogUtil.logDebug(logTag, className, "callStateHandlerResponse",
                "rsp message=" + rspMsg);

        return rspMsg;
    }

    /**
     * Respond to request from remote
     *
     * @param request  The incoming request object
     * @param response The outgoing response object
     */
    @Override
    public void handle(ClassicHttpRequest request, ClassicHttpResponse response, final HttpContext requestContext)
    {
        LogUtil.logDebug(logTag, className, "handle", null);

        Header authHdr = request.getFirstHeader("Authorization");
        final RequestLine requestLine = new RequestLine(request);

        // Must precede buildCallStateResponse, which dereferences context.
        this.context = appContext;

        // Only GET is served. Any other method gets status 400 with no body.
        if (requestLine.getMethod().equalsIgnoreCase("get"))
        {
            // When checkAuth returns false, handle sets no status or body itself.
            if (webApiAuthMgr.checkAuth(authHdr, response, requestLine, Authenticator.Realm.POLL_REALM))
            {
                String rspMsg = "";

                // With SIP disabled, the reply is still 200, carrying a failure text instead of
                // call state.
                if (settings.isSipEnabled())
                {
                    rspMsg += buildCallStateResponse();
                    // In URL mode the built message goes to the configured URL, and the HTTP body
                    // only reports whether sendPost returned true.
                    if (settings.getPollingRespondMethod().compareTo("URL") == 0)
                    {
                        if (WebConnector.getInstance().sendPost(rspMsg, settings.getPollingUrlToRespond()) == true)
                        {
                            rspMsg = "Responded to configured URI";
                        }
                        else
                        {
                            rspMsg = "Unable to respond to configured URI";
                        }
                    }
                }
                else
                {
                    LogUtil.logDebug(logTag, className, "handle", "slnkSip disabled");
                    rspMsg = "Request failed, no call state available";
                }

                // Status is 200 whenever authorization passes, including when posting to the
                // configured URL fails.
                response.setCode(200);
                WebAPIUtils.writeBody(response, rspMsg);
            }
        }
        else
        {
            response.setCode(400);
        }
    }
}
