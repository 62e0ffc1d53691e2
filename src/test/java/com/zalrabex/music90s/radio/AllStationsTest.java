/*
 * All stations share one AppHost and one StreamServer, and each assertion carries the station's
 * class name as its message so a failure names the station.
 */
package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every station on the start screen opens, shows its playlist rows, plays its first track and shows its track info. */
@RunWith(RobolectricTestRunner.class)
public class AllStationsTest {
    @After
    public void tearDown() {
        // Stops the shared server so that later tests can bind its fixed port again.
        AppHost.stopServer();
    }

    @Test
    public void everyStationShowsItsPlaylist() throws Exception {
        // Starts the local stream server before any station plays; later calls reuse the running
        // one.
        AppHost.server();
        AppHost host = new AppHost();
        Activity list = host.launch();
        // Iterates the same array the start screen is built from, so a newly listed station is
        // covered automatically.
        for (String station : host.app.getResources().getStringArray(R.array.station_classes)) {
            Activity screen = host.openStation(list, station);
            assertTrue(station, AppHost.rows(screen) > 0);
            assertTrue(station, screen.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
            assertTrue(station, screen.findViewById(R.id.track_title) instanceof ScrollingTextView);
            host.tapRow(screen, 0);
            // Tapping a row must leave the bound AudioService in the Playing state after the host
            // has pumped the started services.
            assertEquals(station, AudioService.PlaybackState.Playing, host.audioService.getState());
            // Checks that the played item's uri ends with the station's simple class name.
            assertTrue(station, host.audioService.getCurrentItem().uri.endsWith(screen.getClass().getSimpleName()));
            // trackInfo returns null when no dialog showed within its wait.
            assertNotNull(station, host.trackInfo(screen, 0));
        }
    }
}
