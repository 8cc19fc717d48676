/*
 * CalriNix implementation that binds to the identity service component and forwards session calls
 * to an MdaServiceConnection. Being connected requires two flags: its own bound flag, set from
 * bindService's result, and the connection's flag, set in onServiceConnected. Every session call
 * checks both through ensureConnected first. Listener callbacks raised here are posted to the main
 * thread and read the listener when they run, so disconnect() clearing it suppresses pending ones.
 */
package calrinix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.security.InvalidParameterException;
import java.util.UUID;

import app.alarm.CriticalSession;
import app.alarm.CriticalSessionFactory;
import app.error.ServiceException;
import app.identity.IdentityFacade;
import app.identity.IdentityProviderChecker;
import app.log.Logger;
import app.model.ErrorCode;
import app.securestring.SecureStringsManager;
import callbacks.Listener;

class MdaServiceClient implements CalriNix {
    /**
     * True from a successful bindService until disconnect(). It does not yet mean the service has
     * connected.
     */
    private boolean bound = false;
    private Context context;
    private Listener listener;
    private MdaServiceConnection serviceConnection;

    MdaServiceClient(Context context) {
        if (context == null) {
            throw new InvalidParameterException("context parameter is null");
        } else {
            this.context = context;
            this.serviceConnection = new MdaServiceConnection();
            Logger.logDebug("CalriNix instantiated, client SDK version: " + IdentityFacade.getVersion());
        }
    }

    /**
     * Throws noConnectionToService until both flags checked in isConnected() are true.
     */
    private void ensureConnected() throws ServiceException {
        if (!isConnected()) {
            throw new ServiceException(ErrorCode.noConnectionToService, "Client not connected to MDA");
        }
    }

    @Override
    public void disconnect() {
        // The listener is cleared even when not connected, so a callback posted by an earlier
        // connect finds no listener when it runs. A bind still waiting for its callback is undone.
        if (!isConnected()) {
            Logger.logDebug("MDA client is not connected to MDA");
            this.listener = null;
            this.serviceConnection.setListener(null);
            if (this.bound) {
                this.bound = false;
                this.context.unbindService(this.serviceConnection);
            }
            SecureStringsManager.getInstance().scheduleFreeUp();
            return;
        }
        // The connected path unsubscribes first, because unsubscribe calls the remote service
        // through the binder that unbinding releases.
        this.bound = false;
        this.serviceConnection.unsubscribe();
        this.listener = null;
        this.serviceConnection.setListener(null);
        this.context.unbindService(this.serviceConnection);
        SecureStringsManager.getInstance().scheduleFreeUp();
    }

    @Override
    public CriticalSession activateSession(UUID sessionUuid) throws ServiceException {
        if (sessionUuid != null) {
            ensureConnected();
            this.serviceConnection.activateSession(sessionUuid);
            // activateSession throws unless the service accepts the activation, so a
            // CriticalSession object is only built for an activated UUID.
            return CriticalSessionFactory.create(sessionUuid, this.context);
        }
        throw new InvalidParameterException("sessionUuid parameter is null");
    }

    @Override
    public void closeSession(UUID sessionUuid) throws ServiceException {
        if (sessionUuid != null) {
            ensureConnected();
            this.serviceConnection.closeSession(sessionUuid);
            return;
        }
        throw new InvalidParameterException("sessionUuid parameter is null");
    }

    @Override
    public UUID openSession() throws ServiceException {
        ensureConnected();
        return this.serviceConnection.openSession();
    }

    @Override
    public void connect(Listener serviceListener) {
        if (serviceListener != null) {
            Logger.logDebug("Connecting to IdentityService provider, SDK version: " + IdentityFacade.getVersion());
            // Both references are set before any branch, so whichever callback is posted below
            // reaches this listener.
            this.listener = serviceListener;
            this.serviceConnection.setListener(serviceListener);
            // When already connected there is no new bind, but the listener still gets
            // onConnected() posted, as after a fresh connection.
            if (isConnected()) {
                Logger.logDebug("Already bound to MDA service");
                MainThreadPoster.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (MdaServiceClient.this.listener != null) {
                            MdaServiceClient.this.listener.onConnected();
                        }
                    }
                });
                return;
            }
            try {
                Logger.logDebug("Initiating connection to MdaIdentityService");
                ComponentName intentName = IdentityProviderChecker.getServiceComponent(this.context);
                // With no service component, nothing is started or bound and the listener hears
                // noServiceProviderInstalled.
                if (intentName == null) {
                    notifyError(ErrorCode.noServiceProviderInstalled);
                    return;
                }
                Intent intent = new Intent();
                intent.setPackage(this.context.getPackageName());
                intent.setComponent(intentName);
                // The service is started before binding. BIND_AUTO_CREATE creates the service if
                // needed.
                this.context.startService(intent);
                boolean bindService = this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                // A false result leaves bound false, so isConnected() stays false and a later
                // connect() tries to bind again.
                this.bound = bindService;
                Logger.logDebug("MdaIdentityService binding result: " + bindService);
                if (!this.bound) {
                    notifyError(ErrorCode.serviceBindingFailed);
                }
            } catch (Exception e) {
                // Any exception, SecurityException included, is reported as
                // exceptionConnectingToService, and bound keeps its previous value.
                Logger.logError("SecurityException: can't bind to  AIDL MDA Service, check permission in Manifest", e);
                notifyError(ErrorCode.exceptionConnectingToService);
            }
        } else {
            throw new InvalidParameterException("listener parameter is null");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        SecureStringsManager.getInstance().scheduleFreeUp();
    }

    /**
     * Posted rather than called directly, so the listener hears of the failure only after
     * connect() has returned.
     */
    private void notifyError(final ErrorCode error) {
        MainThreadPoster.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (MdaServiceClient.this.listener != null) {
                    MdaServiceClient.this.listener.onConnectionFailed(error);
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Example: after bindService returns true but before onServiceConnected runs, bound is
        // true and the connection flag is false, so this returns false.
        return this.bound && this.serviceConnection.isConnected();
    }
}
