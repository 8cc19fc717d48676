/*
 * ServiceConnection that holds the remote IdentityService binder, its API version and the
 * registered event listeners, and wraps the session calls. onServiceConnected fetches the version,
 * falling back to 2 on failure, then marks itself connected, subscribes its callback only if
 * listeners exist, and posts onConnected. onServiceDisconnected drops the binder and posts
 * onDisconnected. Session calls need API version 4 or higher and turn remote error codes into
 * ServiceException. Remote events arrive through the callback and are dispatched on the main
 * thread.
 */
package calrinix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.error.ServiceException;
import app.lockdown.SafeCalls;
import app.log.Logger;
import app.model.ErrorCode;
import app.model.MdaEventType;
import app.securestring.SecureStringsManager;
import app.service.IdentityService;
import app.service.MdaCallback;
import callbacks.EventListener;
import callbacks.Listener;

class MdaServiceConnection implements ServiceConnection {
    private boolean connected = false;
    private Listener listener;
    /**
     * Listeners keyed by one event type; each receives only events of its key.
     */
    private Map<MdaEventType, List<EventListener>> listenersByEvent = new EnumMap<>(MdaEventType.class);
    /**
     * Listeners that receive every known event.
     */
    private List<EventListener> subscriptions = new ArrayList<>();
    /**
     * Remote events may arrive off the main thread, so dispatch is posted to it, and values that
     * map to unknown are dropped before posting.
     */
    private MdaCallback callback = new MdaCallback.MdaCallbackStub() {
        @Override
        public void onEvent(int event) {
            final MdaEventType eventType = MdaEventType.fromValue(event);
            if (eventType != MdaEventType.unknown) {
                MainThreadPoster.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // Catch-all subscriptions are notified before the listeners registered for
                        // this specific event type.
                        for (EventListener listener : subscriptions) {
                            listener.onEvent(eventType);
                        }
                        List<EventListener> eventListeners = listenersByEvent.get(eventType);
                        if (eventListeners != null) {
                            for (EventListener eventListener : eventListeners) {
                                eventListener.onEvent(eventType);
                            }
                        }
                        SecureStringsManager.getInstance().scheduleFreeUp();
                    }
                });
            }
        }
    };
    /**
     * Starts at 2, below the 4 the session calls need, so they report apiNotAvailable until a
     * higher version is read from the service.
     */
    private long serviceApiVersion = 2;
    private IdentityService service;

    void activateSession(final UUID sessionUuid) throws ServiceException {
        // Example: version 3 skips the remote call and throws apiNotAvailable, while version 4
        // calls the service and accepts only a success code.
        if (this.serviceApiVersion >= 4) {
            ErrorCode code = ErrorCode.fromValue(SafeCalls.callOrFallback(new SafeCalls.RemoteCall<Long>() {
                @Override
                public Long run() throws RemoteException {
                    return MdaServiceConnection.this.service.activateSession(sessionUuid.toString());
                }
            }, new SafeCalls.ThrowingRunnable() {
                @Override
                public void run() throws ServiceException {
                    throw new ServiceException(ErrorCode.inconsistentServiceResponse, "Failed to activate Critical Alarm Session.");
                }
            }));
            // Any other code becomes the exception's code, so callers see the service's own error
            // rather than a generic one.
            if (code != ErrorCode.success) {
                throw new ServiceException(code, "Failed to activate Critical Alarm Session. Error: " + code.name());
            }
            return;
        }
        throw new ServiceException(ErrorCode.apiNotAvailable, "IMA version doesn't support Critical Alarm notification API: activateCriticalAlarmSession()");
    }

    /**
     * Declares no exception: on an old API version it only logs, and the remote result code is
     * only logged by name.
     */
    void closeSession(final UUID sessionUuid) {
        if (this.serviceApiVersion < 4) {
            Logger.logInfo("IMA version doesn't support Critical Alarm notification API. closeCriticalAlarmSession()");
            return;
        }
        SafeCalls.runSafely(new SafeCalls.RemoteRunnable() {
            @Override
            public void run() throws RemoteException {
                Logger.logDebug("Critical Alarm Session closing result: " + ErrorCode.fromValue(MdaServiceConnection.this.service.closeSession(sessionUuid.toString())).name());
            }
        });
    }

    UUID openSession() throws ServiceException {
        if (this.serviceApiVersion >= 4) {
            // The service writes the new session's UUID into this Bundle. It is read only after a
            // success code.
            final Bundle bundle = new Bundle();
            Long result = SafeCalls.supply(new SafeCalls.RemoteSupplier<Long>() {
                @Override
                public Long run() throws RemoteException {
                    return MdaServiceConnection.this.service.openSession(bundle);
                }
            });
            // supply() returns null when the remote call failed; that is reported like the other
            // caught remote failures.
            ErrorCode error = result != null ? ErrorCode.fromValue(result) : ErrorCode.exceptionOnMdaSide;
            if (error == ErrorCode.success) {
                // Three rejections, all inconsistentServiceResponse: a missing or null value, an
                // empty string, and a string that UUID.fromString cannot parse.
                String criticalAlarmSessionUuid = bundle.getString("MDA_BUNDLE_PARAM_SESSION_UUID", null);
                if (criticalAlarmSessionUuid == null) {
                    throw new ServiceException(ErrorCode.inconsistentServiceResponse, "IMA returned null for UUID of created Critical Alarm Session");
                } else if (!criticalAlarmSessionUuid.isEmpty()) {
                    try {
                        return UUID.fromString(criticalAlarmSessionUuid);
                    } catch (IllegalArgumentException e) {
                        throw new ServiceException(ErrorCode.inconsistentServiceResponse, "IMA returned invalid Critical Alarm Session UUID");
                    }
                } else {
                    throw new ServiceException(ErrorCode.inconsistentServiceResponse, "IMA returned empty value for UUID of created Critical Alarm Session");
                }
            } else {
                throw new ServiceException(error, "Failed to open critical alarm session. Error: " + error.name());
            }
        } else {
            throw new ServiceException(ErrorCode.apiNotAvailable, "IMA version doesn't support Critical Alarm notification API: openCriticalAlarmSession()");
        }
    }

    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is stored before getApiVersion(), which calls through it.
        this.service = IdentityService.IdentityServiceStub.fromBinder(binder);
        MainThreadPoster.getInstance().setConnection(this);
        try {
            this.serviceApiVersion = getApiVersion();
            Logger.logDebug("Got MdaIdentityService version: " + this.serviceApiVersion);
        } catch (ServiceException e) {
            Logger.logError("Failed to get service API version, defaulting to 2", e);
            this.serviceApiVersion = 2;
        }
        // connected turns true only after serviceApiVersion has been updated, either to the
        // fetched value or to 2.
        this.connected = true;
        // With no registered listeners the callback is not subscribed. A subscribe failure is only
        // logged, and the connection still counts as connected.
        if (hasListeners()) {
            try {
                subscribe();
            } catch (ServiceException e) {
                Logger.logError(e.getMessage(), e);
            }
        }
        // Once setup is done, the listener gets onConnected() on the main thread.
        MainThreadPoster.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (MdaServiceConnection.this.listener != null) {
                    MdaServiceConnection.this.listener.onConnected();
                }
            }
        });
    }

    public void onServiceDisconnected(ComponentName componentName) {
        this.service = null;
        MainThreadPoster.getInstance().clearConnection(this);
        // The flag drops before the listener is notified, so the client's isConnected() is already
        // false when onDisconnected runs.
        this.connected = false;
        MainThreadPoster.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (MdaServiceConnection.this.listener != null) {
                    // onDisconnected() signals the disconnect; the manager's listener
                    // reconnects on it.
                    MdaServiceConnection.this.listener.onDisconnected();
                }
                SecureStringsManager.getInstance().scheduleFreeUp();
            }
        });
    }

    private boolean hasListeners() {
        // EnumMap.isEmpty counts keys, so an event type mapped to an empty list still counts as a
        // listener here.
        return !this.subscriptions.isEmpty() || !this.listenersByEvent.isEmpty();
    }

    private void subscribe() throws ServiceException {
        SafeCalls.runOrFallback(new SafeCalls.RemoteRunnable() {
            @Override
            public void run() throws RemoteException {
                MdaServiceConnection.this.service.subscribe(MdaServiceConnection.this.callback);
            }
        }, new SafeCalls.ThrowingRunnable() {
            @Override
            public void run() throws ServiceException {
                throw new ServiceException(ErrorCode.failure, "Failed to subscribe to MDA SDK");
            }
        });
    }

    /**
     * Calls through service, so it is only usable after onServiceConnected has stored the binder.
     */
    long getApiVersion() throws ServiceException {
        return SafeCalls.callOrFallback(new SafeCalls.RemoteCall<Long>() {
            @Override
            public Long run() throws RemoteException {
                return MdaServiceConnection.this.service.getApiVersion();
            }
        }, new SafeCalls.ThrowingRunnable() {
            @Override
            public void run() throws ServiceException {
                throw new ServiceException(ErrorCode.inconsistentServiceResponse, "Failed to get MDA SDK version");
            }
        });
    }

    boolean isConnected() {
        return this.connected;
    }

    /**
     * Null clears the listener. Posted callbacks read this field when they run, so clearing it
     * suppresses any pending onConnected or onDisconnected.
     */
    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The local lists are cleared after the remote unsubscribe call in the same block, so they are
     * only cleared if that call returns normally.
     */
    void unsubscribe() {
        SafeCalls.runSafely(new SafeCalls.RemoteRunnable() {
            @Override
            public void run() throws RemoteException {
                MdaServiceConnection.this.service.unsubscribe(MdaServiceConnection.this.callback);
                MdaServiceConnection.this.subscriptions.clear();
                MdaServiceConnection.this.listenersByEvent.clear();
            }
        });
    }
}
