/*
 * Requests phone-state and fine-location permissions, plus notifications on Android 13 and later,
 * then leaves for the next screen. The constructor picks the permission list and message by SDK
 * level. onCreate builds the dialog text and calls PermissionHelper.requestPermissions with the
 * launcher. The launcher's result goes to handlePermissionResult, which can continue into
 * launchNextScreen. onResume also reaches that method when the helper's dialog is still showing
 * but every permission is now held.
 */
package com.welviro.slnkwebapi;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cisco.webapi.R;
import com.welviro.slnkwebapi.activities.WebapiActivity;
import com.welviro.slnkwebapi.settings.SettingsActivity;

import app.push.TitledImage;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Triple;

import webapi.WebApiSettings;
import webapi.EmmDetector;

import permissions.PermissionHelper;

public class PermissionActivity extends ComponentActivity {
  /**
   * Holds the title, message and button text. It is filled in onCreate because getString needs a
   * created activity.
   */
  private Triple<String, String, String> permissionDialog;

  private final String[] permissions;

  /**
   * This is only a resource id, chosen in the constructor and resolved to text in onCreate.
   */
  private final int messageId;

  public PermissionActivity() {
    // POST_NOTIFICATIONS exists as a runtime permission only from API 33 (TIRAMISU). Older devices
    // therefore request two permissions and get a different message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permissions = new String[] {
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS
      };
      messageId = R.string.call_phone_notification_permission_msg;
    } else {
      permissions =
        new String[] {
          Manifest.permission.READ_PHONE_STATE,
          Manifest.permission.ACCESS_FINE_LOCATION
        };
      messageId = R.string.call_phone_permission_msg;
    }
  }

  /**
   * Registered as a field initializer so it happens before the activity starts, as the Activity
   * Result API requires. The callback ignores the result map and lets PermissionHelper decide.
   */
  private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
    new ActivityResultContracts.RequestMultiplePermissions(),
    new ActivityResultCallback<Map<String, Boolean>>() {
      @Override
      public void onActivityResult(Map<String, Boolean> map) {
        PermissionHelper.handlePermissionResult(
          PermissionActivity.this,
          permissions,
          permissionLauncher,
          permissionDialog,
          this::onContinue
        );
      }

      private void onContinue() {
        launchNextScreen();
      }
    }
  );

  private void openWebApp(TitledImage titledImage) {
    Intent intent = new Intent();
    // The explicit component targets an activity in another package.
    intent.setComponent(
      new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.WebAppDisplay")
    );
    intent.putExtra("message", titledImage.getSubtitle());
    // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context, not
    // an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getApplication().startActivity(intent);
  }

  private void launchNextScreen() {
    if (EmmDetector.isEmmDisabled(getApplicationContext())) {
      startActivity(new Intent(this, SettingsActivity.class));
    } else {
      ArrayList<TitledImage> titledImageArrayList = WebApiSettings
        .getInstance()
        .getWebShortcuts();
      // Exactly one shortcut opens that web app directly, while zero or several shortcuts open the
      // WebapiActivity screen.
      if (titledImageArrayList.size() == 1) {
        openWebApp(titledImageArrayList.get(0));
      } else {
        Intent intent = new Intent(this, WebapiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // overridePendingTransition(0, 0), together with FLAG_ACTIVITY_NO_ANIMATION, suppresses
        // the transition animation.
        overridePendingTransition(0, 0);
      }
    }
    // finish runs on every branch so this screen leaves the back stack.
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.permission_activity);
    permissionDialog =
      new Triple<>(
        getString(R.string.permission_title),
        getString(messageId),
        getString(R.string.permission_button_text)
      );
    PermissionHelper.requestPermissions(
      this,
      permissions,
      permissionLauncher,
      permissionDialog
    );
  }

  @Override
  protected void onResume() {
    super.onResume();
    // PermissionHelper.dialog is a static field shared through the helper, not owned by this
    // activity.
    Dialog dialog = PermissionHelper.dialog;
    // This handles a user who grants permissions elsewhere, such as system settings, and returns
    // while the dialog is still showing.
    if (dialog != null && dialog.isShowing() && PermissionHelper.hasPermissions(this, permissions)) {
      PermissionHelper.dialog.dismiss();
      launchNextScreen();
    }
  }
}
