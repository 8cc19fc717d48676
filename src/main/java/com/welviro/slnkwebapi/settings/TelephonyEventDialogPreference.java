/*
 * Edits one push event subscription in a dialog: a name, a target URL, and checkboxes for which
 * telephony events to forward. onBindDialogView looks up the views and fills them from the held
 * PushEventState, if any. Save validates the name and URL, copies the view values into that state
 * through collectValues, and hands it to the owner's EventCallback; Delete asks for confirmation
 * before calling the callback. When the WebAPI settings are not editable, the text fields and both
 * action buttons are disabled. A null held state marks a new, unsaved entry.
 */
package com.welviro.slnkwebapi.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceViewHolder;

import com.cisco.webapi.R;
import com.welviro.preferenceui.SlnkDialogPreference;

import app.push.PushEventState;

import java.lang.invoke.MethodHandles;

import app.telephony.LogUtil;
import webapi.WebApiSettings;

/**
 * Class that has implementation for dialog box for telephony event
 */

public class TelephonyEventDialogPreference extends SlnkDialogPreference {

    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Implemented by the owner of these preferences; onSave receives the filled state and onDelete
     * the preference to remove.
     */
    interface EventCallback {
        void onSave(PushEventState eventState);
        void onDelete(TelephonyEventDialogPreference preference);
    }

    private EditText urlEditText, titleEditText;
    private CheckBox noneCheckBox, allCheckBox, stateChangeCheckBox, incomingCheckBox, registrationCheckBox,
            unregistrationCheckBox, outgoingCheckBox, loginOutCheckBox, safeAlarmCheckBox;

    private TextView errorMessageView, errorTitleView;
    /**
     * True while the events section is hidden; it is reset on each bind and flipped by taps on the
     * section title.
     */
    private boolean collapsed = true;
    /**
     * Positive values are numbered into the accessibility descriptions; zero or less selects the
     * add entry strings.
     */
    private int notificationIndex;
    /**
     * Null means a new entry: fields stay empty, Delete is disabled, and collectValues creates the
     * state on first save.
     */
    private PushEventState notificationUrl;
    private EventCallback listener;
    /**
     * Kept so saveNotificationUrl can resolve the add entry key string.
     */
    public Context context;

