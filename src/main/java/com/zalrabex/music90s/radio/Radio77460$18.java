package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77460$18 implements Runnable {
    final Radio77460 radio;

    Radio77460$18(Radio77460 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
