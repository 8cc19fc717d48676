package system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.slnkwebapi.widgets.WebAppShortcutWidget;

import java.lang.invoke.MethodHandles;

import app.telephony.LogUtil;

/**
 * Registered by WebAPI for ACTION_USER_PRESENT and ACTION_USER_UNLOCKED. It records that the user
 * is present and the device unlocked, and sends the widget update that was skipped while the
 * device was locked.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    public static boolean userPresent = false;
    public static boolean deviceUnlocked = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.logDebug("WebAPI", logTag, "onReceive", "Action - " + action);
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            userPresent = true;
            deviceUnlocked = true;
        } else if (Intent.ACTION_USER_UNLOCKED.equals(action)) {
            deviceUnlocked = true;
        } else {
            return;
        }
        Intent update = new Intent(context, WebAppShortcutWidget.class);
        update.setAction("com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(update);
    }
}
