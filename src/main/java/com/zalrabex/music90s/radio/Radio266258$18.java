package com.zalrabex.music90s.radio;

import android.widget.Toast;

/**
 * Ends the lookup with a long toast. The info fields and showingTrackInfo stay unchanged.
 */
final class Radio266258$18 implements Runnable {
    final Radio266258 radio;

    Radio266258$18(Radio266258 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
