/*
 * Runs after a failed track info lookup: removes dialog 3 from the activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165827$18
    implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The progress dialog is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio165827$18(Radio165827 radio) {
        this.radio = radio;
    }
    
    final Radio165827 radio;
}
