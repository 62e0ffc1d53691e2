/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165830$18 implements Runnable {
	final Radio165830 outer;
	Radio165830$18(Radio165830 radio) {
		outer = radio;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
