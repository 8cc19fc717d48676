/*
 * Application entry point that, only in the process named com.cisco.webapi, wires up settings
 * observers, receivers and background services at start and releases them in onTerminate. onCreate
 * stores the static instance first, because the URI builders and sendShortcutUpdate read
 * WebAPI.instance. It then builds the manager and registers content observers on preference URIs
 * under this package's provider; their changes feed WebApiSettings, WebAPIUtils or the shortcut
 * widget. Startup also sends a widget update when the device is unlocked, starts WebAPIJob and
 * ThirdPartyAppBoundService when either web feature is enabled, asks another app for a missing
 * certificate by broadcast, and starts the update scheduler.
 */
package com.welviro.slnkwebapi.webapi;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.widgets.WebAppShortcutWidget;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.identity.IdentityFacade;
import manager.WebApiManager;
import system.UpdateScheduler;
import system.UserPresentReceiver;
import system.CertificateReceiver;
import app.telephony.LogUtil;

import calrinix.CalriNixManager;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Set;

import net.BitmapCache;
import net.SettingsObserver;

import webapi.WebApiSettings;

public class WebAPI extends Application {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Set at the start of onCreate in every process, including those that return early; null until
     * then, as getInstance returns it unchanged.
     */
    private static WebAPI instance;

    private SettingsObserver preferenceObserver = null;
    private UserPresentReceiver userPresentReceiver = null;
    /**
     * A single observer is registered on every shortcut key URI.
     */
    private ShortcutObserver shortcutObserver = null;
    private WebApiManager webApiManager;
    private CertificateReceiver certificateReceiver = null;
    private WebAppShortcutWidget shortcutWidget = null;
    private UpdateScheduler updateScheduler;
    private WebAccessObserver webAccessObserver = null;

    /**
     * Assigned in registerContentObservers and again in registerShortcutObserver. The web-access
     * registration in onCreate and the unregister calls in onTerminate rely on it, and it is set
     * only on the main-process path through initManager.
     */
    private ContentResolver contentResolver;

