package com.welviro.slnkwebapi.webapi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.text.TextUtils;

import java.lang.invoke.MethodHandles;

import app.telephony.LogUtil;

import webapi.WebApiSettings;

/**
 * This service receives wake-up messages carrying a package name.
 * If the web API is enabled, an update broadcast is sent to that
 * particular package.
 */

public class ThirdPartyAppBoundService extends Service {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = new Messenger(new WakeUpHandler(this));
    }

    /**
     * Static and holding only the application context, so queued messages keep no reference to the
     * service.
     */
    static class WakeUpHandler extends Handler {
        private final Context context;

        WakeUpHandler(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a Bundle, and any other object fails this cast. A missing payload or
            // a missing or empty package_name is ignored.
            final Bundle data = (Bundle) msg.obj;
            final String packageName = data != null ? data.getString("package_name") : null;

            if (!TextUtils.isEmpty(packageName) && WebApiSettings.getInstance().isWebApiEnabled()) {
                LogUtil.logInfo(ThirdPartyAppBoundService.class.getSimpleName(),getTag(),
                        "handleMessage","Wake up call to :" + packageName);
                // setPackage limits delivery to the named package, and only its receivers holding
                // the permission get the broadcast.
                Intent intent = new Intent("com.cisco.intent.action.WEB_API_UPDATE");
                intent.setPackage(packageName);
                context.sendBroadcastAsUser(intent, Process.myUserHandle(),
                        "cisco.permission.THIRD_PARTY_APP_UPDATE");
            }
        }
    }

    static String getTag() {
        return logTag;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // messenger is created in onCreate, which always runs before onBind.
        return messenger.getBinder();
    }


}
