package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77464$18
implements Runnable
{
	Radio77464$18 (Radio77464 activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio77464 this$0;
}
