/*
 * Failure runnable holding only the radio; unlike both success paths, it never sets
 * showingTrackInfo.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77442$18 implements Runnable
{
	final Radio77442	outer;

	Radio77442$18(Radio77442 radio)
	{
		outer = radio;
	}

	/**
	 * close the waiting dialog and show a toast; the track fields are left unchanged
	 */
	@Override
	public final void run()
	{
		// close the waiting dialog
		outer.removeDialog(3);

		// The radio is passed as the toast's Context, and the long duration is fixed.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
