/*
 * Stands for one session by its UUID and ends it on the client side by running closeSession as an
 * operation with a 5000 ms timeout. Once close has run, the closed flag makes later calls return
 * early, whether they come directly or from finalize. A failed close is logged at info level and
 * not rethrown.
 */
package app.alarm;

import android.content.Context;

import app.error.ServiceException;
import app.log.Logger;
import app.model.ErrorCode;
import calrinix.CalriNix;
import calrinix.CalriNixManager;
import calrinix.CalriNixOperation;

import java.util.UUID;

class CriticalSessionImpl implements CriticalSession {
    private final UUID sessionId;
    private final Context context;
    private boolean closed = false;

    public CriticalSessionImpl(UUID sessionId, Context context) {
        this.sessionId = sessionId;
        this.context = context;
    }

    @Override
    public UUID getSessionId() {
        return this.sessionId;
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        // Set before the operation starts, so a later call returns even if this close fails.
        this.closed = true;
        CalriNixManager.getInstance(context).createOperation(new CalriNixOperation.OperationRunnable() {
            @Override
            public void run(CalriNix client) throws ServiceException {
                client.closeSession(sessionId);
            }
        }).setTimeout(5000L).setFailureCallback(new CalriNixOperation.FailureCallback() {
            @Override
            public void onFailure(ErrorCode error) {
                Logger.logInfo("Failed to close CriticalAlarmSession: " + CriticalSessionImpl.this.sessionId.toString() + ". Error: " + error.name());
            }
        }).execute();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }
}
