/*
 * No activity is created and nothing is drawn: each recorded start is only printed, and a push
 * message display does nothing but one peek at the head of PushMessageService's queue, so nothing
 * else those activities would do on a device happens.
 */
package appurl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the display app com.cisco.appurl: its activities PushMessageDisplay,
 * PushMessageDisplayUnlocked, WebAppDisplay and CriticalAlertUnlockActivity. take() takes the
 * activities started since the last call (Robolectric records the starts) and prints what each
 * shows; a push message display binds the app's PushMessageService, peeks (what=1) the alert at
 * the head of its queue and prints it. Starts of the app's own activities are printed as such.
 */
public class DisplayApp {

    private static final String PACKAGE = "com.cisco.appurl";

    public static void take(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !PACKAGE.equals(component.getPackageName())) {
                System.out.println("activity started: " + intent);
                continue;
            }
            String name = component.getClassName().substring(component.getClassName().lastIndexOf('.') + 1);
            switch (name) {
                case "PushMessageDisplay":
                case "PushMessageDisplayUnlocked":
                    System.out.println("[appurl] " + name + " shown");
                    peekAlert(app, name);
                    break;
                case "WebAppDisplay":
                    System.out.println("[appurl] WebAppDisplay shows " + intent.getStringExtra("message"));
                    break;
                case "CriticalAlertUnlockActivity":
                    System.out.println("[appurl] CriticalAlertUnlockActivity shown, session "
                            + intent.getSerializableExtra("MDA_EXTRA_CRITICAL_ALARM_SESSION_ID"));
                    break;
                default:
                    System.out.println("[appurl] no such activity: " + component.getClassName());
            }
        }
    }

    private static void peekAlert(Application app, String display) {
        Messenger replies = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle alert = msg.getData();
                StringBuilder shown = new StringBuilder("[appurl] " + display + " alert:");
                for (String key : alert.keySet()) {
                    shown.append(' ').append(key).append('=').append(alert.get(key));
                }
                System.out.println(shown);
            }
        });
        Intent service = new Intent().setComponent(new ComponentName(app.getPackageName(),
                "com.welviro.slnkwebapi.PushMessageService"));
        app.bindService(service, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Message peek = Message.obtain(null, 1);
                peek.replyTo = replies;
                try {
                    new Messenger(binder).send(peek);
                } catch (RemoteException | RuntimeException e) {
                    System.out.println("[appurl] " + display + ": PushMessageService not reached: " + e);
                }
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
