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
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
