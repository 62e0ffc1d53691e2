/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, without
 * opening the track-info dialog.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77472$18 implements Runnable {
	final Radio77472 activity;

    Radio77472$18(final Radio77472 activity) {
        super();
        this.activity = activity;
    }

    @Override
	public final void run () {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
