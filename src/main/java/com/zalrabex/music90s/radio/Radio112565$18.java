/*
 * Holds just the owner, which also serves as the toast's Context, because the failure path needs
 * no item.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112565$18 implements Runnable {

	private final Radio112565 radio;

	@Override
	public final void run() {
		// On failure only dialog 3 is closed and a long toast is shown; no fields change.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio112565$18(Radio112565 radio) {
		this.radio = radio;
	}
	
}
