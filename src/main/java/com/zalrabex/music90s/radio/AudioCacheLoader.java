/*
 * Runs on the IntentService worker thread, one request at a time. It loads a saved AudioCacheMap
 * from private storage and registers it with AudioCacheService, unless the service was destroyed
 * meanwhile. It then answers with a local broadcast whose action ends in the result name.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files and registers the map with
 * {@link AudioCacheService#registerCache} under that name, then broadcasts LOADED (or
 * FILE_NOT_FOUND, CANCELLED, ERROR) with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set from onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // A load that finishes after onDestroy is dropped without being registered, so a
            // stopped service never installs a map.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Receivers match on the action suffix, such as ...broadcast.LOADED; MERGE_AND_DELETE is
        // echoed from the request and is false when absent.
        Intent broadcast = new Intent("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
        broadcast.putExtra("com.zalrabex.music90s.radio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
