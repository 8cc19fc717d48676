/*
 * Relays personal-safety alarm broadcasts to EventPublisher as one safe event while the web API is
 * enabled. The four alarm-type flags default to false when absent, and the alert-type string is
 * passed through unchanged, null when the extra is missing.
 */
package com.welviro.slnkwebapi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.EventPublisher;
import app.telephony.LogUtil;
import webapi.WebApiSettings;

import java.lang.invoke.MethodHandles;

public class SafeReceiver extends BroadcastReceiver {

	private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
	private EventPublisher updater;

	/**
	 * The field is not assigned in this class, so each broadcast builds a new EventPublisher.
	 */
	private EventPublisher getUpdater(Context context) {
		if (updater == null) {
			return new EventPublisher(context);
		} else {
			return updater;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is logged before the enablement check, so broadcasts are recorded even when
		// nothing is published.
		LogUtil.logInfo("WebAPI", "SafeReceiver", "onReceive", intent.getAction());
		if (WebApiSettings.getInstance().isWebApiEnabled()) {
			LogUtil.logInfo("WebAPI", logTag, "updater", "SAFE Action Intent Received");
			EventPublisher updater = getUpdater(context);
			// safe stuff
			updater.postSafeEvent(intent.getBooleanExtra("cisco.intent.extra.TYPE_PANIC", false), intent.getBooleanExtra("cisco.intent.extra.TYPE_RUNNING", false),
					intent.getBooleanExtra("cisco.intent.extra.TYPE_FALL", false), intent.getBooleanExtra("cisco.intent.extra.TYPE_NO_MOVEMENT", false),
					intent.getStringExtra("cisco.intent.extra.SAFE_ALERT_TYPE"));
		}
	}

}
