package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81527$18 implements Runnable
{
	final Radio81527 radio;

	Radio81527$18(Radio81527 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// Dialog 3 is removed first so it does not stay on screen
		// behind the toast.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
