/*
 * Failure path of a lookup: dialog 3 is removed and a long unable_to_get_track_info toast is
 * shown, while the task, the pending item and the trackInfo fields are left unchanged.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

/**
   * A runnable that reacts to failing to obtain track information.
   */
  final class Radio85951$18 implements Runnable {
    final Radio85951 radio;

    Radio85951$18(Radio85951 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
      radio.removeDialog(3);
      // No track dialog is opened on this path.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
