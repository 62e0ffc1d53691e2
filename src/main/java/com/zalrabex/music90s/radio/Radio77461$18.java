/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77461$18 implements Runnable {
    
    final Radio77461 radio;
    
    Radio77461$18(Radio77461 radio) {
        
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
