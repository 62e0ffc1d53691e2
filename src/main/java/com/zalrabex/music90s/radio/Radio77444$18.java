/*
 * Failure runnable holding only the radio, which serves as the toast's Context.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Radio77444$18
implements Runnable {
    final Radio77444 radio;

    Radio77444$18(Radio77444 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // No trackInfo field or showingTrackInfo flag is changed on this path.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
