/*
 * Failure path for a track-info lookup: it only removes dialog 3 and shows the
 * unable_to_get_track_info toast for Toast.LENGTH_LONG; no trackInfo field changes.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

// Runnable for displaying error toast when track info fetch errors
final class Radio77473$18 implements Runnable {
    final Radio77473 radio;

    Radio77473$18(Radio77473 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
