/*
 * Failure path of a track-info lookup. Unlike the success paths, it neither clears the lookup task
 * nor sets any trackInfo field.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Radio81521$18 implements Runnable
{
	Radio81521	radio;

	Radio81521$18(Radio81521 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
