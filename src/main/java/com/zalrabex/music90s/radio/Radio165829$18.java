/*
 * Runnable that reports a failed track info lookup with a long toast showing the
 * unable_to_get_track_info string.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165829$18 implements Runnable
{
   final Radio165829 radio;

   Radio165829$18(
           Radio165829 radio) {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
