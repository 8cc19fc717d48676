/*
 * Provides a dialog preference for editing the label and URL of one numbered web shortcut. The
 * number comes from an XML attribute read in the constructor, and both storage keys are built from
 * it, so readAttributes must run before the keys are formatted. Values are read and written
 * through WebApiPreferenceStore, which forwards to WebApiSettings. onShowDialog rewires the
 * positive button so onPositiveButtonClick can validate and keep the dialog open on bad input;
 * valid input is saved, and the title, summary and fields are then refreshed from the store. While
 * the preference is attached, two observers copy changes in WebApiSettings into the title, the
 * summary and the fields.
 */
package com.welviro.slnkwebapi.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDataStore;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SlnkDialogPreference;

import app.settings.ResourceStringUpdater;
import app.settings.Updater;
import app.telephony.LogUtil;

import java.lang.invoke.MethodHandles;

import webapi.StyleableIds;
import webapi.WebApiSettings;

public class WebShortcutDialogPreference extends SlnkDialogPreference {
	private final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
	/**
	 * Stays -1 when the XML gives no index attribute, and the keys and fallback titles then use
	 * -1.
	 */
	private int shortcutIndex = -1;
	private final String titleKey;
	private final String urlKey;
	EditText titleEditText;
	EditText urlEditText;
	Updater titleObserver = Updater.EMPTY;
	Updater urlObserver = Updater.EMPTY;

	private TextView errorMessageView;
	private TextView errorTitleView;

	public WebShortcutDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Must run before titleKey and urlKey are built, since both embed shortcutIndex. For
		// example, an attribute value of 2 formats web_app_shortcut_ and web_app_uri_ with 2.
		readAttributes(attrs);

		final Resources resources = context.getResources();

		titleKey = resources.getString(R.string.web_app_shortcut_, shortcutIndex);
		urlKey = resources.getString(R.string.web_app_uri_, shortcutIndex);

		setDialogLayoutResource(R.layout.set_web_shortcut_dialog);

