/*
 * Forwards SIP account registration changes to EventPublisher while the web API is enabled. An
 * intent is published only when its registration-state-changed flag is set; the publisher gets the
 * registered flag and a 1-based line number.
 */
package com.welviro.slnkwebapi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.EventPublisher;
import app.telephony.LogUtil;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;

/**
 * Sip account change broadcast receiver
 */
public class AccountChangeReceiver extends BroadcastReceiver {

    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    private EventPublisher updater;

    // ------------ private methods ------------------
    private EventPublisher getUpdater(Context context) {
        // The field is not assigned in this class, so a fresh EventPublisher is built for each
        // broadcast.
        if (updater == null) {
            return new EventPublisher(context);
        } else {
            return updater;
        }
    }

    // ------------ overridden methods -----------------
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug("WebAPI", logTag, "onReceive", intent.getAction());
        if (WebApiSettings.getInstance().isWebApiEnabled()) {
            LogUtil.logDebug("WebAPI", logTag, "updater", "SIP account change received");
            EventPublisher updater = getUpdater(context);
            boolean isRegState = intent.getBooleanExtra("cisco.intent.extra.regStateChanged", false);
            if (isRegState) {
                // The table index is 0-based with -1 as the default, so adding 1 yields a 1-based
                // line: index 2 posts 3, and a missing index posts 0.
                updater.postRegistrationCallEvent(intent.getBooleanExtra("cisco.intent.extra.isregistered", false), intent.getIntExtra("cisco.intent.extra.tableIndex", -1) + 1);
            } else {
                LogUtil.logDebug("WebAPI", logTag, "updater", "no state change, ignore intent");
            }
        }
    }
}
