/*
 * Removes dialog 3 and tells the user, in a long toast, that track info could not be obtained.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77467$18 implements Runnable {
    final Radio77467 outer;

    Radio77467$18(Radio77467 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
