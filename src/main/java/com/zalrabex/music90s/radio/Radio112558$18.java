/*
 * Failure path that closes dialog 3 and shows a long unable_to_get_track_info toast; no trackInfo
 * field is changed.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112558$18
  implements Runnable
{
  final Radio112558 radio;

  Radio112558$18(Radio112558 radio)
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
