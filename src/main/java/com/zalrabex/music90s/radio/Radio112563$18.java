/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

// Unable to get track info
final class Radio112563$18 implements Runnable {
    final Radio112563 radio;

	Radio112563$18(Radio112563 radio) {
		this.radio = radio;	
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
