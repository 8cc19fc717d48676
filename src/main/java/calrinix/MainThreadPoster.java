/*
 * Singleton wrapper around a Handler on the main Looper. post, postDelayed and cancel forward to
 * that Handler and reject a null runnable with InvalidParameterException. It also records the
 * MdaServiceConnection that last connected.
 */
package calrinix;

import android.os.Handler;
import android.os.Looper;

import java.security.InvalidParameterException;

public final class MainThreadPoster {
    private MdaServiceConnection connection;
    private Handler handler = new Handler(Looper.getMainLooper());

    private static class PosterHolder {
        private static final MainThreadPoster instance = new MainThreadPoster();
    }

    private MainThreadPoster() {
    }

    public static MainThreadPoster getInstance() {
        return PosterHolder.instance;
    }

    /**
     * A null argument is ignored and leaves the stored connection unchanged.
     */
    void setConnection(MdaServiceConnection connection) {
        if (connection != null) {
            this.connection = connection;
        }
    }

    /**
     * Clears only when the given connection is the stored one, so an older connection
     * disconnecting cannot wipe a newer one.
     */
    void clearConnection(MdaServiceConnection connection) {
        if (this.connection == connection) {
            this.connection = null;
        }
    }

    /**
     * removeCallbacks drops every pending posting of that exact Runnable object, so callers must
     * pass the identical instance they posted.
     */
    public void cancel(Runnable runnable) {
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
            return;
        }
        throw new InvalidParameterException("runnable parameter is null");
    }

    public void post(Runnable runnable) {
        if (runnable != null) {
            this.handler.post(runnable);
            return;
        }
        throw new InvalidParameterException("runnable parameter is null");
    }

    public void postDelayed(Runnable runnable, long timeoutMs) {
        if (runnable != null) {
            this.handler.postDelayed(runnable, timeoutMs);
            return;
        }
        throw new InvalidParameterException("runnable parameter is null");
    }
}
