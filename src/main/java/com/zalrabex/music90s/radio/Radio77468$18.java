package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77468$18 implements Runnable
{

	final Radio77468 this$0;

	Radio77468$18(Radio77468 radio77468)
	{
		this$0 = radio77468;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
