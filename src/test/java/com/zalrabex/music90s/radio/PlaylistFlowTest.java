/*
 * Drives the Radio77440 station through AppHost and checks how its playlist manager fills the
 * station list. On first open the playlist is expanded from the local stream server, on close it
 * is written to Radio77440_playlist.json, and on reopen it is read back instead of expanded unless
 * the file's timestamp is old. Host actions record the EXPAND request, and the refresh tests check
 * that the new playlist object replaces the one the audio service plays and keeps the repeat mode.
 * With the server stopped, expansion ends in ERROR_EXPANDING for Radio77440, Radio77466 and
 * Radio266259.
 */
package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** A station's playlist: expanded from the stream server, saved, loaded back, and a failing expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFlowTest {
    /**
     * The action whose presence in host.actions shows that an expansion was requested.
     */
    private static final String EXPAND = "com.zalrabex.music90s.radio.Radio77440.PlaylistManager.action.EXPAND";
    private static final String STATION = "com.zalrabex.music90s.radio.Radio77440";

    @After
    public void tearDown() {
        // The server is stopped after every test, so each test that needs it starts it with
        // AppHost.server(), directly or through openAndPlay.
        AppHost.stopServer();
    }

    private Activity open(AppHost host) throws Exception {
        return host.openStation(host.launch(), STATION);
    }

    private Activity openAndPlay(AppHost host) throws Exception {
        AppHost.server();
        Activity station = open(host);
        // Taps the first row; the refresh tests then expect the audio service to be playing this
        // station's playlist.
        host.tapRow(station, 0);
        return station;
    }

    @Test
    public void firstOpenExpandsTheRemotePlaylistAndReopenLoadsTheSavedFile() throws Exception {
        AppHost.server();
        AppHost host = new AppHost();
        Activity station = open(host);
        assertEquals(1, AppHost.rows(station));
        assertTrue(host.actions.contains(EXPAND));
        // The single row holds the stream URL the local server hands out for this station.
        assertEquals("http://localhost:8765/stream/Radio77440",
                Radio77440_PlaylistManager.getCurrentPlaylist().getItem(0).uri);

        // Closing the station is what writes the playlist file checked next.
        host.close(station);
        assertTrue(new File(station.getFilesDir(), "Radio77440_playlist.json").exists());

        host.actions.clear();
        Activity reopened = open(host);
        // With the saved file fresh, reopening must skip EXPAND and report SAVED.
        assertFalse(host.actions.contains(EXPAND));
        assertEquals(PlaylistStatus.SAVED, Radio77440_PlaylistManager.getStatus(reopened));
        assertEquals(1, AppHost.rows(reopened));
    }

    @Test
    public void aRefreshThatEndsAfterTheStationClosesReachesThePlayingService() throws Exception {
        AppHost host = new AppHost();
        Activity station = openAndPlay(host);
        Playlist playing = host.audioService.getPlaylist();
        // Tapping the repeat indicator leaves the playlist in ONE_TRACK, the mode the refresh must
        // carry over.
        station.findViewById(R.id.indicator_repeat).performClick();

        shadowOf(station).clickMenuItem(R.id.refresh);
        // The station is closed right after the refresh starts, so its result arrives with no
        // station open.
        host.close(station);
        Playlist expanded = Radio77440_PlaylistManager.getCurrentPlaylist();
        // The refresh builds a new Playlist object, and the service must now hold that same object
        // while still Playing.
        assertNotSame(playing, expanded);
        assertSame(expanded, host.audioService.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
    }

    @Test
    public void aRefreshKeepsTheRepeatModeThatTheUserPicked() throws Exception {
        AppHost host = new AppHost();
        Activity station = openAndPlay(host);
        station.findViewById(R.id.indicator_repeat).performClick();
        Playlist before = Radio77440_PlaylistManager.getCurrentPlaylist();

        shadowOf(station).clickMenuItem(R.id.refresh);
        // Lets the refresh finish before the new playlist is compared.
        host.pump();
        assertNotSame(before, Radio77440_PlaylistManager.getCurrentPlaylist());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Radio77440_PlaylistManager.getCurrentPlaylist().repeatMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        AppHost.server();
        AppHost host = new AppHost();
        open(host);
        File saved = new File(host.app.getFilesDir(), "Radio77440_playlist.json");
        // Pumps first so the initial expansion is complete before the playlist is saved over the
        // file.
        host.pump();
        Playlist playlist = Radio77440_PlaylistManager.getCurrentPlaylist();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Radio77440_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours, 25 × 60 × 60 × 1000 = 90,000,000 ms, which
        // must count as stale.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        host.actions.clear();
        Activity station = open(host);
        assertTrue(host.actions.contains(EXPAND));
        assertEquals(1, AppHost.rows(station));
    }

    @Test
    public void aFailingExpansionStopsTheSpinnerAndLeavesTheListEmpty() throws Exception {
        AppHost.stopServer();
        AppHost host = new AppHost();
        Activity station = open(host);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio77440_PlaylistManager.getStatus(station));
        assertEquals(0, AppHost.rows(station));
        // Advances the main looper by 100 ms so delayed UI work runs before the spinner is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem refresh = ((Toolbar) station.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A collapsed action view on the refresh item means the spinner has stopped.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aFailingExpansionOfAStationThatCopiesTheExpandedPlaylistEndsInError() throws Exception {
        AppHost.stopServer();
        AppHost host = new AppHost();
        // These two stations have their own playlist managers, and both must also land in
        // ERROR_EXPANDING without a server.
        Activity station = host.openStation(host.launch(), "com.zalrabex.music90s.radio.Radio77466");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio77466_PlaylistManager.getStatus(station));
        station = host.openStation(host.launch(), "com.zalrabex.music90s.radio.Radio266259");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio266259_PlaylistManager.getStatus(station));
    }
}
