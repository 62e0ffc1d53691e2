/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio166067$18 implements Runnable {
  final Radio166067 radio;
  
  Radio166067$18(Radio166067 radio) {
    this.radio = radio;
  }
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(
      radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    .show();
  }
}
