package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81520$18
	implements Runnable
{

	Radio81520$18(Radio81520 radio81520)
	{
		owner = radio81520;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3. The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio81520 owner;
}
