/*
 * Reacts to content changes by re-reading settings on its own background thread. onChange starts
 * that thread on the first change and hands later changes to it. Each change clears any apply
 * still queued and posts a single new one, so a burst collapses into one pass that fetches
 * registration info when allowed and then refreshes settings.
 */
package net;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import app.telephony.LogUtil;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SettingsProvider;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import java.lang.invoke.MethodHandles;

public class SettingsObserver extends ContentObserver {

    private Context context;
    private UriChangeThread thread;
    public static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    public SettingsObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        thread = new UriChangeThread();
    }

    private void applySettings() {
        LogUtil.logDebug("WebAPI", tag, "applySettings",
                "");
        WebAPIUtils.refreshSettings();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Calls the base one-argument handler; the Uri is only logged and passed along, since
        // every pass re-reads all settings.
        super.onChange(selfChange);
        LogUtil.logDebug("WebAPI", tag, "onChange",
                "Uri - " + uri);
        // The worker's Handler exists only once its looper is prepared on the new thread, so the
        // first change is posted from the ready callback rather than directly.
        if (!thread.isAlive()) {
            thread.setReadyCallback(() -> handleUriChange(uri));
            thread.start();
        } else {
            thread.postUriChange(uri);
        }
    }

    private void handleUriChange(Uri uri) {
        thread.postUriChange(uri);
    }

    public interface ReadyCallback {
        void onReady();
    }

    private class UriChangeThread extends HandlerThread {
        private Handler handler;
        private ReadyCallback readyCallback;

        private UriChangeThread() {
            // lookupClass here is UriChangeThread, so that becomes the thread name.
            super(MethodHandles.lookup().lookupClass().getSimpleName());
        }

        private void applyChangedSettings(){
            // Registration info is fetched only when not rebooting and the web API setting is on,
            // but settings are refreshed in every case.
            if (!SettingsProvider.getInstance(context).getBoolean("IS_REBOOTING")) {
                if(SettingsProvider.getInstance(context).getBoolean(
                        SettingsObserver.this.context.getString(R.string.web_api_enable_disable))) {
                    WebAPIUtils.getRegistrationInfo(context);
                }
            }
            applySettings();
        }

        void postUriChange(Uri uri) {
            LogUtil.logDebug("WebAPI", tag, "postUriChangeTask",
                    "Uri - " + uri);
            // A change arriving after start but before onLooperPrepared finds no handler and is
            // skipped; the pending ready callback still posts a full apply.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.post(() -> applyChangedSettings());
            }
        }

        @Override
        protected void onLooperPrepared() {
            handler = new Handler(getLooper());

            if (readyCallback != null) {
                readyCallback.onReady();
                // Cleared so the callback runs at most once.
                readyCallback = null;
            }
        }

        void setReadyCallback(ReadyCallback callback) {
            this.readyCallback = callback;
        }
    }
}
