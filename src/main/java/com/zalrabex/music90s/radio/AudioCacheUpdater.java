/*
 * Records one finished download in a saved cache file. The worker takes the map registered with
 * AudioCacheService under AUDIO_CACHE_FILENAME, else loads it from disk, else starts an empty one.
 * It then updates the entry for KEY, writes the whole map back and broadcasts the outcome. Each
 * start command goes to the foreground through AudioCacheSaver.startForeground.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the URL KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME of
 * a playlist that is not the live one (its registered map, else the file) and saves that file.
 * Broadcasts SAVED (or CANCELLED, ERROR) with all the extras it was given. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalrabex.music90s.radio.extra.KEY");
        String path = intent.getStringExtra("com.zalrabex.music90s.radio.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ("com.zalrabex.music90s.radio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheFor(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // When no file is saved yet, a fresh map with the default capacity is
                        // used, so the write below creates the file holding just this entry.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // File name first, then the downloaded flag, then the status, so a status listener
                // on a registered map sees an entry that already has its file.
                map.setTempPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // When the map is the registered one, the shared in-memory object is changed and
                // written, so the update shows both in memory and on disk.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.zalrabex.music90s.radio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the file name back to
        // match the answer to their request; any action other than SET_DOWNLOADED yields ERROR.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
