/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, using the
 * radio as its context.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77455$18
	implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio77455$18(Radio77455 radio)
    {
        this.radio = radio;
    }

    final Radio77455 radio;
}
