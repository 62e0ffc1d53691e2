package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112562$18 implements Runnable {

    final Radio112562 owner;

    Radio112562$18(Radio112562 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the message.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
