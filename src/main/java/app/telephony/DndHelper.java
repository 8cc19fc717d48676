/*
 * Reads and sets the system Do Not Disturb interruption filter through NotificationManager, and
 * decides whether the user may be disturbed. Each method first needs notification policy access.
 * Without that access, the read methods fall back to permissive answers and the write is skipped
 * with a log line.
 */
package app.telephony;

import android.app.NotificationManager;
import android.content.Context;

public class DndHelper {
	/**
	 * Resolves to the enclosing class's name, app.telephony.DndHelper, which is used as the log
	 * prefix.
	 */
	private static final String className = new Object() {
	}.getClass().getEnclosingClass().getName();

	public static boolean shouldDisturbUser(Context context) {
		LogUtil.logDebug("@string/app_name", className, "shouldDisturbUserWithMsg", "");
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no manager or no policy access, the switch is skipped and the method answers true.
		if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
			int interruptionMode = notificationManager.getCurrentInterruptionFilter();

			switch (interruptionMode) {
				case NotificationManager.INTERRUPTION_FILTER_ALL:
					break;
				case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
					NotificationManager.Policy policy = notificationManager.getNotificationPolicy();
					LogUtil.logDebug("@string/app_name",
							className, "shouldDisturbUserWithMsg",
							"suppressedVisualEffects - " + policy.suppressedVisualEffects);

					// In priority mode the user may be disturbed only when the policy suppresses
					// no visual effects, that is when the bit mask is 0.
					return policy.suppressedVisualEffects == 0;
				case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
				case NotificationManager.INTERRUPTION_FILTER_NONE:
				case NotificationManager.INTERRUPTION_FILTER_ALARMS:
				// None, alarms-only, unknown and any unrecognised filter all block disturbance.
				default:
					return false;
			}
		}
		return true;
	}

	public static int getCurrentInterruptionMode(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
			return notificationManager.getCurrentInterruptionFilter();
		} else {
			LogUtil.logDebug("@string/app_name", className,
					"getCurrentInterruptionMode", "Notification permission denied by user, true");
			// Reports ALL (no filtering) when the filter cannot be read, in line with
			// shouldDisturbUser's default of true.
			return NotificationManager.INTERRUPTION_FILTER_ALL;
		}
	}

	public static void setInterruptionMode(Context context, int requiredInterruptionMode) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {

			notificationManager.setInterruptionFilter(requiredInterruptionMode);
		} else {
			LogUtil.logDebug("@string/app_name", className,
					"updateMode", "Notification Access Permission denied By User ");
		}
	}
}
