/*
 * Wipes the character data of SecureStringReference objects once they reach its reference queue.
 * scheduleFreeUp() posts a job to the main thread poster that runs after one second, and the job
 * drains the queue through freeUpSecureStrings(), clearing each reference. The clearScheduled flag
 * stops repeated calls from posting more jobs while one is pending.
 */
package app.securestring;

import app.log.Logger;

import calrinix.MainThreadPoster;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/**
 * Manages the monitoring of {@link SecureStringReference} objects.
 */
public final class SecureStringsManager {
    private boolean clearScheduled;

    private ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();

    /**
     * Empties the reference queue and clears each collected reference.
     */
    private synchronized void freeUpSecureStrings() {
        Reference<?> reference = null;
        do {
            // poll() does not block, so the loop ends as soon as the queue is empty.
            reference = this.referenceQueue.poll();
            if (reference != null) {
                try {
                    ((SecureStringReference) reference).clear();
                } catch (ClassCastException e) {
                    // A reference of another type is logged and skipped, and draining continues
                    // with the next entry.
                    Logger.logError("SecureStringsManager.freeUpSecureStrings() - reference is not SecureStringReference", e);
                }
            }
        } while (reference != null);
    }

    /**
     * Schedules clearing of garbage collected {@link SecureStringReference} objects.
     * This does not happen synchronously.
     */
    public void scheduleFreeUp() {
        if (clearScheduled) {
            return;
        }
        clearScheduled = true;
        MainThreadPoster.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    freeUpSecureStrings();
                } catch (Exception e) {
                    Logger.logError("Caught Exception doing SecureString data clearing", e);
                }
                // Reached even when freeing fails, because the exception is caught above, so a
                // later call can schedule again.
                clearScheduled = false;
            }
        }, 1000L);
    }

    private SecureStringsManager() {
    }

    private static class InstanceHolder {
        private static final SecureStringsManager instance = new SecureStringsManager();
    }

    /**
     * Returns the singleton instance.
     *
     * @return the singleton instance
     */
    public static SecureStringsManager getInstance() {
        return InstanceHolder.instance;
    }
}
