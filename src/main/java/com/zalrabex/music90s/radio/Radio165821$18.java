/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165821$18 implements Runnable {
	final Radio165821 radio;

	Radio165821$18(Radio165821 radio){
		this.radio=radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
