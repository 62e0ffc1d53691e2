/*
 * Runnable that closes dialog 3 and tells the user, through a long toast, that track info could
 * not be fetched; no trackInfo field is touched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77459$18 implements Runnable {

	final Radio77459 outer;

    Radio77459$18(Radio77459 radio) {
    	this.outer = radio;
    };

	//--------------------------------------------------
	@Override
    public final void run() {
    	outer.removeDialog(3);

        // -----------------------
        // Tell the user
        // -----------------------

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
