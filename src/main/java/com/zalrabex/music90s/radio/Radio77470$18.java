package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77470$18 implements Runnable {
    Radio77470$18(Radio77470 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
    final Radio77470 radio;
  }
