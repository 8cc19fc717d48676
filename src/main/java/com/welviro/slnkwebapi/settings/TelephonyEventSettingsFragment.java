package com.welviro.slnkwebapi.settings;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.webapi.WebAPIUtils;

import app.preference.BaseSettingsFragment;
import app.push.PushEventState;
import app.telephony.LogUtil;

import java.util.ArrayList;

import webapi.WebApiSettings;

public class TelephonyEventSettingsFragment extends BaseSettingsFragment {

	private PreferenceScreen screen;
	private int lastIndex;

	private static final String logTag = TelephonyEventSettingsFragment.class.getSimpleName();

	@Override
	public void onSettingChanged(String key, Object newValue) {
	    /* implementation not needed */
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadXmlPreferences();
		screen = getPreferenceScreen();

		// The preference under key_notification_add must be a TelephonyEventDialogPreference, or
		// the assignment throws.
		final TelephonyEventDialogPreference createPreference =
				findPreference(getResources().getString(R.string.key_notification_add));
		createPreference.setListener(new TelephonyEventDialogPreference.EventCallback() {
			@Override
			public void onSave(final PushEventState state) {
				LogUtil.logDebug("WebAPI", logTag, "onEventSaved", null);
				// An event is added only when both identity and message are set.
				if (!TextUtils.isEmpty(state.getIdentity()) && !TextUtils.isEmpty(state.getUrl())) {
					// Saving first leaves the stored list holding only the existing events. The new
					// one gets the index after the last one given on this screen, so it shares none
					// with an event left after a delete. The new entry itself is stored only on the
					// next saveEvents call.
					saveEvents();
					createEventPreference(state, lastIndex + 1);
				}
				// The add preference's state is cleared whether or not an event was added, so it
				// does not carry into the next add.
				createPreference.setNotificationUrl(null);
			}

			@Override
			public void onDelete(final TelephonyEventDialogPreference dialog) {
				createPreference.setNotificationUrl(null);
			}
		});
		ArrayList<PushEventState> notificationURLArray = WebApiSettings.getInstance().getNotificationUrlList();
		LogUtil.logDebug("WebAPI", logTag, "onCreate", "NotificationURLArray Size:" + notificationURLArray.size());
		for (int i = 0; i < notificationURLArray.size(); i++) {
			PushEventState notificationURL = notificationURLArray.get(i);
			int notificationIndex = i + 1;
			createEventPreference(notificationURL, notificationIndex);
		}
	}

	/**
	 * notificationIndex is 1-based and also forms the preference key, so each index must be unique
	 * on the screen.
	 */
	private void createEventPreference(final PushEventState state, final int notificationIndex) {
		lastIndex = notificationIndex;
		final TelephonyEventDialogPreference dialog =
				new TelephonyEventDialogPreference(getActivity(), null);
		dialog.setTitle(state.getIdentity());
		dialog.setSummary(state.getUrl());
		dialog.setNotificationUrl(state);
		dialog.setKey(getResources().getString(R.string.key_device_event_, notificationIndex));
		dialog.setNotificationIndex(notificationIndex);
		dialog.setListener(new TelephonyEventDialogPreference.EventCallback() {
			@Override
			public void onSave(final PushEventState state) {

			}

			@Override
			public void onDelete(final TelephonyEventDialogPreference dialog) {
				// Deletion matches by message URL, case-insensitively, and only the first match in
				// the stored list is removed.
				final String deletedURL = dialog.getNotificationUrl().getUrl();
				screen.removePreference(dialog);
				removeEvent(deletedURL);
			}
		});
		screen.addPreference(dialog);
	}

	/**
	 * If no entry matches, the list is stored unchanged and the slot just past its end is cleared.
	 */
	private void removeEvent(String eventURL) {
		ArrayList<PushEventState> notificationURLList = WebApiSettings.getInstance().getNotificationUrlList();
		for (int i = 0; i < notificationURLList.size(); i++) {
			if (eventURL.equalsIgnoreCase(notificationURLList.get(i).getUrl())) {
				notificationURLList.remove(i);
				break;
			}
		}
		WebApiSettings.getInstance().setNotificationUrlList(notificationURLList);
		// Entries occupy slots 1..size. After one removal, the slot at the old last position (new
		// size + 1) is cleared; with 3 stored and 1 removed, slot 3 is cleared.
		WebApiSettings.getInstance().clearNotificationUrlAt(notificationURLList.size() + 1);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists and reports the on-screen events each time this runs.
		saveEvents();
	}

	/**
	 * Save event URLs to the web API settings and report events whose REG/FWD flags changed
	 */
	public void saveEvents() {
		final PreferenceGroup groupPreferences = getPreferenceScreen();
		final int prefCount = groupPreferences.getPreferenceCount();
		final ArrayList<PushEventState> newNotificationUrl = new ArrayList<PushEventState>();
		final ArrayList<PushEventState> changedNotificationUrl = new ArrayList<PushEventState>();
		final ArrayList<PushEventState> oldNotificationUrl = WebApiSettings.getInstance().getNotificationUrlList();

		if (prefCount > 1) { //If there are items other than the "add event" button
			for (int i = 0; i < prefCount; i++) { //Check each preference one by one
				if (groupPreferences.getPreference(i) instanceof TelephonyEventDialogPreference) { //Make sure this preference is a TelephonyEventDialogPreference
					final TelephonyEventDialogPreference preference = (TelephonyEventDialogPreference) groupPreferences.getPreference(i); //Get the TelephonyEventDialogPreference
					if (!preference.getKey().equals(getResources().getString(R.string.key_notification_add))) { //If this preference is not the "add" button
						final PushEventState state = preference.getNotificationUrl(); //Get the state of the event.
						newNotificationUrl.add(state);
						final boolean newRegistration = state.getRegistration();
						final boolean newForwarded = state.getForwarded();

						// Screen position i is matched to stored entry i - 1. Positions past the
						// old list count as new events.
						if (i <= oldNotificationUrl.size()) {
							final PushEventState oldState = oldNotificationUrl.get(i - 1);
							final boolean oldRegistration = oldState.getRegistration();
							final boolean oldForwarded = oldState.getForwarded();

							if ((newRegistration != oldRegistration) || (newForwarded != oldForwarded)) {
								if (newRegistration || newForwarded) { //Event is now set for REG and/or FWD events

									changedNotificationUrl.add(state);
								}
							}
						} else {
							if (newRegistration || newForwarded) { //Event is now set for REG and/or FWD events
								changedNotificationUrl.add(state);
							}
						}
					}
				}
			}
		}
		if (!changedNotificationUrl.isEmpty()) {
			WebAPIUtils.notifyChangedEvents(getActivity(), changedNotificationUrl);
		}
		// Stored even when empty: with only the add button on screen, the saved list becomes
		// empty.
		WebApiSettings.getInstance().setNotificationUrlList(newNotificationUrl);
	}

	private void loadXmlPreferences() {
		addPreferencesFromResource(R.xml.telephone_event_notification);
	}
}
