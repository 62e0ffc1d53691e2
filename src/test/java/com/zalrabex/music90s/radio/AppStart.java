/*
 * Runs as a single test that walks from launch to a station and, optionally, playback, using
 * AppHost, printing each screen's texts and saving its screenshot at every step. The station
 * property holds a simple class name, which is prefixed with this class's package to match the
 * fully qualified entries of R.array.station_classes.
 */
package com.zalrabex.music90s.radio;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (see README): the start screen, then the station named by
 * -Dstation, played when -Dplay=true. Prints each screen's texts and saves screenshots under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Without -Dstation the run opens Radio77440.
        String station = System.getProperty("station", "Radio77440");
        AppHost.server();
        AppHost host = new AppHost();
        Activity list = host.launch();
        show("start screen", list);
        // openStation looks the name up in the station array, so it must be the fully qualified
        // class name.
        Activity screen = host.openStation(list, getClass().getPackage().getName() + "." + station);
        show(station, screen);
        assertTrue(AppHost.rows(screen) > 0);
        // Playback is off unless -Dplay is exactly "true", ignoring case.
        if (Boolean.parseBoolean(System.getProperty("play", "false"))) {
            RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
            recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.pump();
            System.out.println("state: " + host.audioService.getState() + ", now playing: " + host.audioService.getNowPlayingText());
            show(station + " playing", screen);
            // The dialog is opened from row 0's context menu; trackInfo waits about 5 seconds for
            // it to show.
            android.app.Dialog info = host.trackInfo(screen, 0);
            System.out.println("== track info ==\n" + AppHost.texts(info.getWindow().getDecorView()));
        }
        AppHost.stopServer();
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + " ==\n" + AppHost.texts(activity));
        // Spaces become underscores in the file name, so "start screen" is saved as
        // start_screen.png.
        AppHost.screenshot(activity, name.replace(' ', '_'));
    }
}
