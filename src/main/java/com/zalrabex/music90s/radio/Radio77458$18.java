/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77458$18 implements Runnable
{
        final Radio77458 radio;

        Radio77458$18(final Radio77458 radio)
        {
                this.radio = radio;
        }

        @Override
        public void run()
        {
        	radio.removeDialog(3);
               	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
