package app.log;

/**
 * Receives Logger messages; exceptions thrown here are swallowed by Logger.
 */
public interface LogSink {
  void onError(String msg, Throwable e);
  void onDebug(String msg);
  void onInfo(String msg);
  void onWarning(String msg);
}
