package com.zalrabex.music90s.radio;

import android.widget.Toast;

/**
 * This dismisses dialog 3 and shows an error toast in its place.
 */
final class Radio85952$18 implements Runnable
{
    Radio85952$18(Radio85952 radio85952)
    {
        radio = radio85952;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

	final Radio85952 radio;
}
