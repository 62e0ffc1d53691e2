/*
 * Removes dialog 3, then shows the unable_to_get_track_info string in a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165824$18 implements Runnable
{
	final Radio165824 radio;
	
	Radio165824$18(Radio165824 radio)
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
