/*
 * Holds only the owner, which is also the toast's Context; each run closes dialog 3 and shows a
 * long unable_to_get_track_info toast, changing no trackInfo fields.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

/** Show a toast saying that the track info could not be fetched */

final class Radio165832$18 implements Runnable {
	
	final Radio165832 radio;
	
	Radio165832$18(Radio165832 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed as on the success paths before the toast is shown.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
