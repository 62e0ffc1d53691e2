/*
 * Removes dialog 3 and then shows the unable_to_get_track_info string as a long toast on the
 * activity.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77464$18
implements Runnable
{
	Radio77464$18 (Radio77464 activity)
	{
		this.radio = activity;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio77464 radio;
}
