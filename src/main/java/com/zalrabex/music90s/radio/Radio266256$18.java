/*
 * Shows the unable_to_get_track_info string as a long toast over the radio activity, after dialog
 * 3 is removed.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio266256$18
    implements Runnable
{
  final Radio266256 radio;

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Radio266256$18(Radio266256 radio)
  {
    this.radio = radio;
  }
}
