/*
 * Failure path for a lookup: dialog 3 is removed, then a long toast with unable_to_get_track_info
 * is shown.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77469$18 implements Runnable {
	final Radio77469 radio;

	Radio77469$18(Radio77469 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
