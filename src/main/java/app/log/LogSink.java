package app.log;

/**
 * Receives Log2 messages; exceptions thrown here are swallowed by Log2.
 */
public interface LogSink {
  void onError(String msg, Throwable e);
  void onDebug(String msg);
  void onInfo(String msg);
  void onWarning(String msg);
}
