/*
 * Static logging front that forwards each message to one shared sink and drops any Exception the
 * sink throws; the sink starts as a NoOpLogSink, which discards everything.
 */
package app.log;

public final class Logger {

  private static LogSink sink = new NoOpLogSink();

  public static void logInfo(String msg) {
    try {
      sink.onInfo(msg);
    } catch (Exception ignored) {
      // A failing sink must never break the caller.
    }
  }

  public static void logDebug(String msg) {
    try {
      sink.onDebug(msg);
    } catch (Exception ignored) {
      // See logInfo.
    }
  }

  public static void logWarning(String msg) {
    try {
      sink.onWarning(msg);
    } catch (Exception ignored) {
      // See logInfo.
    }
  }

  public static void logError(String msg, Throwable e) {
    try {
      sink.onError(msg, e);
    } catch (Exception ignored) {
      // See logInfo.
    }
  }

  public static void logException(Throwable e) {
    try {
      // A null e throws here and is swallowed like a sink failure.
      sink.onError(e.getMessage(), e);
    } catch (Exception ignored) {
      // See logInfo.
    }
  }
}
