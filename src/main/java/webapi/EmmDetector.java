/*
 * Decides whether the device appears free of device-management control by combining two signals.
 * The first is the active device-admin list from the device policy service. The second is the
 * package of the activity that resolves as the default home screen. It returns true only when that
 * home package name contains the stock launcher prefix and no admin list comes back.
 */
package webapi;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.telephony.LogUtil;

import java.lang.invoke.MethodHandles;
import java.util.List;

public class EmmDetector {
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    public static boolean isEmmDisabled(Context context) {
        DevicePolicyManager mDPM = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        List<ComponentName> activeAdmins = mDPM.getActiveAdmins();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo info = context.getPackageManager().
                resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = info.activityInfo.packageName;

        LogUtil.logDebug("WebAPI", tag, "isEMMDisabled", "currentHomePackage "+currentHomePackage+", activeAdmins = "+activeAdmins);
        // getActiveAdmins returns null, not an empty list, when no admin is active, so only the
        // null case counts here.
        if (currentHomePackage.contains("com.android.launcher") && activeAdmins == null)
            return true;
        else
            return false;


    }
}