    public TelephonyEventDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.set_notification_url_dialog);
    }

    private TranslateAnimation createShakeAnimation() {
        // Slides up to 10 pixels either side; CycleInterpolator(7) gives seven sine cycles over
        // 200 ms, about 29 ms each.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(200);
        shake.setInterpolator(new CycleInterpolator(7));
        return shake;
    }

    @Override
    public void onDialogCreated(Dialog dialog) {
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        LogUtil.logDebug("WebAPI", TAG, "onDialogClosed", "Result:" + positiveResult);
    }

    /**
     * Needs the views from onBindDialogView. It reuses the held state when present, so the object
     * passed to setNotificationUrl receives the edits. The tag is the current time in
     * milliseconds, so every save produces a new tag even when nothing changed.
     */
    private void collectValues() {
        if (notificationUrl == null) {
            notificationUrl = new PushEventState();
        }
        notificationUrl.setIdentity(titleEditText.getText().toString().trim());
        notificationUrl.setUrl(urlEditText.getText().toString().trim());
        notificationUrl.setTag(String.valueOf(System.currentTimeMillis()));
        // The None box maps to paused and the All box to forwarded; the other boxes map one to
        // one.
        notificationUrl.setPaused(noneCheckBox.isChecked());
        notificationUrl.setForwarded(allCheckBox.isChecked());
        notificationUrl.setStateChange(stateChangeCheckBox.isChecked());
        notificationUrl.setIncoming(incomingCheckBox.isChecked());
        notificationUrl.setRegistration(registrationCheckBox.isChecked());
        notificationUrl.setUnregistration(unregistrationCheckBox.isChecked());
        notificationUrl.setOutgoing(outgoingCheckBox.isChecked());
        notificationUrl.setLoginOut(loginOutCheckBox.isChecked());
        notificationUrl.setSafeAlarm(safeAlarmCheckBox.isChecked());
    }

    /**
     * Covers the seven individual event boxes only; None and All are toggled separately by their
     * listeners.
     */
    private void setSubOptionsEnabled(boolean enabled) {
        setCheckBoxEnabled(stateChangeCheckBox, enabled);
        setCheckBoxEnabled(incomingCheckBox, enabled);
        setCheckBoxEnabled(registrationCheckBox, enabled);
        setCheckBoxEnabled(unregistrationCheckBox, enabled);
        setCheckBoxEnabled(outgoingCheckBox, enabled);
        setCheckBoxEnabled(loginOutCheckBox, enabled);
        setCheckBoxEnabled(safeAlarmCheckBox, enabled);
    }

    private void setCheckBoxEnabled(CheckBox checkBox, boolean enabled) {
        checkBox.setEnabled(enabled);
        // Disabled boxes are dimmed to 40% opacity so they read as inactive.
        if (enabled) {
            checkBox.setAlpha(1.0f);
        } else {
            checkBox.setAlpha(0.4f);
        }
    }

    private void setAccessibilityDescriptions(View view) {
        // Skips when the row has no view. With index 2 the title reads "Notification name 2
        // title"; an index of 0 uses the add entry resources.
        if (view == null) {
            return;
        }
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            String description = (notificationIndex > 0)
                    ? "Notification name " + notificationIndex + " title"
                    : getContext().getResources().getString(R.string.notification_add_title);
            title.setContentDescription(description);
        }
        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            String description = (notificationIndex > 0)
                    ? "Notification URL " + notificationIndex + " summary"
                    : getContext().getResources().getString(R.string.notification_add_summary);
            summary.setContentDescription(description);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the base binding so the title and summary views already exist in the row.
        setAccessibilityDescriptions(holder.itemView);
    }

    @Override
    public void onBindDialogView(View view) {
        LinearLayout titleLayout = view.findViewById(R.id.bizphoneTitleLinearLayout);
        LinearLayout bizphoneLinearLayout = view.findViewById(R.id.bizphoneEventsLinearLayout);
        ImageView plusIcon = view.findViewById(R.id.plusIcon);
        plusIcon.setContentDescription(getContext().getString(R.string.bizphone_events_expand_icon));
        // A new dialog view starts with the events section hidden.
        collapsed = true;
        titleEditText = view.findViewById(R.id.notification_url_title_edittext);
        urlEditText = view.findViewById(R.id.notification_url_edittext);
        titleEditText.setSelectAllOnFocus(true);
        urlEditText.setSelectAllOnFocus(true);
        // Only the text fields are disabled here; the buttons are disabled in onShowDialog once
        // the dialog exists.
        if (!WebApiSettings.getInstance().isEditable()){
            LogUtil.logInfo("WebAPI", TAG, "onBindDialogView", "SAM is Controlling the values");
            titleEditText.setEnabled(false);
            urlEditText.setEnabled(false);
        }
        errorMessageView = view.findViewById(R.id.errorMessageTextView);
        errorTitleView = view.findViewById(R.id.errorMessageTitleView);
        // INVISIBLE rather than GONE keeps the error lines' space reserved while hidden.
        errorMessageView.setVisibility(View.INVISIBLE);
        errorTitleView.setVisibility(View.INVISIBLE);
        noneCheckBox = view.findViewById(R.id.notification_url_none_checkbox);
        allCheckBox = view.findViewById(R.id.notification_url_all_checkbox);

        // Toggles the events section and swaps the plus or minus icon with a matching spoken
        // description.
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collapsed) {
                    bizphoneLinearLayout.setVisibility(View.VISIBLE);
                    plusIcon.setImageResource(R.drawable.icons_minus);
                    plusIcon.setContentDescription(getContext()
                            .getString(R.string.bizphone_events_compress_icon));
                    collapsed = false;
                } else {
                    bizphoneLinearLayout.setVisibility(View.GONE);
                    plusIcon.setImageResource(R.drawable.icon_plus);
                    plusIcon.setContentDescription(getContext()
                            .getString(R.string.bizphone_events_expand_icon));
                    collapsed = true;
                }
            }
        });

        // None and All exclude each other: checking either disables the other and all seven event
        // boxes, and unchecking it enables them again.
        noneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSubOptionsEnabled(!isChecked);
                setCheckBoxEnabled(allCheckBox, !isChecked);
            }
        });
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSubOptionsEnabled(!isChecked);
                setCheckBoxEnabled(noneCheckBox, !isChecked);
            }
        });
        // These must be assigned before the setChecked calls below, because restoring a checked
        // None or All fires the listeners above, which touch these boxes.
        stateChangeCheckBox = view.findViewById(R.id.notification_url_state_change_checkbox);
        incomingCheckBox = view.findViewById(R.id.notification_url_incoming_checkbox);
        registrationCheckBox = view.findViewById(R.id.notification_url_registration_checkbox);
        unregistrationCheckBox = view.findViewById(R.id.notification_url_unregistration_checkbox);
        outgoingCheckBox = view.findViewById(R.id.notification_url_outgoing_checkbox);
        loginOutCheckBox = view.findViewById(R.id.notification_url_login_out_checkbox);
        safeAlarmCheckBox = view.findViewById(R.id.notification_url_safe_alarm_checkbox);
        // Restoring the saved flags through setChecked also reapplies the enabled state via the
        // listeners.
        if (hasNotificationUrl()) {
            titleEditText.setText(notificationUrl.getIdentity());
            urlEditText.setText(notificationUrl.getUrl());
            noneCheckBox.setChecked(notificationUrl.getPaused());
            allCheckBox.setChecked(notificationUrl.getForwarded());
            stateChangeCheckBox.setChecked(notificationUrl.getStateChange());
            incomingCheckBox.setChecked(notificationUrl.getIncoming());
            registrationCheckBox.setChecked(notificationUrl.getRegistration());
            unregistrationCheckBox.setChecked(notificationUrl.getUnregistration());
            outgoingCheckBox.setChecked(notificationUrl.getOutgoing());
            loginOutCheckBox.setChecked(notificationUrl.getLoginOut());
            safeAlarmCheckBox.setChecked(notificationUrl.getSafeAlarm());
        }
    }

    @Override
    public AlertDialog.Builder onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Cancel is the neutral button with no listener, so it just closes the dialog; the
        // positive and negative buttons become Save and Delete in onShowDialog.
        builder.setNeutralButton(android.R.string.cancel, null);
        return builder;
    }

    @Override
    public void onNegativeButtonClick(final DialogInterface dialog, int which) {
        // Delete goes through a yes or no confirmation; only yes notifies the owner and then
        // cancels the edit dialog.
        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(getContext());
        deleteDialogBuilder.setTitle(R.string.delete_title);
        deleteDialogBuilder.setMessage(R.string.delete_msg);
        deleteDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface anotherDialog, int which) {
                if (listener != null) {
                    listener.onDelete(TelephonyEventDialogPreference.this);
                }
                dialog.cancel();
            }
        });
        // The inner parameter shadows the outer dialog, so No closes only the confirmation and
        // leaves the edit dialog open.
        deleteDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        deleteDialogBuilder.show();
    }

    @Override
    public void onPositiveButtonClick(DialogInterface dialog, int which) {
        // Checks run in order. An empty trimmed name shows the name error; otherwise a URL that
        // isHttpUrl rejects shows the URL error. Only input passing both is saved and closes the
        // dialog. A name of three spaces, for example, trims to empty and shakes the name error.
        if (TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
            errorTitleView.setVisibility(View.VISIBLE);
            errorMessageView.setVisibility(View.INVISIBLE);
            errorTitleView.startAnimation(createShakeAnimation());
        } else if (WebApiSettings.getInstance().isHttpUrl(urlEditText.getText().toString().trim())) {
            errorMessageView.setVisibility(View.INVISIBLE);
            errorTitleView.setVisibility(View.INVISIBLE);
            saveNotificationUrl();
            dialog.cancel();
        } else {
            errorMessageView.setVisibility(View.VISIBLE);
            errorTitleView.setVisibility(View.INVISIBLE);
            errorMessageView.startAnimation(createShakeAnimation());
        }
    }

    @Override
    public void onShowDialog(DialogInterface dialog) {
        AlertDialog prefDialog = ((AlertDialog) dialog);
        Button positiveButton = prefDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = prefDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setText(R.string.webShortcut_save_label);
        negativeButton.setText(R.string.delete);
        // Setting the button click listeners directly keeps AlertDialog from dismissing on its
        // own, so invalid input leaves the dialog open for correction.
        positiveButton.setOnClickListener((view) -> this.onSaveClicked(dialog, view));
        negativeButton.setOnClickListener((view) -> this.onDeleteClicked(dialog, view));
        // A new entry has nothing to delete.
        if (!hasNotificationUrl()) {
            negativeButton.setEnabled(false);
        }
        // When values are not editable, neither Save nor Delete can be used.
        if (!WebApiSettings.getInstance().isEditable()){
            LogUtil.logInfo("WebAPI", TAG, "onShowDialog", "SAM is Controlling the values");
            positiveButton.setEnabled(false);
            negativeButton.setEnabled(false);
        }
    }

    private boolean hasNotificationUrl() {
        return notificationUrl != null;
    }

    private void onSaveClicked(DialogInterface dialog, View view) {
        onPositiveButtonClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void onDeleteClicked(DialogInterface dialog, View view) {
        onNegativeButtonClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Sets the number used in the accessibility descriptions.
     */
    protected void setNotificationIndex(int index) {
        notificationIndex = index;
    }

    PushEventState getNotificationUrl() {
        return notificationUrl;
    }

    /**
     * Stored by reference; collectValues later writes the dialog values into this same object.
     */
    public void setNotificationUrl(PushEventState state) {
        notificationUrl = state;
    }

    public void saveNotificationUrl() {
        // Values are collected even with no listener, but the owner is notified and the row
        // updated only when one is set.
        collectValues();
        if (listener != null) {
            listener.onSave(notificationUrl);
            // Rows other than the add entry take the saved name as title and the URL as summary,
            // and only when both are non-empty.
            if (getKey().equals(context.getResources().getString(R.string.key_notification_add))) {
                // the add entry keeps its own title and summary
            } else {
                if (!TextUtils.isEmpty(notificationUrl.getIdentity()) && !TextUtils.isEmpty(notificationUrl.getUrl())) {
                    setTitle(notificationUrl.getIdentity());
                    setSummary(notificationUrl.getUrl());
                }
            }
        }
    }

    public void setListener(EventCallback listener) {
        this.listener = listener;
    }
}
