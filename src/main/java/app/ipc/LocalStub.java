/*
 * Base for a local Binder service that registers itself under a descriptor and passes incoming
 * transactions to handleTransact, which subclasses override. The default handleTransact returns
 * false, which reports the code as not handled.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class LocalStub extends Binder implements IInterface {
    protected LocalStub(String descriptor) {
        // Registering the descriptor lets queryLocalInterface on this binder return this object
        // directly for that descriptor.
        attachInterface(this, descriptor);
    }

    // System transaction codes go to Binder; the rest must carry this interface's token
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            // When Binder does not handle a system code, the code still falls through to
            // handleTransact.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }

        return handleTransact(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }
}
