/*
 * Holds the SQL text and bound arguments of one query, so bindTo can replay them onto another
 * program. Instances are recycled through a static pool keyed by capacity. obtain takes the
 * smallest pooled buffer whose capacity is at least the argument count, or makes a new one, and
 * release returns it and trims the pool. Each argument sits at its 1-based index in parallel
 * arrays, and types records which array holds it.
 */
package app.pool;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class RowBuffer implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Keyed by capacity, so releasing two buffers of equal capacity keeps only the later one.
     * Access is guarded by synchronizing on the map itself.
     */
    static final TreeMap<Integer, RowBuffer> POOL = new TreeMap<>();
    final int capacity;
    // Bound type per index: 1 null, 2 long, 3 double, 4 string, 5 blob
    private final int[] types;
    final long[] longs;
    private volatile String sql;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;
    int count;

    private RowBuffer(int capacity) {
        this.capacity = capacity;
        // Arrays get capacity + 1 slots because argument indexes start at 1; slot 0 is never read
        // by bindTo.
        int size = capacity + 1;
        this.types = new int[size];
        this.longs = new long[size];
        this.doubles = new double[size];
        this.strings = new String[size];
        this.blobs = new byte[size][];
    }

    public static RowBuffer obtain(String sql, int count) {
        TreeMap<Integer, RowBuffer> pool = POOL;

        synchronized(pool) {
            // ceilingEntry picks the smallest capacity not below count: with pooled capacities 2
            // and 8, a request for 3 gets the buffer of capacity 8.
            Map.Entry<Integer, RowBuffer> entry = pool.ceilingEntry(count);
            if (entry != null) {
                // Removed from the pool while held, so it is not handed out again until released.
                pool.remove(entry.getKey());
                RowBuffer buffer = entry.getValue();
                // init sets only sql and count; values bound earlier stay in the arrays until they
                // are overwritten or cleared by clearBindings.
                buffer.init(sql, count);
                return buffer;
            }
        }

        // A new buffer is not placed in the pool; it joins only when released.
        RowBuffer buffer = new RowBuffer(count);
        buffer.init(sql, count);
        return buffer;
    }

    // Once the pool holds more than 15 buffers, drops the largest ones until 10 are left
    private static void trimPool() {
        // Called only from release, while the pool lock is held.
        TreeMap<Integer, RowBuffer> pool = POOL;
        // Example: a release that brings the pool to 16 entries removes the 6 largest capacities,
        // leaving 10.
        if (pool.size() > 15) {
            int toRemove = pool.size() - 10;

            Iterator iterator = pool.descendingKeySet().iterator();

            while(toRemove-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }

    }

    @Override
    public void bindBlob(int index, byte[] blob) {
        this.types[index] = 5;
        this.blobs[index] = blob;
    }

    @Override
    public void bindDouble(int index, double value) {
        this.types[index] = 3;
        this.doubles[index] = value;
    }

    @Override
    public void bindTo(SupportSQLiteProgram binder) {
        // Indexes whose type is still 0, unbound since construction or the last clearBindings,
        // match no case and are not passed on.
        for (int i = 1; i <= this.count; ++i) {
            switch (this.types[i]) {
                case 1:
                    binder.bindNull(i);
                    break;
                case 2:
                    binder.bindLong(i, this.longs[i]);
                    break;
                case 3:
                    binder.bindDouble(i, this.doubles[i]);
                    break;
                case 4:
                    binder.bindString(i, this.strings[i]);
                    break;
                case 5:
                    binder.bindBlob(i, this.blobs[i]);
            }
        }

    }

    void init(String sql, int count) {
        this.sql = sql;
        this.count = count;
    }

    public void release() {
        TreeMap<Integer, RowBuffer> pool = POOL;
        synchronized(pool) {
            // Stored under its full capacity, not its last count, so a later larger request can
            // still reuse it.
            pool.put(this.capacity, this);
            trimPool();
        }
    }

    @Override
    public void bindString(int index, String value) {
        this.types[index] = 4;
        this.strings[index] = value;
    }

    @Override
    public void bindLong(int index, long value) {
        this.types[index] = 2;
        this.longs[index] = value;
    }

    @Override
    public void bindNull(int index) {
        this.types[index] = 1;
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public int getArgCount() {
        return this.count;
    }

    @Override
    public void clearBindings() {
        // longs and doubles keep their values; with every type reset to 0, bindTo ignores them.
        Arrays.fill(this.types, 0);
        Arrays.fill(this.strings, null);
        Arrays.fill(this.blobs, null);
    }

    /**
     * Closing does nothing; a buffer goes back to the pool only through release.
     */
    @Override
    public void close() {
    }
}
