/*
 * Shows a message passed in intent extras either as a long toast or as a dialog that can appear
 * over the lock screen, then closes the activity. onCreate reads the title, summary and mode and
 * picks the display path. Every exit ends in finish: OK, Back, after the toast, an empty summary,
 * or an unknown mode. finish releases lock-task mode when IdentityFacade reports it is available,
 * and it stops the CriticalAlarmManager that onCreate creates and onStart hands the launching
 * intent to.
 */
package com.welviro.slnkwebapi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.cisco.webapi.R;

import app.alarm.CriticalAlarmManager;
import app.identity.IdentityFacade;
import app.lockdown.LockTaskHelper;
import app.telephony.LogUtil;

/**
 * Show alert message/dailog from web app API.
 * 
 */
public class AlertMessageActivity extends Activity {

    private CriticalAlarmManager alertController;
    private String messageSummary;
    private AlertDialog dialog;

    /**
     * OK-button handler. It asks the keyguard to dismiss so the user reaches an unlocked screen,
     * then closes the dialog and the activity; the empty callback ignores how the dismissal ends.
     */
    private void dismissAndFinish(DialogInterface dialog, int which) {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {});
        dialog.dismiss();
        finish();
    }

    @Override
    public void finish() {
        // Lock task is stopped only when the identity facade reports availability; the
        // alertController call below relies on onCreate having built it first.
        if (IdentityFacade.isAvailable(this)) {
            LockTaskHelper.stopLockTask(this);
        }
        alertController.onStop();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any branch below can call finish, because finish calls
        // alertController.onStop.
        alertController = new CriticalAlarmManager(getApplicationContext());
        LogUtil.logDebug("WebAPI", "AlertMessageActivity", "onCreate", "");
        String messageTitle = getIntent().getStringExtra("EXTRA_MESSAGE_TITLE");
        messageSummary = getIntent().getStringExtra("EXTRA_MESSAGE_SUMMARY");
        // 1 = toast mode, 2 = dialog mode
        int mode = getIntent().getIntExtra("EXTRA_MESSAGE_MODE", 1);

        // These flags wake the screen, keep it on and draw the window above the lock screen, so
        // the alert is visible on a locked, sleeping device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // A null or empty summary shows nothing and finishes at once, whatever the mode.
        if (!TextUtils.isEmpty(messageSummary)) {
            switch (mode) {
            case 2:
                LogUtil.logDebug("WebAPI", "AlertMessageActivity", "onCreate", "Mode: MODE_DIALOG");
                // Cancelable so that Back reaches onDialogCancel, while outside touches are turned
                // off below, leaving only Back or OK to close it.
                dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.btn_ok, this::dismissAndFinish).setMessage(messageSummary).setCancelable(true).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(this::onDialogCancel);
                if (!TextUtils.isEmpty(messageTitle)) {
                    dialog.setTitle(messageTitle);
                }
                dialog.show();
                break;
            case 1:
                LogUtil.logDebug("WebAPI", "AlertMessageActivity", "onCreate", "Mode: MODE_TOAST");
                // The toast is shown by the system, so finishing right after still leaves the
                // message on screen for the long duration.
                Toast.makeText(this, messageSummary, Toast.LENGTH_LONG).show();
                finish();
                break;
            // Any mode other than 1 or 2 shows nothing.
            default:
                finish();
                break;
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alertController.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        alertController.handleIntent(getIntent());
    }

    /**
     * Back closes the activity without the keyguard dismissal that OK requests.
     */
    private void onDialogCancel(DialogInterface dialog) {
        finish();
    }
}
