/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio207703$18 implements Runnable {
	private final Radio207703 radio;

	Radio207703$18(Radio207703 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3); // Remove the wait dialog first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
