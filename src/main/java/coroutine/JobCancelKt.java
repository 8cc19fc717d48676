package coroutine;

import java.util.concurrent.CancellationException;

import job.CoroutineJob;

/**
 * Static entry points that only forward to JobCancelImpl; mask and obj are passed through
 * unchanged.
 */
public final class JobCancelKt {
    public static final void cancel(CoroutineJob $this$cancel, CancellationException exception) {
        JobCancelImpl.cancel($this$cancel, exception);
    }

    public static void cancel$default(CoroutineJob coroutineJob, CancellationException cancellationException, int mask, Object obj) {
        JobCancelImpl.cancel$default(coroutineJob, cancellationException, mask, obj);
    }
}
