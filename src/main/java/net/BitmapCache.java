/*
 * Keeps decoded bitmaps in one process-wide least-recently-used cache keyed by URL string, sized
 * in bytes rather than in entries. Callers get the single instance from getInstance, then read and
 * store through get and put.
 */
package net;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    private final int maxSize = 2 * 1024 * 1024;
    private static BitmapCache instance;
    private final LruCache<String, Bitmap> cache;
    private final Object lock = new Object();

    // Private constructor to prevent instantiation
    private BitmapCache() {
        // Because sizeOf returns bytes, the 2,097,152-byte limit holds two 512x512 ARGB_8888
        // bitmaps of 1,048,576 bytes each; a third put evicts the least recently used one.
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // We measure the cache size in terms of the number of bytes
                return value.getByteCount();
            }
        };
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    // Method to get a bitmap from the cache
    public Bitmap get(String url) {
        synchronized (lock) {
            return cache.get(url);
        }
    }

    // Method to add a bitmap to the cache
    public void put(String url, Bitmap bitmap) {
        synchronized (lock) {
            cache.put(url, bitmap);
        }
    }

    // Method to clear the cache
    public void clear() {
        cache.evictAll();
    }

}
