package app.log;

/**
 * Default sink used by Logger; every callback discards its input.
 */
class NoOpLogSink implements LogSink {
  @Override
  public void onError(String msg, Throwable e) {
  }

  @Override
  public void onDebug(String msg) {
  }

  @Override
  public void onInfo(String msg) {
  }

  @Override
  public void onWarning(String msg) {
  }
}
