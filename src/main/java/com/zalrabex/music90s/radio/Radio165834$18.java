/*
 * Failure runnable holding only the radio, which also serves as the Context for the toast; it
 * changes none of the trackInfo fields or flags.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165834$18
        implements Runnable
    {

        final Radio165834 radio;

        Radio165834$18(Radio165834 radio)
        {
         this.radio = radio;  
        }

        public final void run()
        {
        	// Dialog 3 is removed first so it does not stay open behind the toast.
        	radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
