/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77445$18 implements Runnable {
	final Radio77445 radio;
	@Override
	public final void run() {
		radio.removeDialog(3);
		
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
	
	Radio77445$18(Radio77445 radio) {
		this.radio = radio;
	}
}
