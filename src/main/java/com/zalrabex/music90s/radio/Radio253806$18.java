package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio253806$18
implements Runnable {
    final Radio253806 radio;

    Radio253806$18(Radio253806 radio2) {
        radio = radio2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
