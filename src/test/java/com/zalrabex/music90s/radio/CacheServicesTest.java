/*
 * Runs the cache and ringtone services under Robolectric against a local HTTP server that serves
 * one fixed body, and records the cache and ringtone broadcasts they send. Each service's worker
 * job is pulled from the shadow application's started-service queue and run inline through
 * onHandleIntent, after which the main looper is idled so broadcasts land before the assertions.
 * The download helper returns the service controller, so later tests send a DELETE or a second
 * DOWNLOAD to the same instance. The ringtone cases copy an asset and then check the system
 * setting, the media row and the outcome broadcast.
 */
package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives the cache and ringtone services with the intents the stations send. */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Package prefix shared by every action and extra name used below.
     */
    private static final String P = "com.zalrabex.music90s.radio.";
    /**
     * Not real audio: the tests only check that these bytes reach the cache file unchanged.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    /**
     * Broadcast actions in arrival order with the prefix removed; LocalBroadcastManager fills it
     * on the main looper, so read it only after idle().
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;
    /**
     * Created in each setUp and stopped in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed-length response of exactly SONG's bytes; any other path has no context on
            // this server, which is how failingDownloadEndsInError gets its failure.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            // Only these seven actions are recorded; anything else the services broadcast is
            // ignored.
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Stores the action without P, so P + "SetRingtoneService.ERROR" is recorded as
                // "SetRingtoneService.ERROR".
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next service intent started for cls; intents for other services are skipped. */
    private Intent nextStarted(Class<?> cls) {
        // Consumes queued service intents in start order; intents for other classes are dropped
        // and cannot be found by a later call, and an empty queue ends in the AssertionError
        // below.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private static void idle() {
        // Runs every task already posted to the main looper, which is where the receiver
        // registered in setUp is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A station's DOWNLOAD intent, then the FileDownloader job the cache service starts. */
    private ServiceController<AudioCacheService> download(String url) {
        // startCommand below passes flags 0 and start id 1; AUTOPLAY is set false explicitly.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUTOPLAY", false);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, intent)
                .create().startCommand(0, 1);
        Intent job = nextStarted(FileDownloader.class);
        // The downloader's work runs synchronously on the test thread by calling onHandleIntent
        // directly instead of on a worker thread.
        Robolectric.buildService(FileDownloader.class, job).create().get().onHandleIntent(job);
        // Lets the DOWNLOADED or ERROR broadcast reach the receiver before the caller asserts.
        idle();
        return cache;
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws IOException {
        String url = url("/song.mp3");
        AudioCacheService cache = download(url).get();

        CacheItem item = cache.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The stored file must sit directly in the cache directory and hold exactly the served
        // bytes.
        File file = new File(cache.getFilePath(url));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void downloadOfACachedFileLeavesTheForeground() {
        String url = url("/song.mp3");
        ServiceController<AudioCacheService> cache = download(url);
        // After the first download the service must already have left the foreground.
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        // A second DOWNLOAD of the same URL with start id 2 and no FileDownloader job run; the
        // service must still end up out of the foreground.
        cache.withIntent(intent).startCommand(0, 2);
        idle();

        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = url("/song.mp3");
        ServiceController<AudioCacheService> cache = download(url);
        File file = new File(cache.get().getFilePath(url));
        assertTrue(file.exists());

        // AsyncTasks now run inline on the thread that executes them, so the delete finishes
        // within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(P + "AudioCache.action.DELETE", null, context, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        // The delete runs with the network marked unavailable; NetworkState.available is static
        // and shared by every test in the JVM, so the finally restores it even if the start
        // throws.
        NetworkState.available = false;
        try {
            cache.withIntent(intent).startCommand(0, 2);
            idle();
        } finally {
            NetworkState.available = true;
        }

        assertFalse(file.exists());
        assertFalse(cache.get().isDownloaded(url));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void failingDownloadEndsInError() {
        // No context serves this path, so the download job fails and the item must end in ERROR.
        String url = url("/missing.mp3");
        AudioCacheService cache = download(url).get();

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cacheMapIsSavedAndLoadedBack() {
        String url = url("/song.mp3");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // setCurrentFile names the file the map is kept in; the flag and DOWNLOADED status give
        // the map one entry to write.
        first.get().setCurrentFile("test_cache.dat");
        first.get().setItemFlag(url, true);
        first.get().setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", "test_cache.dat");
        first.withIntent(save).startCommand(0, 1);
        Intent saveJob = nextStarted(AudioCacheSaver.class);
        // The saver job runs inline like the download job; destroy() then drops the first instance
        // so only the file carries the state.
        Robolectric.buildService(AudioCacheSaver.class, saveJob).create().get().onHandleIntent(saveJob);
        idle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));
        first.destroy();

        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentFile("test_cache.dat");
        // Before the loader job runs, the new instance does not report the URL as downloaded, so
        // the later true can only come from the loaded file.
        assertFalse(second.isDownloaded(url));
        // The loader job is the next AudioCacheLoader intent left in the queue by the steps above.
        Intent loadJob = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, loadJob).create().get().onHandleIntent(loadJob);
        idle();

        assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED"));
        assertTrue(second.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(url).state);
    }

    private void setRingtone(String assetName) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // An asset-backed FILE item; the folder set below makes the service read
        // cache_test/tone.wav, the same asset the test compares against.
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem(assetName, "Tone", "", AudioItem.Type.FILE));
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "cache_test");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Runs the ringtone work inline, then idles so its outcome broadcast is recorded.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    @Test
    public void ringtoneIsSetFromAnAsset() throws IOException {
        setRingtone("tone.wav");

        ContentResolver resolver = context.getContentResolver();
        // The ringtone setting must now hold a URI whose content equals the asset's bytes.
        Uri ringtone = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        try (InputStream asset = context.getAssets().open("cache_test/tone.wav");
             InputStream copy = resolver.openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The media row behind that URI must be flagged IS_RINGTONE = 1.
        try (Cursor row = resolver.query(ringtone, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
        assertTrue(broadcasts.contains("SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void ringtoneErrorWhenTheItemCannotBeRead() {
        // No such asset exists, so the service must report ERROR and never RINGTONE_SET.
        setRingtone("absent.wav");

        assertTrue(broadcasts.contains("SetRingtoneService.ERROR"));
        assertFalse(broadcasts.contains("SetRingtoneService.RINGTONE_SET"));
    }
}
