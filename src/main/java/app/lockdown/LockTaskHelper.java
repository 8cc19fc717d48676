package app.lockdown;

import android.app.Activity;

import app.log.Logger;

/**
 *  This class stop activity lockdown.
 */
public class LockTaskHelper {

    /**
     * This method stop activity lockdown
     * @param activity whose lock task mode is stopped
     */
    public static void stopLockTask(Activity activity) {
        // A null activity is rejected here rather than later, so the failure names the parameter
        // instead of surfacing as an exception from the call below.
        if (activity == null) {
            throw new IllegalArgumentException("activity parameter is null");
        }

        // Runtime exceptions from stopLockTask() are logged at info level and swallowed, so the
        // caller cannot tell whether lock task mode actually ended.
        try {
            activity.stopLockTask();
            Logger.logDebug("stopLockTask() succeeded");
        } catch (RuntimeException e) {
            Logger.logInfo("stopLockTask() failed: " + e.getMessage());
        }
    }
}
