/*
 * Plays station Radio77440 through AudioService from its buttons, indicators and menu items, then
 * checks the service's state and the controls and texts on screen. Before each test a three-stream
 * playlist is saved under the file name the station loads, so opening the station reads these rows
 * instead of expanding anything. The manager's current playlist is kept to check the index and
 * modes from the station's side, while the service's side is read from host.audioService. After
 * each tap, click pumps the host so posted work is done before the asserts run.
 */
package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Playing Radio77440 through AudioService from the station's own controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String STREAM = "http://localhost:8765/stream/Radio77440/";
    private AppHost host;
    private Activity station;
    private Playlist playlist;

    @Before
    public void openStationWithThreeStreams() throws Exception {
        host = new AppHost();
        // Concatenating an int gives URIs ending in /1, /2 and /3, so row n holds STREAM + (n +
        // 1).
        String[] uris = {STREAM + 1, STREAM + 2, STREAM + 3};
        Playlist saved = new Playlist.PlaylistExpander("Radio77440", "Radio77440")
                .addTracks(uris, new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                        new String[]{"stream", "stream", "stream"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Radio77440_playlist.json");
        station = host.openStation(host.launch(), "com.zalrabex.music90s.radio.Radio77440");
        // Keeps the station's own playlist object. Once the service is handed a copy later on, the
        // two no longer share an index.
        playlist = Radio77440_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, AppHost.rows(station));
    }

    private void click(int id) throws Exception {
        station.findViewById(id).performClick();
        host.pump();
    }

    private String trackTitle() {
        return ((TextView) station.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndPauseStopAndPlayDriveTheService() throws Exception {
        // Row 1 is the second stream, titled Two. While it plays, pause is shown and play is
        // hidden.
        host.tapRow(station, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(STREAM + 2, host.audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
        assertEquals("Two", trackTitle());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        // Play after pause resumes the same item rather than starting another.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(STREAM + 2, host.audioService.getCurrentItem().uri);

        // Stop also resets the title view to No track.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals("No track", trackTitle());
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrackWhetherOrNotThisStationPlays() throws Exception {
        host.tapRow(station, 0);
        click(R.id.next);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(STREAM + 2, host.audioService.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(STREAM + 1, host.audioService.getCurrentItem().uri);

        // Giving the service a copy with another id makes it play what counts as a different
        // station. From then on prev and next move only this playlist: prev from 0 wraps to 2, and
        // next from 2 wraps back to 0.
        host.audioService.setPlaylist(playlist.copy());
        host.audioService.getPlaylist().id = "another station";
        click(R.id.prev);
        assertEquals(2, playlist.getCurrentIndex());
        click(R.id.next);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatModesAreSavedAndApplied() throws Exception {
        host.tapRow(station, 0);
        // Each tap toggles shuffle and shows a toast. The repeat indicator tapped next is read as
        // ONE_TRACK on the service's playlist.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        // The menu item sets ALL_TRACKS directly, and both modes are stored by their enum names in
        // the AudioActivity preferences file.
        shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        android.content.SharedPreferences prefs =
                station.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // The indicators step on from the current mode: all tracks to off, then one track; shuffle off.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheStationName() throws Exception {
        // With nothing played yet, share sends the station's display name.
        shadowOf(station).clickMenuItem(R.id.share);
        Intent idle = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, idle.getAction());
        assertEquals("Listening to Station 77440", idle.getStringExtra(Intent.EXTRA_TEXT));

        // After row 2 is played, the text is the item's title followed by its stream URI.
        host.tapRow(station, 2);
        shadowOf(station).clickMenuItem(R.id.share);
        assertEquals("Listening to Three " + STREAM + 3,
                shadowOf(station).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayerErrorReachesTheStation() throws Exception {
        // A provider that returns null gives the shadow player no media for any source, so playing
        // row 0 fails and the service ends up Stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        host.tapRow(station, 0);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // The title view must still name the item, and its text doubles as the failure message.
        assertTrue(trackTitle(), trackTitle().contains("One"));
    }
}
