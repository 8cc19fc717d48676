package permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import kotlin.Triple;

/**
 * Asks for runtime permissions. While any is missing, a dialog (title, message, button text)
 * explains them; its button asks again, or opens the app's settings page once the user has
 * turned the request down for good. The dialog stays up until the permissions are granted.
 */
public final class PermissionHelper {

    /**
     * The explaining dialog, or null before it was first shown.
     */
    public static Dialog dialog;

    private PermissionHelper() {
    }

    /**
     * @return true when every one of the permissions is granted
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions. When they are all granted already, the launcher answers at once.
     * When the system wants the user told why first, the dialog comes before the request.
     */
    public static void requestPermissions(Activity activity, String[] permissions,
            ActivityResultLauncher<String[]> launcher, Triple<String, String, String> dialogConfig) {
        if (!hasPermissions(activity, permissions) && shouldShowRationale(activity, permissions)) {
            showDialog(activity, dialogConfig, () -> launcher.launch(permissions));
        } else {
            launcher.launch(permissions);
        }
    }

    /**
     * Handles the answer to a request: runs onGranted when every permission is granted, or else
     * shows the dialog.
     */
    public static void handlePermissionResult(Activity activity, String[] permissions,
            ActivityResultLauncher<String[]> launcher, Triple<String, String, String> dialogConfig,
            Runnable onGranted) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (hasPermissions(activity, permissions)) {
            onGranted.run();
        } else if (shouldShowRationale(activity, permissions)) {
            showDialog(activity, dialogConfig, () -> launcher.launch(permissions));
        } else {
            // Turned down for good: only the app's settings page can grant them now.
            showDialog(activity, dialogConfig, () -> openAppSettings(activity));
        }
    }

    private static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * The button runs the action and leaves the dialog up, so that a return from the settings page
     * finds it showing.
     */
    private static void showDialog(Activity activity, Triple<String, String, String> dialogConfig, Runnable action) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(dialogConfig.getFirst())
                .setMessage(dialogConfig.getSecond())
                .setPositiveButton(dialogConfig.getThird(), null)
                .setCancelable(false)
                .create();
        alertDialog.setOnShowListener(shown -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> action.run()));
        dialog = alertDialog;
        alertDialog.show();
    }
}
