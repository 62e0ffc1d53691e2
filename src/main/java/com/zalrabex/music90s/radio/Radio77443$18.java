/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77443$18 implements Runnable
{
	final Radio77443 radio;
	Radio77443$18(Radio77443 radio) {
		this.radio = radio;
	}

	@Override
	public final void run()
	{
	      radio.removeDialog(3);
	      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
