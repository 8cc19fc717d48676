/*
 * Asks for one location result and delivers it to onLocation. The constructor registers a
 * local-broadcast receiver for success and failure actions, then starts the GetLocationUpdates
 * foreground service. The first matching broadcast unregisters the receiver and calls onLocation
 * with the parcelled Location, or with null on failure. A new handler instance is needed for each
 * further lookup.
 */
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.telephony.LogUtil;
import com.welviro.slnkwebapi.webapi.GetLocationUpdates;
import com.welviro.slnkwebapi.webapi.WebAPI;

import java.lang.invoke.MethodHandles;

public class LocationHandler {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Kept as a field so the inner receiver can unregister itself after the first result.
     */
    private LocationReceiver receiver = null;

    public LocationHandler() {
        startLocationService();
    }

    private void startLocationService() {
        LogUtil.logDebug("WebAPI", TAG, "startLocationService", "");
        receiver = new LocationReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welviro.webapi.ACTION_LOCATION_SUCCESS");
        intentFilter.addAction("com.welviro.webapi.ACTION_LOCATION_FAILED");
        // The receiver is registered before the service starts, so an early result broadcast is
        // not missed.
        Context context = WebAPI.getInstance();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        context.startForegroundService(new Intent(context, GetLocationUpdates.class));
    }

    // Receives the location result, null when the lookup failed; meant to be overridden.
    protected void onLocation(Location location) {
    }

    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logDebug("WebAPI", TAG, "onReceive", "Action - " + intent.getAction());
            // Unregistering before dispatch means any later broadcast is not delivered to this
            // handler.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            Location loc = null;
            switch (intent.getAction()) {
                case "com.welviro.webapi.ACTION_LOCATION_SUCCESS":
                    // On success the Location is read from the extra under this key and may be
                    // null if the sender omitted it.
                    loc = intent.getParcelableExtra("com.welviro.webapi.location");
                    onLocation(loc);
                    break;
                case "com.welviro.webapi.ACTION_LOCATION_FAILED":
                    onLocation(null);
                    break;
            }
        }
    }
}
