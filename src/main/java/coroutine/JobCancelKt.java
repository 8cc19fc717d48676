package coroutine;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.JobKt;

/**
 * Static entry points that only forward to JobKt.
 */
public final class JobCancelKt {
    public static final void cancel(CoroutineContext $this$cancel, CancellationException exception) {
        JobKt.cancel($this$cancel, exception);
    }

    public static void cancel$default(CoroutineContext coroutineJob, CancellationException cancellationException, int mask, Object obj) {
        // bit 0 of mask: the exception was left out, so it defaults to null
        JobKt.cancel(coroutineJob, (mask & 1) != 0 ? null : cancellationException);
    }
}
