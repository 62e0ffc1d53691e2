/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio
 * screen.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio77456$18 implements Runnable {
	final Radio77456 radio; 
	 
	Radio77456$18(final Radio77456 radio) {
		super();
		this.radio = radio;
	}
	
	 @Override public final void run() {
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	 }
	 
}
