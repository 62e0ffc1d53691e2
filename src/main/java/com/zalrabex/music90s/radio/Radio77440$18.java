/*
 * Runnable for a failed track-info lookup: it drops the radio's dialog 3, then shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77440$18
  implements Runnable
{
  final Radio77440 radio;

  Radio77440$18(Radio77440 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Removes dialog 3 first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
