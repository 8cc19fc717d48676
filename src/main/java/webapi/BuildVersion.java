/*
 * Compares dotted numeric build versions and uses the result to decide whether the device counts
 * as legacy. compareVersions drops "-userdebug", splits both strings on dots and compares the
 * parts numerically from the left. The first differing part decides, and if all shared parts
 * match, the longer string is greater.
 */
package webapi;

import android.os.Build;
import android.text.TextUtils;

import app.telephony.LogUtil;

import java.lang.invoke.MethodHandles;

public class BuildVersion {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    public static int compareVersions(String baseVersion, String currentVersion) {
        LogUtil.logInfo("WebAPI", TAG, "compareBuildVersion", "Current version: " + currentVersion +
                ", min version: " + baseVersion);
        // An empty or null version yields -1, the same result as the current version being older.
        if (TextUtils.isEmpty(baseVersion) || TextUtils.isEmpty(currentVersion)) {
            return -1;
        }
        String[] baseVersionArray = baseVersion.replaceAll("-userdebug", "").split("\\.");
        String[] currentVersionArray = currentVersion.replaceAll("-userdebug", "").split("\\.");
        int baseVersionLength = baseVersionArray.length;
        int currentVersionLength = currentVersionArray.length;
        int compareLength = Math.min(baseVersionLength, currentVersionLength);
        // Example: base "1.9", current "1.10". The parts 1 and 1 match, then 10 > 9, so the result
        // is 1; parsing as numbers is why "10" beats "9".
        for (int i = 0; i < compareLength; i++) {
            int currentElement;
            int baseElement;
            try {
                currentElement = Integer.valueOf(currentVersionArray[i]);
            } catch (NumberFormatException e) {
                LogUtil.logError("WebAPI", TAG, "compareBuildVersion", "Invalid number, current version: "
                        + currentVersion + ", min version: " + baseVersion);
                // A non-numeric part, including the empty one in "1..2", ends the comparison as
                // equal.
                return 0;
            }
            try {
                baseElement = Integer.valueOf(baseVersionArray[i]);
            } catch (NumberFormatException e) {
                LogUtil.logError("WebAPI", TAG, "compareBuildVersion", "Invalid number, current version: "
                        + currentVersion + ", min version: " + baseVersion);
                return 0;
            }
            // The difference only tests for inequality; Integer.compare supplies the sign without
            // the overflow a subtraction could hit.
            int difference = currentElement - baseElement;
            if (difference != 0) {
                return Integer.compare(currentElement, baseElement);
            }
        }
        if (baseVersionLength == currentVersionLength) {
            // Same version
            return 0;
        } else {
            return baseVersionLength > currentVersionLength ? -1 : 1;
        }
    }

    public static boolean isLegacyDevice() {
        // True on board "x1" or when the incremental build is above 1.6.0, for example "1.6.1".
        // "1.6.0" itself, or an unparsable part, gives 0 and so false.
        return Build.BOARD.equals("x1") || compareVersions("1.6.0", Build.VERSION.INCREMENTAL) > 0;
    }
}
