/*
 * Failure runnable holding only the radio, which is the toast's Context; no trackInfo field or
 * flag is changed.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77448$18 implements Runnable
{
    final Radio77448 radio;
    Radio77448$18(Radio77448 radioArg) {
        radio = radioArg;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
