/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165825$18 implements java.lang.Runnable {

	final Radio165825 radio;

	Radio165825$18(Radio165825 parent) {
		this.radio = parent;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }

}
