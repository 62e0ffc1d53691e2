/*
 * Checks the playlist rules without the station screens: how next and previous move the current
 * index under each repeat mode, how an item of type playlist is expanded by fetching an M3U from a
 * local HttpServer, how the loader tells a missing saved file from an unreadable one, and how
 * AudioService moves on or stops when a track completes. The server field is set by serve and
 * stopped in tearDown, so each test frees its port. Tests that drive AudioService start it with an
 * intent and idle the main looper, so posted work runs before onCompletion is called.
 */
package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The core rules: playlist order, expansion, the saved file and the end of a track. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * Holds only the last server that serve created, so a test that serves twice must stop the
     * first one itself before the field is replaced.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds three stream items whose title and middle arrays hold only nulls, so callers differ
     * only in the repeat mode.
     */
    private static Playlist three(Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "p");
        expander.repeatMode = repeat;
        return expander.addTracks(new String[]{"http://localhost/a", "http://localhost/b", "http://localhost/c"}, new String[3], new String[3],
                new String[]{"stream", "stream", "stream"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With repeat OFF at the last index 2, an automatic advance returns false and stays at 2.
        // A manual advance wraps to 0 and returns true, and previous from 0 wraps back to 2.
        Playlist off = three(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(2, off.getCurrentIndex());

        // ALL_TRACKS wraps from 2 to 0 even on an automatic advance.
        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK keeps index 1 on an automatic advance, so the same track plays again, but a
        // manual advance still moves on to 2.
        Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    private String serve(String path, int code, String body) throws IOException {
        // Port 0 lets the system pick a free port, and the returned URL carries the real one.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body gives length 0, which HttpServer treats as a chunked reply of any
            // length rather than as no body. Writing nothing and closing ends it, so the 404 still
            // reaches the client.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static Playlist expand(String url) {
        return new Playlist.PlaylistExpander("p", "p").addTracks(new String[]{url}, new String[]{"Live"},
                new String[]{"d"}, new String[]{"playlist"}).build();
    }

    @Test
    public void anM3uExpandsIntoStreamsAndAFailedFetchGivesNoPlaylist() throws Exception {
        // The list has a header, an EXTINF comment and two entries, so two items come out. The
        // relative stream/one resolves against the list URL and keeps the test server's port, and
        // the second item is a live stream titled Live, like the item it came from.
        Playlist playlist = expand(serve("/list.m3u", 200, "#EXTM3U\n#EXTINF:-1,x\nstream/one\nhttp://other/two\n"));
        assertEquals(2, playlist.size());
        assertEquals(server.getAddress().getPort(), new java.net.URL(playlist.getItem(0).uri).getPort());
        assertTrue(playlist.getItem(0).uri.endsWith("/stream/one"));
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals("Live", playlist.getItem(1).title);
        // The server is stopped here because serve replaces the field, and tearDown would only
        // reach the second server.
        server.stop(0);
        // A 404 for the .pls makes build return null rather than an empty playlist.
        assertNull(expand(serve("/gone.pls", 404, "")));
    }

    @Test
    public void aMissingFileIsNotFoundAndABrokenOneFails() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        // Writes a truncated JSON file that does exist, so loading gets past the file lookup and
        // fails while parsing.
        Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "broken.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void aTrackThatEndsAdvancesOrStopsAsTheRepeatModeSays() {
        AppHost host = new AppHost();
        AudioService service = host.audioService;
        Playlist playlist = three(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        // The play action with TRACK_INDEX 1 starts the second item, b.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Completion after b moves on to c, and playback stays active. A second completion at the
        // last item, with repeat OFF, leaves the service Stopped.
        service.onCompletion(null);
        assertEquals("http://localhost/c", service.getCurrentItem().uri);
        assertTrue(service.isActive());
        service.onCompletion(null);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The mode is set on the same object the service holds, so no new setPlaylist is needed.
        // From index 2 the next completion now wraps to item a.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", 2), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        service.onCompletion(null);
        assertEquals("http://localhost/a", service.getCurrentItem().uri);
        assertTrue(service.isActive());
    }
}
