/*
 * Opens the track info dialog of station Radio77440 for one row and checks what it shows. For a
 * live stream it shows the status from the server's /7.html, and it shows none when that page is
 * not a status page or no server answers. Artist, album and year are read from the tags of a
 * bundled file and of a remote file, and a toast appears when the dialog has no item. Each test
 * either saves its own playlist through openWith or lets the station expand from AppHost's stream
 * server. A second local HttpServer answers every path with a plain page, and statusRequests
 * counts how often its /7.html was requested.
 */
package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Radio77440's track info dialog, from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * The counter is atomic because the handler runs on the server's threads while the test reads
     * the count.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void tearDown() {
        AppHost.stopServer();
        // Only tests that call startOtherServer create this server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server on this machine whose /7.html is not a status page, and which serves a song file. */
    private String startOtherServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The root context matches every path, so /7.html and /song.mp3 alike get the Welcome page
        // with status 200.
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusRequests.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Opens Radio77440 with a saved playlist of the given items. */
    private Activity openWith(String folder, String[] uris, String[] types) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio77440", "Radio77440");
        expander.folder = folder;
        // The titles are copies of the URIs, so a row's title is its URI; the middle array holds
        // only nulls.
        Playlist playlist = expander.addTracks(uris, uris.clone(), new String[uris.length], types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Radio77440_playlist.json");
        return host.openStation(host.launch(), "com.zalrabex.music90s.radio.Radio77440");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views read as empty, so an empty string means the field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void theLiveStreamShowsTheStatusItsServerReports() throws Exception {
        // The song title is set before opening, and the station expands its one row from this
        // server.
        AppHost.server().setSongTitle("Take On Me");
        Activity station = host.openStation(host.launch(), "com.zalrabex.music90s.radio.Radio77440");
        // The open stream makes the server count one listener from one address, so the status
        // reads 1 (1 unique) at 128 kbps. The try block keeps the connection open while the dialog
        // fetches /7.html.
        try (InputStream listener = new URL("http://localhost:8765/stream/Radio77440").openStream()) {
            listener.read();
            Dialog dialog = host.trackInfo(station, 0);
            assertTrue(text(dialog, R.id.title_text).endsWith("Take On Me"));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.contains("Stream is online"));
            assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
            assertTrue(status, status.contains("Bitrate: 128 kbps"));
        }
    }

    @Test
    public void aPageThatIsNotAStatusPageGivesNoStatusAndIsNotAskedAgain() throws Exception {
        String base = startOtherServer();
        Activity station = openWith("", new String[]{base + "/stream"}, new String[]{"stream"});
        Dialog dialog = host.trackInfo(station, 0);
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // Dialog 2 is the track info dialog. Removing it makes the next trackInfo build it again,
        // and the count of 1 shows that the non-status page was not fetched a second time.
        station.removeDialog(2);
        assertNotNull(host.trackInfo(station, 0));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void anUnreachableServerGivesTheDialogWithoutStatus() throws Exception {
        // The test needs nothing to be listening on localhost port 9, so the status fetch fails
        // and the title still shows the URI.
        Activity station = openWith("", new String[]{"http://localhost:9/stream"}, new String[]{"stream"});
        Dialog dialog = host.trackInfo(station, 0);
        assertEquals("http://localhost:9/stream", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileFillArtistAlbumAndYear() throws Exception {
        String song = startOtherServer() + "/song.mp3";
        // Every file descriptor maps to the key asset, so tags registered under that key are found
        // whatever descriptor opens the bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A-ha");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hunting High and Low");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");
        // The remote file's tags are registered under the song's URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, new java.util.HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Blur");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, new java.util.HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Parklife");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, new java.util.HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");
        // Row 0 is the bundled file tone.wav in folder cache_test, and row 1 is the remote song;
        // both are of type file.
        Activity station = openWith("cache_test", new String[]{"tone.wav", song}, new String[]{"file", "file"});

        Dialog dialog = host.trackInfo(station, 0);
        assertEquals("A-ha", text(dialog, R.id.artist_text));
        assertEquals("Hunting High and Low", text(dialog, R.id.album_text));
        assertEquals("1985", text(dialog, R.id.year_text));
        // Robolectric prepares a managed dialog only when it creates it, so the closed one goes.
        station.removeDialog(2);
        dialog = host.trackInfo(station, 1);
        assertEquals("Blur", text(dialog, R.id.artist_text));
        assertEquals("Parklife", text(dialog, R.id.album_text));
        assertEquals("1994", text(dialog, R.id.year_text));
    }

    @Test
    public void aMissingItemGivesTheUnableToGetTrackInfoToast() throws Exception {
        AppHost.server();
        Activity station = host.openStation(host.launch(), "com.zalrabex.music90s.radio.Radio77440");
        // Dialog 3 is shown directly, with no row picked from a context menu.
        station.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
