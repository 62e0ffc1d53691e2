/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77441$18 implements Runnable {
    Radio77441$18(Radio77441 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio77441 radio;
}
