/*
 * Failure runnable holding only the radio, used as the toast's Context; trackInfo fields and
 * showingTrackInfo stay unchanged.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77446$18 implements Runnable {

	final Radio77446 radio;
	
	Radio77446$18(Radio77446 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Removes the same dialog as the success paths before the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
}
