package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77469$18 implements Runnable {
	final Radio77469 radio;

	Radio77469$18(Radio77469 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		Radio77469 passedPlayerActivity;
		passedPlayerActivity = this.radio;
		passedPlayerActivity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(passedPlayerActivity, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
