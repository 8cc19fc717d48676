package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A class to be used as base class for implementations of interfaces supported by binder. Works
 * in tandem with {@link RemoteProxy}
 */
public class RemoteStub extends Binder implements IInterface {
    /**
    * Constructor to create a stub implementation with the given descriptor.
    * @param descriptor a string to identify this interface.
    **/
    protected RemoteStub(String descriptor) {
        // Registers this object under the descriptor. Same-process lookups with a matching
        // descriptor then get this object, and getInterfaceDescriptor returns it.
        attachInterface(this, descriptor);
    }

    /**
     * Converts the IInterface object back to a binder.
     * @return a binder associated with this class
     **/
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Handles incoming requests, similar to a {@link Binder} transaction.
     * Codes above 0xFFFFFF are offered to the framework first; all other codes must carry
     * this interface's descriptor. Unhandled requests are passed to
     * {@link #handleTransaction(int, Parcel, Parcel, int)}.
     * @param code the transaction code
     * @param data the parcel with the data for the request
     * @param reply the response to the request
     * @param flags the bind flags of the request
     */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above 0xFFFFFF lie outside the user call range (1 to 0xFFFFFF) and belong to the
        // framework, for example interface queries.
        if (code > LAST_CALL_TRANSACTION) {
            // Let Binder messages be handled first
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforce correct service descriptor
            data.enforceInterface(getInterfaceDescriptor());
        }
        // Framework codes that super does not handle also end up here, without any descriptor
        // check.
        return handleTransaction(code, data, reply, flags);
    }

    /**
     * Handle the specific call implementations in the sub-classes.
     * @param code the transaction code
     * @param data the parcel with the data for the request
     * @param reply the response to the request
     * @param flags the bind flags of the request
     * @return true if the transaction was recognized, false otherwise.
     */
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}
