/*
 * Runs one piece of work against the manager's client, connecting first when needed. execute()
 * takes one of three paths: it runs the OperationRunnable at once when connected, reports
 * mdaIsNotInstalled when the service is unavailable, or arms a main-thread timeout and connects
 * with a listener owned by this operation. Connect success or failure cancels the timeout, while
 * the timeout itself disconnects and reports timeout. Every failure, including a ServiceException
 * thrown by the runnable, goes through reportFailure to the optional FailureCallback.
 */
package calrinix;

import java.security.InvalidParameterException;

import app.error.ServiceException;
import app.identity.IdentityFacade;
import app.log.Logger;
import app.model.ErrorCode;
import callbacks.Listener;

public class CalriNixOperation {
    private FailureCallback failureCallback;
    private final CalriNixManager manager;
    private final OperationRunnable operationRunnable;
    /**
     * Default 3000 ms. setTimeout accepts 0, which posts the timeout task with no delay.
     */
    private long timeoutMs = 3000;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Set first, so a later onDisconnected() on this operation's listener skips
            // reconnecting.
            CalriNixOperation.this.timedOut = true;
            CalriNixOperation.this.manager.getClient().disconnect();
            CalriNixOperation.this.reportFailure(ErrorCode.timeout);
        }
    };
    /**
     * Never reset. After one timeout, this operation's listener never triggers a reconnect, even
     * if execute() is called again.
     */
    private boolean timedOut = false;

    public interface FailureCallback {
        void onFailure(ErrorCode errorCode);
    }

    public interface OperationRunnable {
        void run(CalriNix calriNix) throws ServiceException;
    }

    public CalriNixOperation(CalriNixManager calriNixManager, OperationRunnable operationRunnable) {
        if (calriNixManager == null) {
            throw new InvalidParameterException("calriNixManager parameter is null");
        } else if (operationRunnable != null) {
            this.manager = calriNixManager;
            this.operationRunnable = operationRunnable;
        } else {
            throw new InvalidParameterException("mdaOperationRunnable parameter is null");
        }
    }

    /**
     * With no callback set, a failure is only logged.
     */
    private void reportFailure(ErrorCode errorCode) {
        Logger.logInfo("CalriNixOperation failed. Error: " + errorCode.name());
        FailureCallback callback = this.failureCallback;
        if (callback != null) {
            callback.onFailure(errorCode);
        }
    }

    /**
     * The runnable always receives the manager's client. Only ServiceException is caught here; any
     * other exception reaches whoever called execute() or the main-thread callback.
     */
    private void runOperation() {
        try {
            this.operationRunnable.run(this.manager.getClient());
        } catch (ServiceException e) {
            reportFailure(e.getCode());
        }
    }

    public CalriNixOperation setFailureCallback(FailureCallback failureCallback) {
        if (failureCallback != null) {
            this.failureCallback = failureCallback;
            return this;
        }
        throw new InvalidParameterException("failureRunnable parameter is null");
    }

    public void execute() {
        if (this.manager.getClient().isConnected()) {
            runOperation();
        } else if (!IdentityFacade.isServiceAvailable(this.manager.getContext())) {
            reportFailure(ErrorCode.mdaIsNotInstalled);
        } else {
            // The timeout is armed before connecting, and both onConnected() and
            // onConnectionFailed() cancel it.
            MainThreadPoster.getInstance().postDelayed(this.timeoutTask, this.timeoutMs);
            this.manager.getClient().connect(new Listener() {
                @Override
                public void onDisconnected() {
                    if (!CalriNixOperation.this.timedOut) {
                        Logger.logWarning("CalriNix is disconnected from MdaIdentityService");
                        CalriNixOperation.this.manager.reconnect();
                    }
                }

                @Override
                public void onConnected() {
                    // The same timeoutTask instance that was posted must be passed, because cancel
                    // removes callbacks by object identity.
                    MainThreadPoster.getInstance().cancel(CalriNixOperation.this.timeoutTask);
                    Logger.logDebug("CalriNix connection established, handling MdaOperationRunnable");
                    CalriNixOperation.this.runOperation();
                }

                @Override
                public void onConnectionFailed(ErrorCode error) {
                    MainThreadPoster.getInstance().cancel(CalriNixOperation.this.timeoutTask);
                    CalriNixOperation.this.reportFailure(error);
                }
            });
        }
    }

    /**
     * The value is read when execute() posts the timeout, so it must be set before execute() to
     * take effect.
     */
    public CalriNixOperation setTimeout(long timeoutMS) {
        if (timeoutMS >= 0) {
            this.timeoutMs = timeoutMS;
            return this;
        }
        throw new InvalidParameterException("Parameter timeoutMS is negative");
    }
}
