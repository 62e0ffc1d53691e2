package com.zalrabex.music90s.radio;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
final class Radio77474$18 implements Runnable
{
	final Radio77474 outer;


	Radio77474$18(final Radio77474 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);

		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
