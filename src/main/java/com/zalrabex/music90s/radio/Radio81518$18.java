/*
 * Closes dialog 3 on the outer Radio81518 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81518$18 implements Runnable {
	final Radio81518 outer;

	Radio81518$18(final Radio81518 outer) {
		super();
		this.outer = outer;
	}

    @Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
