/*
 * Declares the audio cache operations by URL: updating an entry's size, status and cached flag;
 * switching to or merging cache files; starting, cancelling and deleting downloads; and resolving
 * file paths. Status changes reach a CacheStatusListener as the URL and its new state.
 */
package com.zalrabex.music90s.radio;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache ({@link AudioCacheService}).
 */
public interface PendingLoader {
    void setItemSize(String url, int size);

    void setItemSizeAndStatus(String url, int size, CacheItem.CacheState status);

    void setItemStatus(String url, CacheItem.CacheState status);

    void setItemFlag(String url, boolean cached);

    /** Loads another cache file in the background and merges it into the current one. */
    void preload(String filename);

    /** Switches to the cache file of a playlist. */
    void setCurrentFile(String filename);

    boolean downloadFile(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String url);

    boolean hasItem(String url);

    boolean isDownloaded(String url);

    /** The path of the file of a URL in the cache, or of a file name in the cache directory. */
    String getFilePath(String urlOrFileName);

    String getTempFilePath(String url);

    String getCacheDirectory();

    /**
     * Receives the URL of an entry together with the state that entry moved to.
     */
    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
