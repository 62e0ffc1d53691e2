/*
 * Closes dialog 3, then shows the unable_to_get_track_info string in a long toast over the
 * activity.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77475$18
implements Runnable {
	final Radio77475 radio;
	Radio77475$18(Radio77475 activity) {
		this.radio = activity;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
