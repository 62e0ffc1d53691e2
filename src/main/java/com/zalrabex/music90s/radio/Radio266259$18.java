package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio266259$18 implements Runnable
{
    final Radio266259 radio;

    @Override
    final public void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed first so the toast is not left behind it.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio266259$18(final Radio266259 radio) {
        this.radio = radio;
    }
}
