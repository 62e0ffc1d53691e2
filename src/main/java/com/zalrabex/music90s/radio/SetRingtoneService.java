/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from the extras, and setRingtone copies the audio and registers it.
 * The outcome is then sent as a local broadcast. Any IOException or RuntimeException turns the
 * result into ERROR, so a broadcast is always sent.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a playlist item's audio (an asset of the playlist's folder, or a remote file) into the
 * public ringtones, notifications or alarms folder, adds it to the MediaStore and makes it the
 * default sound of RINGTONE_TYPE (a RingtoneManager.TYPE_*). Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace for both the intent extras and the result broadcast actions, for example PREFIX +
     * "ERROR".
     */
    private static final String PREFIX = "com.zalrabex.music90s.radio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException also covers a missing item and a missing WRITE_SETTINGS grant.
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is PREFIX plus RINGTONE_SET or ERROR, and LocalBroadcastManager delivers it
        // only to receivers inside this app.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * From Android 10 on the file goes through the MediaStore (RELATIVE_PATH); before that it is
     * written to the public folder and registered by its path.
     */
    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION and TYPE_ALARM pick their own folders; every other value, including
        // TYPE_RINGTONE, uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // An asset keeps the last segment of its relative path, for example "songs/a.mp3" gives
        // "a.mp3"; for a remote file the name is guessed from its URL.
        String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For each of the three known types exactly one of these flags is true, and IS_MUSIC is
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream()) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // On Android 10 and later the row is inserted first and the bytes are written
                // through it, so the insert after the copy is skipped because uri is already set.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri == null ? null : resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Android 10 the file is written directly, and the DATA column gives its
                // path to the insert that follows the copy.
                out = new FileOutputStream(file);
            }
            if (out == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // The output is closed before that insert, so the file is complete when it is
            // registered.
            try (OutputStream o = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    o.write(buffer, 0, n);
                }
            }
        }
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // Makes the inserted content URI the default sound for the given type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