		// Replaces the default storage, so getString and putString on this preference go through
		// WebApiSettings.
		setPreferenceDataStore(new WebApiPreferenceStore());
	}

	private void setFieldTexts(final String label, final String uri) {
		// The fields exist only after onBindDialogView has run; before that this method does
		// nothing.
		if ((titleEditText != null) && (urlEditText != null)) {
			titleEditText.setText(label);
			urlEditText.setText(uri);
		}
	}

	private void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					StyleableIds.webShortcutPreferenceAttrs);
			final int count = a.getIndexCount();
			for (int n = 0; n < count; n++) {
				int attr = a.getIndex(n);
				// getIndex returns a position within StyleableIds.webShortcutPreferenceAttrs. Only
				// position 0 is read, as the shortcut index; any other position is logged and
				// ignored.
				switch (attr) {
					case 0:
						shortcutIndex = a.getInt(0, -1);
						break;
					default:
						LogUtil.logDebug("WebAPI", logTag, "init", "Unknown attribute for " + getClass() + ": " + attr);
				}

			}
			// recycle returns the TypedArray to the framework, so it must not be used afterwards.
			a.recycle();
		}
	}

	private void saveValues(final String label, final String uri) {
		if (getPreferenceDataStore() != null) {
			getPreferenceDataStore().putString(titleKey, label);
			getPreferenceDataStore().putString(urlKey, uri);
		}
	}

	private void saveAndDismiss() {
		// Trimmed text is stored, so leading and trailing spaces are never saved. This method does
		// not close the dialog; its callers call cancel() afterwards.
		saveValues(titleEditText.getText().toString().trim(), urlEditText.getText().toString().trim());
		refreshSummary();
	}

	/**
	 * Title and summary are rebuilt from the stored values, not from the typed text, so they show
	 * what was actually saved.
	 */
	private void refreshSummary() {
		String title = "";
		String url = "";
		final PreferenceDataStore preferenceStore = getPreferenceDataStore();
		if (preferenceStore != null) {
			title = getPreferenceDataStore().getString(titleKey, "");
			url = getPreferenceDataStore().getString(urlKey, "");
		}

		// Set values in the dialog fields
		setFieldTexts(title, url);

		// The fallbacks are for display only. An empty title with shortcutIndex 3 shows the
		// lbl_shortcut text followed by " 3", while the fields keep the empty strings because
		// setFieldTexts has already run.
		if (TextUtils.isEmpty(title))
			title = getContext().getString(R.string.lbl_shortcut) + " " + shortcutIndex;
		if (TextUtils.isEmpty(url)) {
			url = getContext().getString(R.string.lbl_shortcut_url);
		}
		setTitle(title);
		setSummary(url);
	}

	private TranslateAnimation createShakeAnimation() {
		// The view moves up to 10 px along x. CycleInterpolator(7) repeats that swing seven times
		// within 200 ms, which produces a shake.
		TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
		shake.setDuration(200);
		shake.setInterpolator(new CycleInterpolator(7));
		return shake;
	}

	/**
	 * Reads the label through WebApiSettings.getWebShortcutLabel, not the store key. Unlike
	 * refreshSummary, it also writes the fallback label into the edit field.
	 */
	class WebShortcutObserver extends ResourceStringUpdater {

		WebShortcutObserver() {
			super(R.string.web_app_shortcut_, shortcutIndex);
		}

		@Override
		public void notifyChanged() {
			String webLabel = WebApiSettings.getInstance().getWebShortcutLabel(shortcutIndex);
			if (TextUtils.isEmpty(webLabel))
				webLabel = WebShortcutDialogPreference.this.getContext().getString(R.string.lbl_shortcut) + " " + shortcutIndex;
			if (titleEditText != null)
				titleEditText.setText(webLabel);
			setTitle(webLabel);
		}
	}

	class WebUriObserver extends ResourceStringUpdater {

		WebUriObserver() {
			super(R.string.web_app_uri_, shortcutIndex);
		}

		@Override
		public void notifyChanged() {
			// When the stored URI is empty, the placeholder text is put into both the summary and
			// the URL field.
			String webUri = WebApiSettings.getInstance().getWebShortcutUri(shortcutIndex);
			if (TextUtils.isEmpty(webUri))
				webUri = WebShortcutDialogPreference.this.getContext().getString(R.string.lbl_shortcut_url);
			if (urlEditText != null)
				urlEditText.setText(webUri);
			setSummary(webUri);
		}
	}

	/**
	 * No values are stored here, so the text typed before a cancel is not saved.
	 */
	@Override
	public void onNegativeButtonClick(final DialogInterface dialog, final int which) {

	}

	@Override
	public void onDialogCreated(final Dialog dialog) {
	}

	@Override
	public AlertDialog.Builder onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		return builder;
	}

	/**
	 * Runs on every positive click through the listener set in onShowDialog, so the dialog closes
	 * only where cancel() is called.
	 * Input is trimmed, so whitespace-only counts as empty.
	 */
	@Override
	public void onPositiveButtonClick(final DialogInterface dialog, final int which) {
		// The views used here are assigned in onBindDialogView and must be bound before a click
		// arrives.
		final String webLabel = titleEditText.getText().toString().trim();
		final String webURL = urlEditText.getText().toString().trim();

		errorMessageView.setVisibility(View.INVISIBLE);
		errorTitleView.setVisibility(View.INVISIBLE);

		LogUtil.logDebug("WebAPI", logTag, "onPositiveButtonClicked", " Title :" + webLabel + " URL :" + webURL);
		// Cases: both fields empty saves two empty strings and closes; only a URL shows the title
		// error; only a title shows the URL error; both set leaves the decision to isHttpUrl.
		if (TextUtils.isEmpty(webLabel) && TextUtils.isEmpty(webURL)) {
			LogUtil.logDebug("WebAPI", logTag, "onPositiveButtonClicked", " Both are empty ");
			errorTitleView.setVisibility(View.INVISIBLE);
			errorMessageView.setVisibility(View.INVISIBLE);

			saveAndDismiss();
			dialog.cancel();
			return;
		}
		if (TextUtils.isEmpty(webLabel) && !TextUtils.isEmpty(webURL)) {
			LogUtil.logDebug("WebAPI", logTag, "onPositiveButtonClicked", " title empty and url have some value ");
			errorTitleView.setVisibility(View.VISIBLE);
			errorMessageView.setVisibility(View.INVISIBLE);

			errorTitleView.startAnimation(createShakeAnimation());
			return;
		}
		if (!TextUtils.isEmpty(webLabel) && TextUtils.isEmpty(webURL)) {
			LogUtil.logDebug("WebAPI", logTag, "onPositiveButtonClicked", " title is not empty and url is empty ");
			errorTitleView.setVisibility(View.INVISIBLE);
			errorMessageView.setVisibility(View.VISIBLE);

			errorMessageView.startAnimation(createShakeAnimation());
			return;
		}
		if (!TextUtils.isEmpty(webLabel) && !TextUtils.isEmpty(webURL)) {
			LogUtil.logDebug("WebAPI", logTag, "onPositiveButtonClicked", " title is not empty and url is not empty ");
			// The URL is accepted only when WebApiSettings.isHttpUrl returns true. Otherwise the
			// URL error shakes and the dialog stays open.
			if (WebApiSettings.getInstance().isHttpUrl(webURL)) {
				LogUtil.logDebug("WebAPI", logTag, "onPositiveButtonClicked", " title is not empty and url is not empty : valid");
				errorMessageView.setVisibility(View.INVISIBLE);
				errorTitleView.setVisibility(View.INVISIBLE);

				saveAndDismiss();
				dialog.cancel();
				return;
			} else {
				LogUtil.logDebug("WebAPI", logTag, "onPositiveButtonClicked", " title is not empty and url is not empty : invalid");
				errorMessageView.setVisibility(View.VISIBLE);
				errorTitleView
						.setVisibility(View.INVISIBLE);

				errorMessageView.startAnimation(createShakeAnimation());
			}
		}
		// Reached only after the invalid-URL branch, so the dialog stays open.
		return;
	}

	@Override
	public void onDialogClosed(final boolean positiveResult) {
	}

	/***
	 * Replaces the positive button's click handling so the dialog stays open while the input is invalid.
	 * @param dialog The dialog that is showing.
	 */
	@Override
	public void onShowDialog(final DialogInterface dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onViewPositiveClick(dialog, view));
	}

	/**
	 * The clicked view is ignored, and BUTTON_POSITIVE is passed as the which argument.
	 */
	private void onViewPositiveClick(final DialogInterface dialog, View view) {
		onPositiveButtonClick(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	public void onBindDialogView(View view) {

		// The dialog layout must contain all four ids, because the error views are used below
		// without null checks.
		titleEditText = view.findViewById(R.id.web_shortcut_title);
		urlEditText = view.findViewById(R.id.web_shortcut_url);
		errorMessageView = view.findViewById(R.id.errorMessageTextView);
		errorTitleView = view.findViewById(R.id.errorMessageTitleView);

		errorMessageView.setVisibility(View.INVISIBLE);
		errorTitleView.setVisibility(View.INVISIBLE);

		// The fields are filled from the store each time the dialog is bound, so text abandoned by
		// an earlier cancel does not reappear.
		refreshSummary();
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		super.onSetInitialValue(defaultValue);
		// Sets the title and summary from the store when the preference gets its initial value,
		// before any dialog opens.
		refreshSummary();
	}

	/**
	 * Only string access is overridden. A null key returns the default or skips the write, and a
	 * null stored value also falls back to the default.
	 */
	private static class WebApiPreferenceStore extends PreferenceDataStore {
		private final WebApiSettings store;

		public WebApiPreferenceStore() {
			store = WebApiSettings.getInstance();
		}

		@Override
		public String getString(final String key, final String defaultVal) {
			if (key != null) {
				final String value = store.getStringValue(key);
				return (value != null) ? value : defaultVal;
			}
			return defaultVal;
		}

		@Override
		public void putString(final String key, final String value) {
			if (key != null) {
				store.putString(key, value);
			}
		}
	}

	@Override
	public void onAttached() {
		super.onAttached();
		// The handler uses the current thread's looper and is shared by both observers.
		final Handler handler = new Handler(Looper.myLooper());
		// Observers are created only when the field is EMPTY, so a repeated onAttached without an
		// onDetached in between reuses them.
		if (titleObserver == Updater.EMPTY) {
			titleObserver = new WebShortcutObserver();
		}
		titleObserver.register(handler);

		if (urlObserver == Updater.EMPTY) {
			urlObserver = new WebUriObserver();
		}
		urlObserver.register(handler);
	}

	/**
	 * Resetting to EMPTY lets onAttached create fresh observers next time. Using EMPTY instead of null
	 * keeps unregister callable without null checks.
	 */
	@Override
	public void onDetached() {
		urlObserver.unregister();
		urlObserver = Updater.EMPTY;
		titleObserver.unregister();
		titleObserver = Updater.EMPTY;
		super.onDetached();
	}
}
