/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final
class Radio165822$18 implements Runnable {
    final Radio165822 radio;
    Radio165822$18(Radio165822 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
