/*
 * A Handler on the main looper answers through a binder registered with Robolectric for this
 * component, so no Service is created or destroyed and binding starts nothing.
 */
package appurl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.UUID;

/**
 * Stand-in for the display app's Messenger service com.cisco.appurl/com.welviro.slnkappurl.ImdaSessionUuidService:
 * a request what=119544169 opens a critical-alarm session and is answered (to replyTo) with
 * what=330097 and the session's new UUID under "ImdaSessionUuid".
 */
public class ImdaSessionUuidService extends Handler {

    public static final ComponentName COMPONENT =
            new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.ImdaSessionUuidService");

    private ImdaSessionUuidService() {
        super(Looper.getMainLooper());
    }

    public static void install(Application app) {
        Messenger messenger = new Messenger(new ImdaSessionUuidService());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COMPONENT), COMPONENT, messenger.getBinder());
        System.out.println("[appurl] service " + COMPONENT.flattenToShortString());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 119544169 || msg.replyTo == null) {
            super.handleMessage(msg);
            return;
        }
        UUID session = UUID.randomUUID();
        Message answer = Message.obtain(null, 330097);
        Bundle data = new Bundle();
        data.putSerializable("ImdaSessionUuid", session);
        answer.setData(data);
        try {
            msg.replyTo.send(answer);
            System.out.println("[appurl] critical-alarm session " + session);
        } catch (RemoteException e) {
            System.out.println("[appurl] session client gone: " + e);
        }
    }
}
