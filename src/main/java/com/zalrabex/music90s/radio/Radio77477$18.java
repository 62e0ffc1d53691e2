/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77477$18
	implements Runnable
{
	final Radio77477 radio;

	Radio77477$18(Radio77477 radio)
	{
		this.radio		 = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, com.zalrabex.music90s.radio.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
