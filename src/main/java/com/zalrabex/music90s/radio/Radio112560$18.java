/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112560$18
	implements Runnable
{
	final Radio112560 radio;
	Radio112560$18 (Radio112560 rad)
	{
		this.radio = rad;
	}
	@Override
	public final void run ()
	{
		radio.removeDialog (3);
		Toast.makeText (
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			).show ();
	}
}
