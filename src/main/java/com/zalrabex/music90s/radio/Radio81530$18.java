/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81530$18 implements Runnable {
    final Radio81530 radio;

    Radio81530$18(Radio81530 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
