/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast on
 * the Radio85952 context.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio85952$18 implements Runnable
{
    Radio85952$18(Radio85952 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Radio85952 radio;
}
