/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112564$18 implements Runnable {
    final Radio112564 outer;

    Radio112564$18(final Radio112564 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
