/*
 * Placeholder CalriNix used when no service provider is available; it never connects. openSession
 * and activateSession throw a ServiceException with code failure whose message carries the stored
 * error. closeSession and disconnect do nothing.
 */
package calrinix;

import java.util.UUID;

import app.alarm.CriticalSession;
import app.error.ServiceException;
import app.log.Logger;
import app.model.ErrorCode;
import callbacks.Listener;

class StubCalriNix implements CalriNix {
    /**
     * The reason given at construction. connect() reports it to the listener and describeError()
     * puts it in exception messages.
     */
    private ErrorCode error;

    StubCalriNix(ErrorCode error) {
        Logger.logWarning("Created stub CalriNix instance. Reason: " + error);
        this.error = error;
    }

    private String describeError() {
        return "CalriNix error: " + this.error;
    }

    @Override
    public boolean isConnected() {
        // Always false, so CalriNixOperation.execute() never runs its work immediately with this
        // client.
        return false;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public CriticalSession activateSession(UUID sessionUuid) throws ServiceException {
        throw new ServiceException(ErrorCode.failure, describeError());
    }

    @Override
    public void closeSession(UUID sessionUuid) {
    }

    @Override
    public UUID openSession() throws ServiceException {
        throw new ServiceException(ErrorCode.failure, describeError());
    }

    @Override
    public void connect(final Listener serviceListener) {
        // Always answers on the main thread with the stored error through onConnectionFailed.
        // A null listener fails when the post runs, not here.
        MainThreadPoster.getInstance().post(new Runnable() {
            @Override
            public void run() {
                serviceListener.onConnectionFailed(StubCalriNix.this.error);
            }
        });
    }
}
