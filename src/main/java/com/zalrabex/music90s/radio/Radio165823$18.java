/*
 * Runnable bound to one Radio165823 for the case where no track info could be fetched; unlike the
 * sibling callbacks it never opens dialog 2.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165823$18 implements Runnable {
	final Radio165823 radio;

    Radio165823$18(Radio165823 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        radio.removeDialog(3);
        // Removes dialog 3, then shows a toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
