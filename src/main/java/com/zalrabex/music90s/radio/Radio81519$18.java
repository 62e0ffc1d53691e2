/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81519$18 implements Runnable {

    final Radio81519 radio;

    Radio81519$18(Radio81519 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
