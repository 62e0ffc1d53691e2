/*
 * Runnable for one Radio77449 that shows a long toast from the unable_to_get_track_info string
 * after dialog 3 is removed.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77449$18 implements Runnable {

  final Radio77449 owner;

  Radio77449$18(Radio77449 radio) {
    owner = radio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Closes dialog 3 and reports the failure.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
