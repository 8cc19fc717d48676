/*
 * Listens for a user login change broadcast. Only while the WebAPI setting is enabled, it reads
 * the login flag and table index from the intent extras and hands them to an event publisher for
 * posting.
 */
package com.welviro.slnkwebapi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.EventPublisher;

import java.lang.invoke.MethodHandles;

import app.telephony.LogUtil;
import webapi.WebApiSettings;

/**
 * Receives user login change broadcasts and forwards them to the event publisher
 */

public class UserLoginChangeReceiver extends BroadcastReceiver {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private EventPublisher publisher;

    private EventPublisher getPublisher(Context context) {
        // Returns the field when it is set, otherwise a fresh publisher built from the receiving
        // context.
        return publisher == null ? new EventPublisher(context) : publisher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtil.logDebug("WebAPI", TAG, "onReceive", intent.getAction());
        if (WebApiSettings.getInstance().isWebApiEnabled()) {
            LogUtil.logDebug("WebAPI", TAG, "onReceive", "User login change received");
            EventPublisher publisher = getPublisher(context);
            // Missing extras fall back to false for login and -1 for the index, and the pair is
            // posted as is.
            boolean login = intent.getBooleanExtra("cisco.intent.extra.TYPE_USER", false);
            int index = intent.getIntExtra("cisco.intent.extra.tableIndex", -1);
            LogUtil.logDebug("WebAPI", TAG, "onReceive", "login :" + login + " lineNumber:" + index);
            publisher.postUserLoginChangeEvent(login, index);
        }
    }

}
