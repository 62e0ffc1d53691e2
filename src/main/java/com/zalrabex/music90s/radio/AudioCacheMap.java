/*
 * Keeps per-URL download state for one playlist in an access-ordered LinkedHashMap bounded by a
 * capacity, and persists it with save and load in a simple binary format. Download code calls
 * createTempPath, then setTempPath, setFlag and setStatus to record a finished file. Readers use
 * isCached, getStatus and getFilePath. Public methods lock on the map itself; status changes go to
 * listener outside that lock, and evicting a downloaded entry deletes its file and reports to
 * eventListener.
 */
package com.zalrabex.music90s.radio;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one playlist: remote URL -> {@link CacheItem}, kept in the app's private
 * files under the playlist's cache file name. Downloaded files live in {@link #getDirectory()}.
 * Beyond its capacity the least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {
    /** Reports a file deletion done by the map. */
    public interface CacheEventListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public PendingLoader.CacheStatusListener listener;
    public CacheEventListener eventListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, CacheEventListener eventListener) {
        this.eventListener = eventListener;
        // The true argument orders entries by access, so get and put make an entry the newest and
        // eviction picks the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insertion. Example with capacity 2: put A, put B, get
                // A, put C gives size 3, so B, the eldest by access, is removed and, if
                // downloaded, its file is deleted.
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    // getFilePath is synchronized; when put is reached from a synchronized method
                    // of this map, the lock is simply re-entered.
                    String path = getFilePath(eldest.getValue().fileName);
                    boolean success = new File(path).delete();
                    CacheEventListener l = AudioCacheMap.this.eventListener;
                    if (l != null) {
                        l.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /** Reads a map written by {@link #save}; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // With the default capacity, a file holding more entries than that keeps only the last
        // ones read, and the dropped entries' files are deleted with no listener report, since
        // eventListener is null.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Fields are read in exactly the order save writes them: count, then per entry the
            // URL, state name, file name, cached flag and size; valueOf throws
            // IllegalArgumentException for an unknown state name.
            for (int n = in.readInt(); n > 0; n--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.size = in.readInt();
                map.items.put(url, item);
            }
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                // writeUTF cannot take null, so a missing file name is written as "", which
                // getFilePath later treats as no file.
                out.writeUTF(item.fileName == null ? "" : item.fileName);
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
            }
        }
    }

    /**
     * Creates an entry on first mention, so any setter on an unknown URL adds it and may evict the
     * eldest.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setSize(String url, int size) {
        obtain(url).size = size;
    }

    public void setSizeAndStatus(String url, int size, CacheItem.CacheState status) {
        setSize(url, size);
        setStatus(url, status);
    }

    /** Tells the listener when the state really changes. */
    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(url);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // The listener is read into a local and called after the lock is released, so its code
        // never runs while holding the map.
        PendingLoader.CacheStatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(url, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        // An unknown URL reports NONE without being added, unlike the setters; for a known URL,
        // get still counts as an access and moves it to the newest place.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setFlag(String url, boolean cached) {
        obtain(url).cached = cached;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** True when the URL's file has been downloaded. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of a URL's file, or of a file name (a {@link CacheItem#fileName}) in the cache
     * directory; "" for a URL without a file.
     */
    public synchronized String getFilePath(String urlOrFileName) {
        CacheItem item = items.get(urlOrFileName);
        // A key found in the map resolves to its stored file name; otherwise the argument itself
        // is taken as a file name, so "x_song.mp3" gives <directory>/x_song.mp3.
        String name = item != null ? item.fileName : urlOrFileName;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /** The path a download of the URL is written to. */
    public String getTempPath(String url) {
        // The same URL always maps to the same path; the hex hash prefix keeps URLs with the same
        // guessed file name apart unless their hashes collide.
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Like {@link #getTempPath}, with any stale file at that path removed. */
    public String createTempPath(String url) {
        String path = getTempPath(url);
        // The delete result is ignored, so a path with no file there is fine.
        new File(path).delete();
        return path;
    }

    /** Makes the file at path (in the cache directory) the URL's file. */
    public synchronized void setTempPath(String url, String path) {
        // Only the name is kept, so the file must lie in getDirectory(), where getFilePath
        // rebuilds the path.
        obtain(url).fileName = new File(path).getName();
    }

    /** The app's own cache folder on external storage (no permission needed). */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** Copies all entries of other into this map; other's entries win. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copy;
        synchronized (other) {
            // other is copied under its own lock and merged under this one, so the two locks are
            // never held together; the CacheItem objects themselves are shared, not copied.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Each merged entry becomes the newest and can push older ones out past capacity,
            // deleting their files.
            items.putAll(copy);
        }
    }
}
