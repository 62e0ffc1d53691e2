/*
 * Handles the write side of the cache persistence. Each start command first puts the service in
 * the foreground. The IntentService worker then saves the map currently registered with
 * AudioCacheService under the requested name and reports the outcome by local broadcast.
 * startForeground is shared with AudioCacheUpdater, which needs the same step.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (see {@link AudioCacheService#getCacheFor}) to that
 * file and broadcasts SAVED (or CANCELLED, ERROR) with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService in the foreground, as it must. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
        // The notification id comes from resources, so both services that use this method post
        // under one id.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so the service is in the foreground as soon as it
        // is started, not only once the worker reaches the request.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheFor(filename);
        // ERROR remains when nothing is registered under the name or when the write throws; the
        // stack trace is only printed.
        String result = "ERROR";
        // Once onDestroy has run, pending requests are answered with CANCELLED and nothing is
        // written.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.zalrabex.music90s.radio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
