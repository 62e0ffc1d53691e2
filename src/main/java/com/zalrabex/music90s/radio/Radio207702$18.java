/*
 * Failure runnable that only closes dialog 3 and shows a long toast, using the radio as Context;
 * trackInfo fields and flags stay unchanged.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio207702$18 implements Runnable {
	final Radio207702 radio;
	
	Radio207702$18(Radio207702 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed and a long toast shown instead.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
