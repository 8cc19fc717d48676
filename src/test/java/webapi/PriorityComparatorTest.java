/*
 * Polls a PriorityQueue built on PriorityComparator, so the asserted order is the comparator's
 * ascending order.
 */
package webapi;

import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.PriorityQueue;

import org.junit.Test;

public class PriorityComparatorTest {

    /** The most severe alert (0 = critical) comes first; within a priority the newest one. */
    @Test
    public void mostSevereFirstThenNewestFirst() {
        AlertInfo normal = new AlertInfo("normal", 1, 3, 400L, -1);
        AlertInfo oldHigh = new AlertInfo("old high", 1, 1, 100L, -1);
        AlertInfo newHigh = new AlertInfo("new high", 1, 1, 200L, -1);
        AlertInfo critical = new AlertInfo("critical", 1, 0, 50L, -1);
        PriorityQueue<AlertInfo> queue = new PriorityQueue<>(new PriorityComparator());
        // The alerts are added out of order; the critical alert has the oldest time (50) yet comes
        // first, and the normal one has the newest (400) yet comes last, so priority outranks
        // time.
        queue.addAll(Arrays.asList(normal, oldHigh, newHigh, critical));

        assertSame(critical, queue.poll());
        assertSame(newHigh, queue.poll());
        assertSame(oldHigh, queue.poll());
        assertSame(normal, queue.poll());
    }
}
