/*
 * Activates a critical-alarm session from the UUID carried in an intent extra and keeps at most
 * one active session. Activation runs as an asynchronous client operation with a 500 ms timeout. A
 * failure is logged and passed on to the listener, if one is set. closeSession, which both
 * lifecycle hooks call, ends the active session and clears the field.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;

import app.error.ServiceException;
import app.log.Logger;
import app.model.ErrorCode;
import calrinix.CalriNix;
import calrinix.CalriNixManager;
import calrinix.CalriNixOperation;

import java.util.UUID;

public class CriticalAlarmManager {
    /**
     * Receives the ErrorCode of a failed activation after it is logged; when null, the failure is
     * only logged.
     */
    private CalriNixOperation.FailureCallback listener;
    private Context context;
    /**
     * The active session, or null; set only inside the operation after activateSession returns,
     * and cleared by closeSession.
     */
    private CriticalSession session;

    public CriticalAlarmManager(Context context) {
        this.context = context;
    }

    private void startSession(Intent intent) {
        if (intent == null) {
            return;
        }

        // The ID travels as a Serializable extra; an intent without it is ignored.
        UUID sessionId = (UUID) intent.getSerializableExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID");
        if (sessionId == null) {
            return;
        }

        // An ID equal to the active session's is not activated twice. The session is only set once
        // activation succeeds; an active session with another ID is closed first.
        if (this.session != null && sessionId.equals(this.session.getSessionId())) {
            Logger.logDebug("Critical Alarm: #3 : Skipped Critical Alarm session activation as the session has already been activated.");
            return;
        }

        // The operation's run gets the client and may throw ServiceException; failures reach the
        // callback below as an ErrorCode.
        CalriNixManager.getInstance(context).createOperation(new CalriNixOperation.OperationRunnable() {
            @Override
            public void run(CalriNix client) throws ServiceException {
                // Closing the old session inside the operation, before activating, means a failed
                // activateSession leaves the field null rather than pointing at a closed session.
                CriticalAlarmManager.this.closeSession();
                CriticalAlarmManager.this.session = client.activateSession(sessionId);
                Logger.logDebug("Critical Alarm: #3 : Critical Alarm session activation succeeded");
            }
        }).setTimeout(500L).setFailureCallback(new CalriNixOperation.FailureCallback() {
            @Override
            public void onFailure(ErrorCode error) {
                Logger.logDebug("Critical Alarm: #3 : Failed to activate Critical Alarm session. Error: " + error.name());
                if (CriticalAlarmManager.this.listener != null) {
                    CriticalAlarmManager.this.listener.onFailure(error);
                }
            }
        }).execute();
    }

    /**
     * Does nothing when no session is active; otherwise the field is cleared after close, so a
     * repeated call returns early.
     */
    public void closeSession() {
        if (this.session == null) {
            return;
        }

        Logger.logDebug("Critical Alarm: #4 : Closing Critical Alarm session");
        this.session.close();
        this.session = null;
    }

    public void onDestroy() {
        closeSession();
    }

    /**
     * Stopping ends the session as well, so none stays open while the component is stopped.
     */
    public void onStop() {
        closeSession();
    }

    /**
     * Accepts a null intent, which startSession ignores.
     */
    public void handleIntent(Intent intent) {
        startSession(intent);
    }
}
