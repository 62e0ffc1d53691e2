package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio77453 radio;

	TrackInfoErrorRunnable(Radio77453 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
