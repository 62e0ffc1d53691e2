package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77471$18 implements Runnable {
  final Radio77471 radio;

  Radio77471$18(Radio77471 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the
    // message.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
