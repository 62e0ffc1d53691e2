/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77450$18
  implements Runnable
{
  final Radio77450 activity;

  Radio77450$18(Radio77450 radio)
  {
    activity = radio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
