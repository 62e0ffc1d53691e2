/*
 * Holds one cache entry as public fields: its state, file name, cached flag and size, which other
 * code reads and writes directly. A new item starts in NONE with no file name and size 0.
 */
package com.zalrabex.music90s.radio;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote audio file and, once downloaded,
 * the name of its file in the cache directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public String fileName;
    public boolean cached;
    public int size;

    /** A new item with no file, returned where there is no cache to ask. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
