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
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

  Radio266256$18(Radio266256 radio266256)
  {
    radio = radio266256;
  }
}
