package com.welviro.slnkwebapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.welviro.preferenceui.SettingsProvider;

import java.util.Arrays;
import com.welviro.slnkwebapi.activities.WebapiActivity;
import com.welviro.slnkwebapi.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import permissions.PermissionHelper;

/**
 * The launcher screen: once the permissions are granted it hands on to the next screen and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsProvider settings = SettingsProvider.getInstance(app);

    @Before
    public void noShortcuts() {
        for (int i = 1; i <= 12; i++) {
            settings.putString("web_app_shortcut_" + i, null);
            settings.putString("web_app_uri_" + i, null);
        }
        PermissionHelper.dialog = null;
    }

    private void setHome(String packageName) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = packageName;
        home.activityInfo.name = packageName + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    private PermissionActivity launchGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Without a device manager (stock launcher, no admin) the settings open. */
    @Test
    public void grantedWithoutEmmOpensSettings() {
        setHome("com.android.launcher3");
        // A device without an active admin answers null, as EmmDetector expects (the shadow: an empty list).
        ReflectionHelpers.setField(shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)),
                "deviceAdmins", null);
        PermissionActivity activity = launchGranted();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, SettingsActivity.class), next.getComponent());
        assertTrue(activity.isFinishing());
    }

    /** One configured shortcut is opened straight in the display app; several give the grid. */
    @Test
    public void grantedUnderEmmOpensTheOnlyShortcutOrTheGrid() {
        setHome("com.cisco.launcher");
        settings.putString("web_app_shortcut_3", "Intranet");
        settings.putString("web_app_uri_3", "http://127.0.0.1/intranet");
        PermissionActivity activity = launchGranted();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.cisco.appurl", "com.welviro.slnkappurl.WebAppDisplay"), next.getComponent());
        assertEquals("http://127.0.0.1/intranet", next.getStringExtra("message"));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());

        settings.putString("web_app_shortcut_5", "Mail");
        settings.putString("web_app_uri_5", "http://127.0.0.1/mail");
        launchGranted();
        assertEquals(new ComponentName(app, WebapiActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** Refused permissions keep the user on the explaining dialog; nothing else is started. */
    @Test
    public void refusedPermissionsShowTheDialogAndGoNowhere() {
        setHome("com.android.launcher3");
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(requestCode, asked, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PermissionHelper.dialog.isShowing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

}
