package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    /**
     * Always recycles data. On success the caller owns the returned reply and must recycle it. On
     * a RemoteException or a RuntimeException, including one rethrown by readException, the reply
     * is recycled here.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel response = Parcel.obtain();

        try {
            this.binder.transact(code, data, response, 0);
            response.readException();
            return response;
        } catch (RuntimeException | RemoteException e) {
            response.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    protected final Parcel newRequest() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
