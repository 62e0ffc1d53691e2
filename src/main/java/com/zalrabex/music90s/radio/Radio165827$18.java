package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165827$18
    implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The progress dialog is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio165827$18(Radio165827 radio165827) {
        radio = radio165827;
    }
    
    final Radio165827 radio;
}
