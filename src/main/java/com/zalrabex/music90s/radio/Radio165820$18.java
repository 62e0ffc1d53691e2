/*
 * Runnable that closes dialog 3 on the given Radio165820 and shows a long toast saying track info
 * could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165820$18 implements Runnable {
    final Radio165820 radio;
    
    Radio165820$18(final Radio165820 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
