/*
 * Closes the dialog with id 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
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
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
