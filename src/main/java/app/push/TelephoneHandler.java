/*
 * Singleton that acts on one name/value item of a push request. "tel" validates the number and
 * broadcasts an outgoing-call intent to the phone package. "play" starts a VibrationRequestThread
 * for the value, prefixed with the push server root URL, after interrupting any thread already
 * playing. "key", "softkey" and unknown names return false. When SIP is enabled, active calls
 * block a call unless priority is zero; a blocked call sets HTTP status 503 through
 * PushRequestHandler.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Process;

import app.telephony.LogUtil;
import app.telephony.ProviderUris;
import com.welviro.slnkwebapi.webapi.WebAPI;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;

import org.apache.hc.core5.http.message.BasicNameValuePair;

public class TelephoneHandler{
    private final static String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    private static volatile TelephoneHandler instance = null;
    /**
     * Only the latest playback thread is tracked; interruptCall acts on it.
     */
    private VibrationRequestThread currentCall = null; // Tracks current "call" (audio playback)
    /**
     * Captured when the singleton is first created, so WebAPI must already exist at the first
     * getInstance call.
     */
    private final Context context = WebAPI.getInstance().getApplicationContext();
    /**
     * Shared result slot, touched only inside the synchronized handleRequest.
     */
    private Boolean handled;

    private TelephoneHandler() {
    }

    // Double checked lock for thread-safe instantiation.
    public static TelephoneHandler getInstance(){
        // The volatile field lets threads that skip the lock see a fully constructed instance.
        if (instance == null){
            synchronized (TelephoneHandler.class) { // Only create one instance
                if (instance == null) { instance = new TelephoneHandler(); }
            }
        }
        return instance;
    }

    /**
     * Removes the reg2: to reg6: prefixes wherever they appear and keeps the text before the first
     * ';', so "reg2:1234;x=y" is tested as "1234". The pattern allows digits, A-F, * and # mixed
     * with ( ) . - separators and commas, plus optional "+" groups that start with a digit. The
     * stripped form is used only for this test.
     */
    private boolean isValidTelNumber(String number) {
        String processed = number
                .replace("reg2:", "")
                .replace("reg3:", "")
                .replace("reg4:", "")
                .replace("reg5:", "")
                .replace("reg6:", "");

        if (processed.contains(";"))
            processed = processed.split(";")[0];

        if (!processed.matches("^(?:[().-]*[0-9A-F*#][0-9A-F*#().,-]*)?(?:\\+[().-]*\\d(?:[0-9A-F*#().-]*|[().-]*[0-9A-F*#][0-9A-F*#().-]*,[0-9A-F*#().,-]*))*$")) {
            LogUtil.logDebug("WebAPI", TAG, "isValidTelNumber",
                    "Invalid number: " + processed);
            return false;
        }

        return true;
    }


    /**
     * Returns true once a call intent has been broadcast and false if validation or the
     * active-call check fails. The intent carries the original value, prefix included.
     */
    private Boolean placeCall(int priority, String mValue) {
        LogUtil.logDebug("WebAPI", TAG, "telHandler", "invoked, mValue=" + mValue +  ", priority=" + priority);

        if (!isValidTelNumber(mValue)) {
            return false;
        }

        boolean call_permitted = true;
        if(WebApiSettings.getInstance().isSipEnabled()) {
            // Any row returned by the calls provider query counts as an active call and blocks the
            // new one.
            Cursor c = context.getContentResolver().query(ProviderUris.callsUri, null, ProviderUris.callsSelection, null, null);
            if(c!= null) {
                int nCalls = c.getCount();
                if (nCalls != 0) {
                    call_permitted = false;
                    LogUtil.logDebug("WebAPI", TAG, "telHandler", "nCalls=" + String.valueOf(nCalls));
                    if (priority == 0) // allow on-call paging if priority is zero
                        call_permitted = true;
                }
                c.close();
            }
        }
        if (call_permitted) {
                LogUtil.logDebug("WebAPI", TAG, "telHandler", " place call");
            // The SIP and non-SIP paths use different actions and extra keys. Both limit delivery
            // to the phone package and require the call-control permission.
            if (WebApiSettings.getInstance().isSipEnabled()) {
                Intent intent = new Intent("cisco.intent.action.NEW_OUTGOING_CALL");
                intent.putExtra(Intent.EXTRA_PHONE_NUMBER, mValue);
                intent.setPackage("com.cisco.phone");
                context.sendBroadcastAsUser(intent, Process.myUserHandle(),
                        "cisco.permission.CALL_CONTROL");
            } else {
                try {
                    Intent intent = new Intent("cisco.intent.system.action.ACTION_CALL");
                    intent.putExtra("cisco.intent.system.phoneNumber", mValue);
                    intent.setPackage("com.cisco.phone");
                    context.sendBroadcast(intent, "cisco.permission.CALL_CONTROL");
                } catch (Exception e) {
                    LogUtil.logError("WebAPI", TAG, "telHandler", "Exception:" + e.toString());
                }
            }
            // Reached even when the non-SIP broadcast threw and was logged, so true means only
            // that a call was attempted.
            return true;
        } else {
            LogUtil.logDebug("WebAPI", TAG, "telHandler", "telHandler:  call not permitted");
            // The status is set statically on PushRequestHandler before false is returned, so the
            // caller can report "busy".
            PushRequestHandler.setHttpStatus(503);
            return false;
        }
    }

    /**
     * Synchronized, so items are handled one at a time. volumeTag, vibrate and playDuration are
     * used only for "play", and priority only for "tel".
     */
    public synchronized Boolean handleRequest(final BasicNameValuePair messageItem, final int volumeTag,
                                              final int priority, final boolean vibrate,
                                              final int playDuration){
        String mKey = messageItem.getName();
        handled = true;
        String mValue = messageItem.getValue();

        LogUtil.logDebug("WebAPI", TAG, "handle", "Name :" + mKey);

        try {
            if (mKey.equalsIgnoreCase("key")){
                handled = false;
            } else if (mKey.equalsIgnoreCase("softkey")) {
                handled = false;
            } else if (mKey.equalsIgnoreCase("tel")){
                handled = placeCall(priority, mValue);
            } else if(mKey.equalsIgnoreCase("play")){
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int audioMode = audioManager.getMode();
                // During a call or a communication session, nothing is played, yet the item still
                // counts as handled.
                if (audioMode != AudioManager.MODE_IN_COMMUNICATION &&
                    audioMode != AudioManager.MODE_IN_CALL) {
                    if( null != WebApiSettings.getInstance().getPushServerRootUrl() &&
                            !WebApiSettings.getInstance().getPushServerRootUrl().isEmpty()) {
                        LogUtil.logDebug("WebAPI", TAG, "handle", "prepend serverRootUrl, mValue=" + mValue + " serverRootUrl=" + WebApiSettings.getInstance().getPushServerRootUrl());
                        // The root is concatenated without a separator, so a root ending in "/"
                        // plus a relative path forms the full URL.
                        mValue = WebApiSettings.getInstance().getPushServerRootUrl() + mValue;
                    }
                    LogUtil.logDebug("WebAPI", TAG, "handle", "mValue=" + mValue);
                    // Interrupting the previous thread before replacing the reference keeps
                    // overlapping playback from being left untracked.
                    interruptCall();
                    currentCall = new VibrationRequestThread(
                            mValue, volumeTag, context, vibrate, playDuration);
                    currentCall.start();
                }

                handled = true;

            } else {
                handled = false;
                LogUtil.logDebug("WebAPI", TAG, "handle", "key: " + mKey + " not supported.");
            }

        } catch (Exception e) {
            // Any exception while handling, such as a null name or value, makes the item
            // unhandled.
            LogUtil.logDebug("WebAPI", TAG, "", "Exception:" + e.toString());
            handled = false;
        }

        return handled;
    }
    /**
     * currentCall is not cleared, so a later call interrupts the same thread again, which has no
     * effect once that thread has finished.
     */
    public synchronized void interruptCall() {
        LogUtil.logDebug("WebAPI", TAG, "interrupt", "");

        if (currentCall != null) {
            currentCall.interrupt();
        }

    }

}
