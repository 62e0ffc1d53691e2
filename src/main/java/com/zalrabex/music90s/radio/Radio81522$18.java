package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81522$18 implements Runnable
{
    final Radio81522  radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio81522$18(Radio81522 radio81522)
    {
        radio = radio81522;
    }
}
