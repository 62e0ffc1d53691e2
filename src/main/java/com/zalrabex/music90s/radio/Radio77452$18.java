/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77452$18
    implements Runnable
{
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio77452 radio;

    Radio77452$18(Radio77452 activity)
    {
        radio = activity;
    }
}
