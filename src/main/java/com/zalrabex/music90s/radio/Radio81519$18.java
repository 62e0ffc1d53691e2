package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81519$18 implements Runnable {

    final Radio81519 this$0;

    Radio81519$18(Radio81519 radio81519) {
        this$0 = radio81519;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed, but the stored track info fields and showingTrackInfo stay
        // unchanged.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
