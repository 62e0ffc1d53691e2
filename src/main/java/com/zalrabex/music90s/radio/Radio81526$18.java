package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81526$18
        implements Runnable {
    final Radio81526 radio;

    Radio81526$18(Radio81526 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
