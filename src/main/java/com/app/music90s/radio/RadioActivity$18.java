/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.app.music90s.radio;

import android.widget.Toast;

final class RadioActivity$18 implements Runnable {

	final RadioActivity owner;

	RadioActivity$18(RadioActivity activity) {
		owner = activity;
	}

	@Override
	public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
