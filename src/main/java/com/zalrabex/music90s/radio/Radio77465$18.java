package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77465$18 implements Runnable {
	final Radio77465 radio;
	
	Radio77465$18(Radio77465 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
