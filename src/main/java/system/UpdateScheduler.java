package system;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welviro.slnkwebapi.webapi.WebAPI;
import com.welviro.slnkwebapi.widgets.WebAppShortcutWidget;

import java.lang.invoke.MethodHandles;

import app.telephony.LogUtil;

/**
 * Schedules the shortcut widget's update when a network becomes available. Without a network the
 * widget shows placeholder icons, and nothing else asks it to fetch the icons again. Changes that
 * come in close together give one update.
 */
public class UpdateScheduler {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final long UPDATE_DELAY_MS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable update = this::sendWidgetUpdate;
    private ConnectivityManager.NetworkCallback networkCallback = null;

    private void sendWidgetUpdate() {
        Context context = WebAPI.getInstance();
        LogUtil.logDebug("WebAPI", logTag, "sendWidgetUpdate", "");
        Intent intent = new Intent(context, WebAppShortcutWidget.class);
        intent.setAction("com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public synchronized void start() {
        if (networkCallback != null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) WebAPI.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            LogUtil.logWarning("WebAPI", logTag, "start", "No ConnectivityManager");
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.removeCallbacks(update);
                handler.postDelayed(update, UPDATE_DELAY_MS);
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        LogUtil.logDebug("WebAPI", logTag, "start", "Update scheduler started");
    }

    public synchronized void stop() {
        handler.removeCallbacks(update);
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) WebAPI.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = null;
        LogUtil.logDebug("WebAPI", logTag, "stop", "Update scheduler stopped");
    }
}
