/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77479$18 implements Runnable {
	final Radio77479 radio;

	Radio77479$18(Radio77479 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
