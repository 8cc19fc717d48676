/*
 * Wraps android.util.Log at each priority level, building one message from class.method followed
 * by the optional message. The tag is passed through unchanged. logTodo and logTodoError reuse the
 * debug and error paths with a fixed FIX.ME prefix.
 */
package app.telephony;

import android.util.Log;

public class LogUtil {
	public static void logDebug(String appName, String className,
								String methodName, String message) {
		// A null message drops the trailing text, giving "Foo.bar". Otherwise one space separates
		// it, as in "Foo.bar text".
		Log.d(appName, className + "." + methodName
				+ (message != null ? " " + message : ""));
	}

	public static void logError(String appName, String className,
								String methodName, String message) {
		Log.e(appName, className + "." + methodName
				+ (message != null ? " " + message : ""));
	}

	public static void logFatal(String appName, String className,
								String methodName, String message) {
		// Log.wtf flags a condition that should never happen and, depending on system settings,
		// can do more than write a line.
		Log.wtf(appName, className + "." + methodName
				+ (message != null ? " " + message : ""));
	}

	public static void logInfo(String appName, String className,
							   String methodName, String message) {
		Log.i(appName, className + "." + methodName
				+ (message != null ? " " + message : ""));
	}

	public static void logVerbose(String appName, String className,
								  String methodName, String message) {
		Log.v(appName, className + "." + methodName
				+ (message != null ? " " + message : ""));
	}

	public static void logWarning(String appName, String className,
								  String methodName, String message) {
		Log.w(appName, className + "." + methodName
				+ (message != null ? " " + message : ""));
	}

	public static void logTodo(String appName, String message) {
		// Produces "FIX.ME message" at debug level.
		LogUtil.logDebug(appName, "FIX", "ME", message);
	}

	public static void logTodoError(String appName, String message) {
		LogUtil.logError(appName, "FIX", "ME", message);
	}
}
