/*
 * Failure path for a track info request: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77482$18 implements Runnable
{
    final Radio77482 radio;

    // Constructor
    Radio77482$18(final Radio77482 radio)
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
