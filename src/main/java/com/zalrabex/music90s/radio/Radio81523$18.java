/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81523$18 implements Runnable {
    final Radio81523 radio;
    Radio81523$18(Radio81523 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
