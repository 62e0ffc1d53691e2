/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the given Radio77457.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77457$18 implements Runnable {
	final Radio77457 radio;

	Radio77457$18(Radio77457 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
