/*
 * Shows the web API settings screen and keeps its widgets in step with WebApiSettings. onCreate
 * loads the preference XML, points four navigation entries at one shared click listener that swaps
 * in a sub-screen fragment, disables the web access switch, sets the running-status label and
 * registers four observers. On notifyChanged, each observer reads the current value from
 * WebApiSettings and writes it into its preference or into the status label. Observers are created
 * lazily in registerObservers and released in onDestroy, which resets each field to Updater.EMPTY
 * so a later registration builds fresh ones.
 */
package com.welviro.slnkwebapi.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SlnkListPreference;
import com.welviro.preferenceui.SlnkSwitchPreference;

import app.preference.BaseSettingsFragment;
import app.settings.BooleanUpdater;
import app.settings.PollingSettingsFragment;
import app.settings.PushSettingsFragment;
import app.settings.StringUpdater;
import app.settings.Updater;
import app.settings.WebApplicationShortcutsFragment;
import app.telephony.LogUtil;

import webapi.WebApiSettings;

public class WebApiSettingsFragment extends BaseSettingsFragment {
	private static final String logTag = WebApiSettingsFragment.class.getSimpleName();
	/**
	 * Each observer field starts as Updater.EMPTY, a sentinel that registerObservers compares by
	 * identity to decide whether to create the observer; unregisterObservers puts it back.
	 */
	Updater enableDisableObserver = Updater.EMPTY;
	Updater webAccessObserver = Updater.EMPTY;
	Updater formatObserver = Updater.EMPTY;
	Updater runningObserver = Updater.EMPTY;

