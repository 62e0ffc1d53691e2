/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81522$18 implements Runnable
{
    final Radio81522  radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio81522$18(Radio81522 radio)
    {
        this.radio = radio;
    }
}
