package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77471$18 implements Runnable {
  final /* synthetic */ Radio77471 this$0;

  Radio77471$18(Radio77471 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay open behind the
    // message.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
