package app.pool;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Hands out one shared statement, built lazily from createQuery(), to one caller at a time.
 */
public abstract class CachedHolder {
    private final RoomDatabase database;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private volatile SupportSQLiteStatement cached;

    public CachedHolder(RoomDatabase database) {
        this.database = database;
    }

    protected abstract String createQuery();

    private SupportSQLiteStatement create() {
        return this.database.compileStatement(this.createQuery());
    }

    // The cached statement goes to one caller at a time; other callers get a fresh one
    private SupportSQLiteStatement resolve(boolean useCached) {
        if (useCached) {
            if (this.cached == null) {
                this.cached = this.create();
            }

            return this.cached;
        } else {
            return this.create();
        }
    }

    public SupportSQLiteStatement get() {
        this.prepare();
        // Only the caller that flips inUse from false to true gets the shared statement; every
        // other caller gets a new one.
        return this.resolve(this.inUse.compareAndSet(false, true));
    }

    public void release(SupportSQLiteStatement statement) {
        // Only returning the shared statement frees it; other statements are ignored.
        if (statement == this.cached) {
            this.inUse.set(false);
        }

    }

    protected void prepare() {
        this.database.assertNotMainThread();
    }
}
