/*
 * Runnable that removes dialog 3 and shows a long toast, using the radio as context, with the
 * unable_to_get_track_info string resource.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81528$18 implements Runnable
{
    final com.zalrabex.music90s.radio.Radio81528 radio;

    Radio81528$18(final com.zalrabex.music90s.radio.Radio81528 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
                       .show();
    }
}
