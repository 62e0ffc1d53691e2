/*
 * Handles a failed track-info lookup by removing dialog 3 and showing the unable_to_get_track_info
 * string as a long toast, without opening dialog 2.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77463$18 implements Runnable
{
    final Radio77463 radio;

    Radio77463$18(Radio77463 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Removes the same dialog the track-info paths remove before showing the failure toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
