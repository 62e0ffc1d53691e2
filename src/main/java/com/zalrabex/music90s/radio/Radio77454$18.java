/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77454$18 implements Runnable {
    final Radio77454 radio;

    Radio77454$18(Radio77454 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
