package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every station on the start screen opens and shows its playlist rows. */
@RunWith(RobolectricTestRunner.class)
public class AllStationsTest {
    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void everyStationShowsItsPlaylist() throws Exception {
        AppHost.server();
        AppHost host = new AppHost();
        Activity list = host.launch();
        for (String station : host.app.getResources().getStringArray(R.array.station_classes)) {
            Activity screen = host.openStation(list, station);
            assertTrue(station, AppHost.rows(screen) > 0);
        }
    }
}
