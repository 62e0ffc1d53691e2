/*
 * Removes dialog 3 of a Radio165831 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165831$18 implements Runnable {
  Radio165831$18(Radio165831 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

 private final Radio165831 radio;
}
