/*
 * Runs as a foreground service that reports one device location to listeners in the same app
 * through LocalBroadcastManager, using the fused location provider. onCreate sets up the provider
 * client, the callback and a background handler thread, asks for the last known location and arms
 * an 8 second timeout. onStartCommand, which the system calls after onCreate, then registers
 * periodic high-accuracy updates. A found last location, a new update, a failed last-location task
 * and the timeout each call broadcastLocation, which sends a success or failure action and calls
 * stopSelf. onDestroy then removes the updates and drops the pending timeout.
 */
package com.welviro.slnkwebapi.webapi;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.cisco.webapi.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.lang.invoke.MethodHandles;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.tasks.Task;
import app.telephony.LogUtil;

import webapi.ChannelManager;
import webapi.WebApiSettings;

/**
 * This service gets the current location of the phone and
 * broadcasts it locally before stopping itself.
 */

public class GetLocationUpdates extends Service {

    /**
     * Resolves at class load to this class's simple name; getTag exposes it to the anonymous
     * callback in onCreate.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Passed as the first argument of every log call here and also used as the name of the timeout
     * HandlerThread.
     */
    private final String tagName = "WebAPI";

    // providers
    private FusedLocationProviderClient locationClient = null;
    /**
     * Built by createLocationRequest in onCreate, so it is set before onStartCommand passes it to
     * requestLocationUpdates.
     */
    private LocationRequest locationRequest = null;
    /**
     * The same instance is registered in requestLocationUpdates and passed to
     * removeLocationUpdates, since the provider matches the removal by this callback object.
     */
    private LocationCallback locationCallback = null;
    // runs the location timeout
    private Handler handler = null;

