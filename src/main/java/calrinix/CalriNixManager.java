/*
 * Holds one shared CalriNix client and the Context it is built from, and hands out
 * CalriNixOperation objects tied to itself. The client is created lazily on the first getClient()
 * call from the stored Context. connect() attaches the manager's own listener unless the client is
 * already connected. reconnect() runs connect() again only when IdentityFacade.isAvailable reports
 * true.
 */
package calrinix;

import android.content.Context;

import java.security.InvalidParameterException;

import app.identity.IdentityFacade;
import app.log.Logger;
import app.model.ErrorCode;
import callbacks.Listener;

/**
 * Process-wide singleton. Its internal listener reconnects whenever the connection reports a
 * disconnect through onDisconnected().
 */
public class CalriNixManager {
    private CalriNix client;
    private Context context;
    /**
     * One listener object is reused for every connect() made through the manager, so repeated
     * connects register the same instance.
     */
    private Listener listener = new Listener() {
        @Override
        public void onDisconnected() {
            Logger.logWarning("CalriNixManager: Disconnected from  MdaIdentityService");
            CalriNixManager.this.reconnect();
        }

        @Override
        public void onConnected() {
            Logger.logDebug("CalriNixManager: Connected to MdaIdentityService");
        }

        @Override
        public void onConnectionFailed(ErrorCode error) {
            Logger.logInfo("CalriNixManager: Failed to connected to MdaIdentityService. Error: " + error.toString());
        }
    };

    /**
     * Holder idiom: the instance is built on first access to ManagerHolder, and JVM class
     * initialization makes that creation happen once.
     */
    private static class ManagerHolder {
        private static final CalriNixManager instance = new CalriNixManager();
    }

    /**
     * Only the first non-null Context is kept. Later calls return the same instance with the
     * original Context, so passing a different Context afterwards has no effect.
     */
    public static CalriNixManager getInstance(Context context) {
        if (context != null) {
            CalriNixManager instance = ManagerHolder.instance;
            if (instance.context == null) {
                instance.context = context;
            }
            return instance;
        }
        throw new IllegalArgumentException("context parameter is null");
    }

    public CalriNixOperation createOperation(CalriNixOperation.OperationRunnable mdaOperationRunnable) {
        if (mdaOperationRunnable != null) {
            return new CalriNixOperation(this, mdaOperationRunnable);
        }
        throw new InvalidParameterException("mdaOperationRunnable parameter is null");
    }

    public void connect() {
        // Skipping avoids re-registering the manager's listener and a redundant onConnected()
        // callback.
        if (getClient().isConnected()) {
            Logger.logDebug("CalriNixManager.connect() skipped ICalriNix is already connected");
        } else {
            getClient().connect(this.listener);
        }
    }

    /**
     * Built once and cached. It uses whatever Context is stored at the moment of the first call.
     */
    CalriNix getClient() {
        if (this.client == null) {
            this.client = IdentityFacade.getClient(this.context);
        }
        return this.client;
    }

    /**
     * Reached from the manager's listener and from an operation's listener. When the availability
     * check fails, it only logs.
     */
    void reconnect() {
        if (IdentityFacade.isAvailable(this.context)) {
            Logger.logDebug("CalriNixManager: Reconnecting to MdaIdentityService");
            connect();
            return;
        }
        Logger.logDebug("CalriNixManager: Skipped reconnecting to MdaIdentityService as IMA is not installed");
    }

    Context getContext() {
        return this.context;
    }
}