    /**
     * Any change on a shortcut key URI sends a widget update without recreating the widget.
     */
    private class ShortcutObserver extends ContentObserver {
        public ShortcutObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            LogUtil.logDebug(WebAPI.logTag, getTag(), "onChange", "This Uri change triggered the webShortcut : " + uri.toString());
            refreshShortcut(WebAPI.this, false);
        }
    }

    /**
     * Copies an integer preference into WebApiSettings as the web API volume, stored as a string.
     */
    private class Qr2KeysObserver extends ContentObserver {
        public Qr2KeysObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            LogUtil.logDebug(WebAPI.logTag, getTag(), "qr2KeysContentObserver.onChange", "Uri - " + uri);
            int newVolume = WebApiSettings.getInstance().getInt(uri.getLastPathSegment());
            WebApiSettings.getInstance().setWebapiVolume(String.valueOf(newVolume));
        }
    }

    /**
     * Only the one-argument onChange is overridden; ContentObserver's two-argument form delegates
     * to it, so every change on the web-access URI reaches here.
     */
    private class WebAccessObserver extends ContentObserver {
        public WebAccessObserver(Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtil.logDebug(WebAPI.logTag, getTag(), "WebAccessObserver.onChange", "selfChange - " + selfChange);
            // Settings are reloaded as a whole; the changed URI is not read.
            WebAPIUtils.refreshSettings();
        }
    }

    private void registerContentObservers() {
        contentResolver = getContentResolver();
        String enableDisable = getString(R.string.web_api_enable_disable);
        // Every occurrence of _string is removed from the resource value, so a value of abc_string
        // gives the key abc.
        String volume = getString(R.string.webapi_volume).replace("_string", "");
        Uri URIEnableDisable = Uri.parse("content://" + WebAPI.instance.getPackageName() + "/boolean/preferences/" + enableDisable);
        // SettingsObserver receives changes to the enable/disable boolean.
        preferenceObserver = new SettingsObserver(new Handler(), getApplicationContext());
        contentResolver.registerContentObserver(URIEnableDisable, true, preferenceObserver);

        Qr2KeysObserver qr2KeysObs = new Qr2KeysObserver(new Handler());
        Uri URIVolume = Uri.parse("content://" + WebAPI.instance.getPackageName() + "/integer/preferences/" + volume);
        contentResolver.registerContentObserver(URIVolume, true, qr2KeysObs);
    }

    private void registerShortcutObserver() {
        // The key set is read once here; an empty set registers no URI.
        Set<String> shortcutData = WebApiSettings.getInstance().getShortcutKeys();
        contentResolver = getContentResolver();
        shortcutObserver = new ShortcutObserver(new Handler());
        for (String uriString : shortcutData) {
            Uri uri = Uri.parse("content://" + WebAPI.instance.getPackageName() + "/string/preferences/" + uriString);
            contentResolver.registerContentObserver(uri, true, shortcutObserver);
        }
    }

    /**
     * Runs only in the main process, from onCreate; the manager gets its hidden keys before the
     * observers are registered.
     */
    private void initManager() {
        webApiManager = new WebApiManager(WebAPI.instance);
        webApiManager.setHiddenKeys(WebApiSettings.getInstance().getHiddenKeys());
        registerContentObservers();
        registerShortcutObserver();
    }

    private void registerShutdownReceiver() {
        LogUtil.logDebug(logTag, getTag(), "registerShutdownReceiver", "");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        // The receiver is created inline and only ACTION_SHUTDOWN reaches it.
        registerReceiver(new WebAPIReceiver(), intentFilter);
    }

    /**
     * LocalBroadcastManager matches the action against the filter registered in onCreate.
     * recreateWidget is true for configuration changes and false for shortcut preference changes.
     */
    private void sendShortcutUpdate(boolean recreateWidget) {
        Intent intent = new Intent(WebAPI.instance, WebAppShortcutWidget.class);
        intent.setAction("com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
        intent.putExtra("recreateWidget", recreateWidget);
        LocalBroadcastManager.getInstance(WebAPI.instance).sendBroadcast(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.logDebug(logTag, getTag(), "onConfigurationChanged", "");
        // Any configuration change asks for the widget to be recreated, not just updated.
        sendShortcutUpdate(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.logDebug(logTag, getTag(), "onCreate", null);
        instance = this;

        // Which process is starting?
        String processName = WebAPIUtils.getProcessName();
        // A process with any other name stops here with only instance set, so the observers,
        // receivers, services and scheduler below exist only in the com.cisco.webapi process.
        if (!processName.equals("com.cisco.webapi")) {
            LogUtil.logDebug(logTag, getTag(), "onCreate", "Not initializing data for process: " + processName);
            return;
        }
        initManager();

        // Guards against registering the widget receiver a second time.
        if (shortcutWidget == null) {
            this.shortcutWidget = new WebAppShortcutWidget();
            // Local broadcast receiver for widget updates.
            LogUtil.logDebug(logTag, getTag(), "Register broadcast", "com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
            IntentFilter intentFilter = new IntentFilter("com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            LocalBroadcastManager.getInstance(this).registerReceiver(shortcutWidget, intentFilter);
        }

        userPresentReceiver = new UserPresentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_UNLOCKED);
        // ACTION_USER_PRESENT and ACTION_USER_UNLOCKED both reach UserPresentReceiver, which
        // onTerminate unregisters.
        registerReceiver(userPresentReceiver, filter);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isDeviceLocked = keyguardManager.isDeviceLocked();

        // The startup widget update is sent only when the keyguard reports the device unlocked;
        // unlike sendShortcutUpdate it carries no recreateWidget extra.
        if (isDeviceLocked) {
            LogUtil.logInfo(logTag, getTag(), "onCreate", "Phone is locked , don't call update ");
        } else {
            LogUtil.logInfo(logTag, getTag(), "onCreate", " Phone is un-locked, sending update broadcast");
            Intent intent = new Intent(this, WebAppShortcutWidget.class);
            intent.setAction("com.cisco.webapi.widgets.WebAppShortcutWidget.UPDATE_ACTION");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // Either flag is enough. When WebAPIJob.isRunning is false the job is scheduled, started
        // as a service, and ThirdPartyAppBoundService is started as well; when it is true nothing
        // is started here.
        if (WebApiSettings.getInstance().isWebApiEnabled() || WebApiSettings.getInstance().isWebAccessEnabled()) {
            if (!WebAPIJob.isRunning) {
                LogUtil.logInfo(logTag, getTag(), "onCreate", "WebAPIService is not running, restarting...");
                WebAPIJob.scheduleJob(getApplicationContext());
                startService(new Intent(getApplicationContext(), WebAPIJob.class));
                startService(new Intent(WebAPI.this, ThirdPartyAppBoundService.class));
            }
        }

        // The receiver object is created even when no certificate path is set, so onTerminate
        // tries to unregister it in either case; that call's exception is caught there.
        certificateReceiver = new CertificateReceiver();
       if (CertificateReceiver.getCertificatePath() != null) {
            File file = new File(CertificateReceiver.getCertificatePath());
            try {
                // download certificate if it does not already exist
                if (!file.exists()) {
                    LogUtil.logError(logTag, getTag(), "onCreate", "Certification file does not exists... download");
                    IntentFilter certificateFilter = new IntentFilter("com.cisco.intent.action.UCM_CLIENT");
                    // The reply receiver is registered before the request goes out so the answer
                    // is not missed. Only senders holding this permission can reach it; the reply
                    // comes from another app, so the receiver is exported.
                    registerReceiver(certificateReceiver, certificateFilter, "com.cisco.ucmclient.permission.SHARE_FILES", null, Context.RECEIVER_EXPORTED);
                    Intent intent = new Intent("com.cisco.intent.action.UCM_CLIENT");
                    intent.putExtra("actionValue", 9);
                    intent.putExtra("sender_package_name", getInstance().getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.cisco.ucmclient");
                    // The explicit package together with the receiver permission limits delivery
                    // to that app when it holds the permission.
                    getInstance().getApplicationContext().sendBroadcastAsUser(intent, Process.myUserHandle(), "com.cisco.ucmclient.permission.SHARE_FILES");
               }
           } catch (Exception e) {
               // Any exception from the file check, the registration or the broadcast is logged,
               // and startup continues.
               LogUtil.logError(logTag, getTag(), "onCreate", e.toString());
           }
       }
        // Start update scheduler.
        updateScheduler = new UpdateScheduler();
        updateScheduler.start();

        String webAccessEnableDisable = WebAPI.this.getString(R.string.web_api_webaccess_enable);
        Uri URIWebAccessEnableDisable = Uri.parse("content://" + WebAPI.instance.getPackageName() + "/boolean/preferences/" + webAccessEnableDisable);
        webAccessObserver = new WebAccessObserver(new Handler());
        // Relies on contentResolver having been set by initManager earlier in onCreate.
        contentResolver.registerContentObserver(URIWebAccessEnableDisable, true, webAccessObserver);

            // Added to keep track of shutdown
        registerShutdownReceiver();
        // The connection is attempted only when IdentityFacade reports availability; otherwise it
        // is skipped and only logged.
        if (IdentityFacade.isAvailable(this)) {
            LogUtil.logInfo(logTag, WebAPI.getTag(), "onCreate", "IMA is installed, initiating connection to MdaIdentityService");
            CalriNixManager.getInstance(this).connect();
        } else {
            LogUtil.logInfo(logTag, WebAPI.getTag(), "onCreate", "IMA is not installed, skipping connection to MdaIdentityService");
        }

    }

    @Override
    public void onTerminate() {
        // Each release is null-guarded and most are wrapped so that one failure does not stop the
        // rest; most fields are nulled after a successful release.
        super.onTerminate();
        if (this.webApiManager != null) {
            try {
                this.webApiManager.shutdown();
            } catch (Exception e) {
                LogUtil.logError(logTag, getTag(), "onTerminate", "Exception:" + e.toString());
            }
        }
        if (this.preferenceObserver != null) {
            try {
                contentResolver.unregisterContentObserver(preferenceObserver);
            } catch (Exception e) {
                LogUtil.logError(logTag, getTag(), "onTerminate", "Exception:" + e.toString());
            }
        }

        if (this.shortcutWidget != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(shortcutWidget);
            shortcutWidget = null;
        }

        if (this.userPresentReceiver != null) {
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }

        if(this.webAccessObserver != null) {
            try {
                contentResolver.unregisterContentObserver(webAccessObserver);
                webAccessObserver = null;
            } catch (Exception e) {
                LogUtil.logError(logTag, getTag(), "onTerminate", "Exception:" + e.toString());
            }
        }

        // Unregister shortcut observer.
        if (this.shortcutObserver != null) {
            try {
                contentResolver.unregisterContentObserver(shortcutObserver);
                shortcutObserver = null;
            } catch (Exception e) {
                LogUtil.logError(logTag, getTag(), "onTerminate", "Exception:" + e.toString());
            }
        }

        // unregister certificate receiver
        if (this.certificateReceiver != null) {
            try {
                unregisterReceiver(certificateReceiver);
                certificateReceiver = null;
            } catch (Exception e) {
                LogUtil.logError(logTag, getTag(), "onTerminate", "Exception:" + e.toString());
            }
        }

        // The bitmap cache is cleared even when no release step above ran.
        BitmapCache.getInstance().clear();

        // Stop update scheduler.
        if (this.updateScheduler != null) {
            this.updateScheduler.stop();
        }


    }

    /**
     * Sends the widget update through the given application instance's sendShortcutUpdate.
     */
    static void refreshShortcut(WebAPI webAPIApp, boolean recreateWidget) {
        webAPIApp.sendShortcutUpdate(recreateWidget);
    }

    static String getTag() {
        return logTag;
    }

    public static WebAPI getInstance() {
        return instance;
    }

}