    /**
     * Shared exit for every outcome: success actions carry a Location, failure actions carry null
     * under the same extra key. stopSelf only requests the stop; the cleanup happens in onDestroy.
     */
    private void broadcastLocation(String action, Location location) {
        LogUtil.logDebug(tagName, logTag, "broadcastAndStopService", "Action - " + action);
        Intent intent = new Intent(action);
        intent.putExtra("com.welviro.webapi.location", location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        stopSelf();
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Asks for high-accuracy fixes about every 2000 ms and accepts them as often as every 1000
        // ms. Nothing is requested until onStartCommand registers this request.
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void requestLastLocation() {
        LogUtil.logDebug(tagName, logTag, "getLastLocation", "");
        try {
            // The success listener broadcasts only a non-null location, the complete listener only
            // logs, and the failure listener broadcasts failure. A successful task with a null
            // result therefore sends nothing and leaves the outcome to the live updates or the 8
            // second timeout.
            locationClient.getLastLocation().addOnSuccessListener(location -> handleLastLocation(location)).addOnCompleteListener(task -> handleLastLocationTask(task)).addOnFailureListener(exception -> handleLastLocationFailure(exception));
        } catch (SecurityException e) {
            // Nothing is broadcast here; the outcome is left to the live updates or the timeout.
            LogUtil.logError(tagName, logTag, "getLastLocation", "Lost location permission." + e);
        }
    }

    private Notification buildForegroundNotification() {
        // startForeground in onCreate needs this notification; the channel id comes from
        // WebApiSettings.
        return new ChannelManager(getApplicationContext()).createNotificationBuilder(getString(R.string.finding_current_location), WebApiSettings.getInstance().getServiceChannel(), R.drawable.ic_stat_webapi).build();
    }

    
    private void handleLastLocation(Location location) {
        LogUtil.logDebug(tagName, logTag, "onSuccess", "Last location: " + location);
        // A null last location is not reported as failure; the service keeps waiting.
        if (location != null) {
            broadcastLocation("com.welviro.webapi.ACTION_LOCATION_SUCCESS", location);
        }
    }

    /**
     * The task is only logged here, because the success listener broadcasts a found location and
     * the failure listener broadcasts failure for a failed task.
     */
    private void handleLastLocationTask(Task<Location> task) {
        // getResult is read only after isSuccessful, because on a failed task it throws instead of
        // returning.
        if (task.isSuccessful() && task.getResult() != null) {
            Location location = task.getResult();
            LogUtil.logDebug(tagName, logTag, "onComplete", " Last location: " + location);
        } else {
            LogUtil.logWarning(tagName, logTag, "onComplete", "Failed to get location");
        }
    }

    private void handleLastLocationFailure(Exception exception) {
        LogUtil.logWarning(tagName, logTag, "onFailure", exception.getMessage());
        // Uses the same failure action and null location as the timeout.
        broadcastLocation("com.welviro.webapi.ACTION_LOCATION_FAILED", null);
    }

    private void handleNewLocation(Location location) {
        LogUtil.logDebug(tagName, logTag, "onNewLocation", "New location: " + location);
        broadcastLocation("com.welviro.webapi.ACTION_LOCATION_SUCCESS", location);
    }

    /**
     * Called from onDestroy. The WebAPIUtils flag is cleared only when removal does not throw; on
     * SecurityException it is set back to true.
     */
    private void removeLocationUpdates() {
        LogUtil.logDebug(tagName, logTag, "removeLocationUpdates", "Removing location updates");
        try {
            locationClient.removeLocationUpdates(locationCallback);
            WebAPIUtils.setLocationEnabled(this, false);
            stopSelf();
        } catch (SecurityException e) {
            WebAPIUtils.setLocationEnabled(this, true);
            LogUtil.logError(tagName, logTag, "removeLocationUpdates", "Lost location permission. Could not remove updates. " + e);
        }
    }

    private void requestLocationUpdates() {
        LogUtil.logDebug(tagName, logTag, "requestLocationUpdates", "Requesting location updates");
        // The flag is set before the call and cleared again if permission is missing.
        WebAPIUtils.setLocationEnabled(this, true);
        try {
            // Looper.myLooper() is the calling thread's looper; onStartCommand runs on the main
            // thread, so callbacks arrive there and not on the timeout handler's thread.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            WebAPIUtils.setLocationEnabled(this, false);
            LogUtil.logError(tagName, logTag, "requestLocationUpdates", "Lost location permission. Could not request updates. " + e);
        }
    }

    @Override
    public void onCreate() {
        LogUtil.logDebug(tagName, logTag, "onCreate", "Entry");
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Each batch goes through deliverLocation to handleNewLocation, which broadcasts success
        // with the batch's most recent location.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                LogUtil.logDebug(tagName, GetLocationUpdates.getTag(), "onLocationResult", "LocationResult - " + locationResult);
                GetLocationUpdates.deliverLocation(GetLocationUpdates.this, locationResult.getLastLocation());
            }
        };
        // A dedicated thread runs the timeout off the main thread; onDestroy quits its looper.
        HandlerThread handlerThread = new HandlerThread(tagName);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Create a foreground notification.
        startForeground(12345678, buildForegroundNotification());

        // Get phones last location
        createLocationRequest();
        // The last location is requested before the timeout is posted.
        requestLastLocation();

        // Report a failure if no location arrived in time
        handler.postDelayed(() -> handleLocationTimeout(), 8000L);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed first, then the pending timeout is dropped so it cannot broadcast
        // after the stop, and only then is the thread's looper quit.
        removeLocationUpdates();
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.logDebug(tagName, logTag, "onBind", "Entry");
        // Returning null means clients cannot bind to this service; it is only started.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.logDebug(tagName, logTag, "onUnbind", "Last client unbound from service");

        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.logDebug(tagName, logTag, "onStartCommand", "Service started");
        // Runs on every start request, after onCreate has set the client, the request and the
        // callback.
        requestLocationUpdates();
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again with a null intent; the intent is not read here.
        return START_STICKY;
    }

    /**
     * Lets the anonymous callback pass each update to handleNewLocation on the given service
     * instance.
     */
    static void deliverLocation(GetLocationUpdates getLocationUpdates, Location location) {
        getLocationUpdates.handleNewLocation(location);
    }

    static String getTag() {
        return logTag;
    }
    
    /**
     * Posted with an 8000 ms delay in onCreate and run on the HandlerThread. It reports failure
     * with a null location unless onDestroy removed it first.
     */
    private void handleLocationTimeout() {
        broadcastLocation("com.welviro.webapi.ACTION_LOCATION_FAILED", null);
    }
}
