/*
 * Collects configuration in the background when a broadcast arrives, leaving out keys named in
 * string-array resources. onReceive calls goAsync and queues collectConfigs on a shared background
 * thread. That method builds five key sets (hidden keys plus string, boolean, integer and long
 * user keys) and passes them with a new ConfigSession to ConfigUploader.upload. Afterwards it
 * closes the session and finishes the broadcast.
 */
package com.welviro.slnkcontentprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import configs.ConfigSession;
import configs.ConfigUploader;

public class CollectConfigsBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The executor is static and single-threaded, so every receiver instance shares it and
	 * collections run one at a time, in arrival order.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();

	private Set<String> getHiddenKeys(Context context) {
		Set<String> hiddenKeys = new HashSet<>();
		// getIdentifier returns 0 when no "hiddenKeys" array exists, so getStringArray throws and
		// the catch leaves the set empty.
		int id = context.getResources().getIdentifier("hiddenKeys", "array", context.getPackageName());
		try {
			String[] keys = context.getResources().getStringArray(id);
			Log.d("SlnkContentProvider", "getHiddenKeys: hidden key found length : " + keys.length);
			if (keys.length > 0)
				Collections.addAll(hiddenKeys, keys);
		} catch (Exception e) {
			Log.d("SlnkContentProvider", "getHiddenKeys: No hidden key found ");
		}
		return hiddenKeys;
	}

	private Set<String> getUserKeys(Context context, String type) {
		Set<String> userKeys = new HashSet<>();
		// The resource name is the type string itself, for example "userKeysLong". A missing array
		// gives an empty set rather than an error.
		int id = context.getResources().getIdentifier(type, "array", context.getPackageName());
		try {
			String[] keys = context.getResources().getStringArray(id);
			Log.d("SlnkContentProvider", "getUserKeys: user key found of type : " + type + " length : " + keys.length);
			if (keys.length > 0)
				Collections.addAll(userKeys, keys);
		} catch (Exception e) {
			Log.d("SlnkContentProvider", "getUserKeys: No user key found for : " + type);
		}
		return userKeys;
	}

	private void collectConfigs(Context context, PendingResult pendingResult) {
		ConfigSession session = null;
		try {
			ArrayList<Set<String>> ignoreKeys = new ArrayList<>();
			ignoreKeys.add(getHiddenKeys(context));
			ignoreKeys.add(getUserKeys(context, "userKeysString"));
			ignoreKeys.add(getUserKeys(context, "userKeysBoolean"));
			ignoreKeys.add(getUserKeys(context, "userKeysInteger"));
			ignoreKeys.add(getUserKeys(context, "userKeysLong"));

			session = new ConfigSession(context);
			ConfigUploader.upload(context, session, ignoreKeys);
		} finally {
			if (session != null)
				session.close();
			// Without finish, the broadcast obtained by goAsync is held until the system times it
			// out.
			pendingResult.finish();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("SlnkContentProvider", "CollectConfigsBroadcastReceiver : onReceive: " + context.getPackageName());
		// Keep the broadcast alive until the background work calls finish()
		final PendingResult pendingResult = goAsync();
		// onReceive returns at once, and the pending result keeps the broadcast open until
		// collectConfigs finishes it.
		executor.execute(() -> collectConfigs(context, pendingResult));
	}
}
