package app.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import app.binder.RemoteStub;

/**
 * Oneway binder callback through which the identity-provider service reports events; the app
 * hands an {@link MdaCallbackStub} to {@link IdentityService#subscribe(MdaCallback)}.
 */
public interface MdaCallback extends IInterface {
    String DESCRIPTOR = "app.service.MdaCallback";
    int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

    void onEvent(int event);

    /**
     * Local binder for the callback: each incoming onEvent transaction calls {@link #onEvent(int)}
     * with the event value it carries.
     */
    abstract class MdaCallbackStub extends RemoteStub implements MdaCallback {
        public MdaCallbackStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
            if (code == TRANSACTION_onEvent) {
                onEvent(data.readInt());
                return true;
            }
            return false;
        }
    }
}
