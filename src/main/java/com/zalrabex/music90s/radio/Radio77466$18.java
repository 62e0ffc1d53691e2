package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77466$18 implements Runnable {
	final Radio77466 radio;
	
	Radio77466$18(Radio77466 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Only the pending dialog is removed before the toast. The lookup task and pending item are left
		// as they are.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
	
} // Radio77466$18