	/**
	 * One listener serves all four navigation entries, and the clicked preference's key chooses
	 * which sub-screen replaces the content container.
	 */
	Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			BaseSettingsFragment subScreen = null;
			// Keys are compared with equals against resource strings. A key that matches none
			// leaves subScreen null, so only a log line is written and no navigation happens.
			if (preference.getKey().equals(getResources().getString(R.string.key_phone_state_polling))) {
				subScreen = new PollingSettingsFragment();
			} else if (preference.getKey().equals(getResources().getString(R.string.key_push_setting))) {
				subScreen = new PushSettingsFragment();
			} else if (preference.getKey().equals(getResources().getString(R.string.key_web_application_shortcut))) {
				subScreen = new WebApplicationShortcutsFragment();
			} else if (preference.getKey().equals(getResources().getString(R.string.key_telephone_event_notification))) {
				subScreen = new TelephonyEventSettingsFragment();
				LogUtil.logDebug("WebAPI", logTag, "onPreferenceClick", " Click on key_telephone_event_notification");
			} else {
				LogUtil.logDebug("WebAPI", logTag, "onPreferenceClick", " Click on key_telephone_event_notification Key:" + preference.getKey());
			}
			final FragmentActivity activity = getActivity();
			if ((subScreen != null) && (activity != null)) {
				// Adding the transaction to the back stack lets Back return to this screen. The
				// two casts require the host activity to be a SettingsActivity, or they throw
				// ClassCastException.
				activity.getSupportFragmentManager().beginTransaction().replace(R.id.settings_toolbar_fragment_content, subScreen).addToBackStack(null).commit();
				((SettingsActivity) activity).showBackButton(true);
				((SettingsActivity) activity).setToolbarTitle(preference.getTitle().toString());
			}
			// Returning false reports the click as not consumed by this listener.
			return false;
		}
	};

	/**
	 * Show the 'About' activity
	 *
	 * @param item the selected Menu item
	 * @return {@code true} if the 'About' item was selected
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the About item is handled here; every other item goes to the superclass.
		if (item.getItemId() == R.id.menu_about) {
			Intent intent = new Intent(getActivity(), About.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set the menu to be inflated with 'about_activity.xml'
	 *
	 * @param menu     the menu to be inflated
	 * @param inflater the menu inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.about_activity, menu);
	}

	@Override
	public void onSettingChanged(final String prefKey, final Object newValue) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the findPreference calls below, because they search the screen
		// built from this XML.
		addPreferencesFromResource(R.xml.webapi_settings);
		setHasOptionsMenu(true);

		// Each navigation entry is null-checked, so an XML without one of these keys simply leaves
		// it without a listener.
		Preference preference = findPreference(getResources().getString(R.string.key_phone_state_polling));
		if (preference != null) {
			preference.setOnPreferenceClickListener(clickListener);
		}
		preference = findPreference(getResources().getString(R.string.key_push_setting));
		if (preference != null) {
			preference.setOnPreferenceClickListener(clickListener);
		}
		preference = findPreference(getResources().getString(R.string.key_web_application_shortcut));
		if (preference != null) {
			preference.setOnPreferenceClickListener(clickListener);
		}
		preference = findPreference(getResources().getString(R.string.key_telephone_event_notification));
		if (preference != null) {
			preference.setOnPreferenceClickListener(clickListener);
		}
		// Unlike the lookups above, this result is not null-checked, so the web access switch must
		// exist in the XML or setEnabled throws NullPointerException.
		preference = findPreference(getString(R.string.web_api_webaccess_enable));
		preference.setEnabled(false);

		// Sets the label once at creation; after that RunningStateObserver refreshes it when the
		// running flag changes.
		updateRunningState(); // detect and update web API running state
		registerObservers();
	}

	class EnableDisableObserver extends BooleanUpdater {

		EnableDisableObserver() {
			super(R.string.web_api_enable_disable);
		}

		@Override
		public void notifyChanged() {
			// The switch is found through the observer's getKey(); if no preference has that key
			// the update is skipped.
			final SlnkSwitchPreference enableDisableSlinkPreference =
					getPreferenceManager().findPreference(getKey());

			if (enableDisableSlinkPreference != null) {
				enableDisableSlinkPreference.setChecked(WebApiSettings.getInstance().isWebApiEnabled());
			}
		}
	}

	class WebAccessObserver extends BooleanUpdater {

		WebAccessObserver() {
			super(R.string.web_api_webaccess_enable);
		}

		@Override
		public void notifyChanged() {
			final SlnkSwitchPreference webAccessSlinkPreference =
					getPreferenceManager().findPreference(getKey());

			if (webAccessSlinkPreference != null) {
				webAccessSlinkPreference.setChecked(WebApiSettings.getInstance().isWebAccessEnabled());
			}
		}
	}

	class FormatTypeObserver extends StringUpdater {

		FormatTypeObserver() {
			super(R.string.web_api_format_type);
		}

		@Override
		public void notifyChanged() {
			final SlnkListPreference formatTypeSlinkPreference =
					getPreferenceManager().findPreference(getKey());

			if (formatTypeSlinkPreference != null) {
				// findIndexOfValue returns -1 when the stored format is not one of the list's
				// values; in that case the list keeps its current selection instead of receiving
				// setValueIndex(-1).
				final int index = formatTypeSlinkPreference.findIndexOfValue(WebApiSettings.getInstance().getWebApiFormatType());
				if (index != -1) {
					formatTypeSlinkPreference.setValueIndex(index);
				}
			}
		}
	}

	class RunningStateObserver extends BooleanUpdater {

		RunningStateObserver() {
			super(R.string.web_api_running);
		}

		@Override
		public void notifyChanged() {
			// isAdded skips the refresh while the fragment is not attached to an activity.
			if (isAdded()) {
				updateRunningState();
			}
		}
	}

	/**
	 * Register all observers to pick up web API settings changes
	 */
	private void registerObservers() {
		// One handler bound to the calling thread's looper is passed to every register call, so
		// all four observers share it.
		final Handler handler = new Handler(Looper.myLooper());
		LogUtil.logDebug("WebAPI", logTag, "registerWebAPIStateObservers", "");
		// Lazy creation means a repeated call while the fields are already set re-registers the
		// existing observers instead of making new ones.
		if (enableDisableObserver == Updater.EMPTY) {
			enableDisableObserver = new EnableDisableObserver();
		}
		enableDisableObserver.register(handler);
		if (webAccessObserver == Updater.EMPTY) {
			webAccessObserver = new WebAccessObserver();
		}
		webAccessObserver.register(handler);
		if (formatObserver == Updater.EMPTY) {
			formatObserver = new FormatTypeObserver();
		}
		formatObserver.register(handler);

		if (runningObserver == Updater.EMPTY) {
			runningObserver = new RunningStateObserver();
		}
		runningObserver.register(handler);
	}

	/**
	 * Unregister all observers to stop them from picking up changes in the background
	 */
	private void unregisterObservers() {
		LogUtil.logDebug("WebAPI", logTag, "unregisterWebAPIStateObserver", "");
		// Each observer is unregistered and then reset to EMPTY, so a later registerObservers call
		// creates new instances.
		runningObserver.unregister();
		runningObserver = Updater.EMPTY;

		formatObserver.unregister();
		formatObserver = Updater.EMPTY;

		webAccessObserver.unregister();
		webAccessObserver = Updater.EMPTY;

		enableDisableObserver.unregister();
		enableDisableObserver = Updater.EMPTY;
	}

	/**
	 * Check current web API running state and view if updates are needed
	 */
	private void updateRunningState() {
		final Activity activity = getActivity();
		if (activity != null) {
			// The label is looked up in the activity's view hierarchy, not the fragment's. If the
			// host layout has no such view, nothing changes.
			final TextView statusTextView = activity.findViewById(R.id.lbl_web_api_status);
			if (statusTextView != null) {
				boolean isWebApiRunning = WebApiSettings.getInstance().isWebApiRunning();
				LogUtil.logDebug("WebAPI", logTag, "updateWebAPIRunningState", "isWebApiRunning : " + isWebApiRunning);
				// When the API is running, the label is shown with the running text; otherwise
				// GONE hides it and takes it out of the layout.
				if (isWebApiRunning) {
					statusTextView.setVisibility(View.VISIBLE);
					statusTextView.setText(R.string.webapi_is_running);
				} else {
					statusTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerObservers in onCreate, so observers stop updating this fragment.
		unregisterObservers();
	}
}
