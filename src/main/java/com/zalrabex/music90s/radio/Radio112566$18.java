package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112566$18
  implements Runnable
{
  final Radio112566 radio;

  Radio112566$18(final Radio112566 term) {
    radio = term;
  }
  public final void run()
  {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
