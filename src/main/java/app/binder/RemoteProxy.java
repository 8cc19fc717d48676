package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A class to be used as base class for implementations of interfaces supported by binder. Works
 * in tandem with {@link RemoteStub}
 */
public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    /**
     * Create a parcel to be used for an api call, with the interface token already written.
     */
    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Requests a transaction with this binder and waits for the reply. The transaction should
     * include the call code and parameters at this point. Note that the parcel is recycled by this
     * method, and so is the reply after any pending exception in it has been rethrown.
     * @param code the transaction code
     * @param data the parcel that contains the parameters
     */
    protected final void transact(int code, Parcel data) throws RemoteException {
        // The reply parcel is recycled in the finally block even when transact or readException
        // throws, so callers never own it.
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            // An exception the remote side wrote into the reply is rethrown here, and this has to
            // happen before the reply is recycled.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Requests a "oneway" transaction meaning it is guaranteed never to block.
     * A {@link RemoteException} is rethrown without being declared.
     * @param code the transaction code
     * @param data a Parcel for the request
     */
    protected final void transactOneWay(int code, Parcel data) {
        try {
            try {
                // A oneway call returns nothing, so no reply parcel is passed. The request is
                // still recycled if transact throws.
                binder.transact(code, data, null, Binder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable t) {
            // This passes a RemoteException through without a throws clause. sneakyThrow never
            // returns; the throw here only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

	/**
     * Returns the binder this proxy sends its transactions to.
     * @return a binder associated with this class
     **/
    @Override
    public final IBinder asBinder() {
        return binder;
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable object is thrown
        // unchanged.
        throw (T) thrown;
    }
}
