package app.pool;

import java.util.concurrent.atomic.AtomicBoolean;

import o0.f_2;

/**
 * Hands out one shared statement, built lazily from key(), to one caller at a time.
 */
public abstract class CachedHolder {
    private final StatementFactory factory;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private volatile f_2 cached;

    public CachedHolder(StatementFactory factory) {
        this.factory = factory;
    }

    protected abstract String key();

    private f_2 create() {
        String key = this.key();
        return this.factory.create(key);
    }

    // The cached statement goes to one caller at a time; other callers get a fresh one
    private f_2 resolve(boolean useCached) {
        if (useCached) {
            if (this.cached == null) {
                this.cached = this.create();
            }

            return this.cached;
        } else {
            return this.create();
        }
    }

    public f_2 get() {
        this.prepare();
        // Only the caller that flips inUse from false to true gets the shared statement; every
        // other caller gets a new one.
        return this.resolve(this.inUse.compareAndSet(false, true));
    }

    public void release(f_2 statement) {
        // Only returning the shared statement frees it; other statements are ignored.
        if (statement == this.cached) {
            this.inUse.set(false);
        }

    }

    protected void prepare() {
        this.factory.prepare();
    }
}
