/*
 * Binder contract for the identity-provider service. fromBinder turns a service IBinder into an
 * IdentityService: either the implementation in the same process, or IdentityServiceProxy wrapping
 * the binder. The proxy writes each call into a Parcel, sends it with its transaction code and
 * reads the long result code from the reply. Callbacks are passed as binders so that the service
 * can report events back through MdaCallback.
 */
package app.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.LocalStub;
import app.ipc.RemoteProxy;

/**
 * Binder interface of the identity-provider service (MdaIdentityService / LockerIdentityService).
 * The long results are the service's result codes (see ErrorCode.fromValue).
 */
public interface IdentityService extends IInterface {
    /**
     * queryLocalInterface matches on this text, and it is also handed to LocalStub and
     * RemoteProxy, so both sides must use the same string.
     */
    String DESCRIPTOR = "app.service.IdentityService";
    /**
     * The codes go by position and must match the service's numbering. For example, openSession is
     * FIRST_CALL_TRANSACTION + 1, which is 2, and reordering these constants would shift every
     * call.
     */
    int TRANSACTION_getApiVersion = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_openSession = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_activateSession = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_closeSession = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 4;
    int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 5;

    long getApiVersion() throws RemoteException;

    /** The service fills out with the new session's values (MDA_BUNDLE_PARAM_SESSION_UUID). */
    long openSession(Bundle out) throws RemoteException;

    long activateSession(String sessionUuid) throws RemoteException;

    long closeSession(String sessionUuid) throws RemoteException;

    void subscribe(MdaCallback callback) throws RemoteException;

    void unsubscribe(MdaCallback callback) throws RemoteException;

    abstract class IdentityServiceStub extends LocalStub implements IdentityService {
        public IdentityServiceStub() {
            super(DESCRIPTOR);
        }

        /**
         * Returns the service object for a binder: the local one in the same process, otherwise a
         * proxy that sends each call as a transaction.
         */
        public static IdentityService fromBinder(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process, calls go straight to the object with no Parcel marshalling.
            if (local instanceof IdentityService) {
                return (IdentityService) local;
            }
            return new IdentityServiceProxy(binder);
        }
    }

    class IdentityServiceProxy extends RemoteProxy implements IdentityService {
        IdentityServiceProxy(IBinder binder) {
            super(binder, DESCRIPTOR);
        }

        @Override
        public long getApiVersion() throws RemoteException {
            Parcel reply = transact(TRANSACTION_getApiVersion, newRequest());
            try {
                return reply.readLong();
            } finally {
                // Recycled in finally so the reply Parcel is released even when reading it throws.
                reply.recycle();
            }
        }

        @Override
        public long openSession(Bundle out) throws RemoteException {
            Parcel reply = transact(TRANSACTION_openSession, newRequest());
            try {
                long result = reply.readLong();
                // The reply holds the result code, then an int flag. A nonzero flag means a Bundle
                // follows; zero leaves out unchanged.
                if (reply.readInt() != 0) {
                    out.readFromParcel(reply);
                }
                return result;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public long activateSession(String sessionUuid) throws RemoteException {
            return callWithUuid(TRANSACTION_activateSession, sessionUuid);
        }

        @Override
        public long closeSession(String sessionUuid) throws RemoteException {
            return callWithUuid(TRANSACTION_closeSession, sessionUuid);
        }

        @Override
        public void subscribe(MdaCallback callback) throws RemoteException {
            callWithCallback(TRANSACTION_subscribe, callback);
        }

        @Override
        public void unsubscribe(MdaCallback callback) throws RemoteException {
            callWithCallback(TRANSACTION_unsubscribe, callback);
        }

        /**
         * Shared by activateSession and closeSession: the request is only the UUID string, and the
         * reply is one long result code.
         */
        private long callWithUuid(int code, String sessionUuid) throws RemoteException {
            Parcel data = newRequest();
            data.writeString(sessionUuid);
            Parcel reply = transact(code, data);
            try {
                return reply.readLong();
            } finally {
                reply.recycle();
            }
        }

        private void callWithCallback(int code, MdaCallback callback) throws RemoteException {
            Parcel data = newRequest();
            // A null callback is sent as a null binder.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            // These calls return no value, so the reply is recycled without being read.
            transact(code, data).recycle();
        }
    }
}
