/*
 * Failure runnable for a track-info lookup. It changes no trackInfo field and neither clears the
 * lookup task nor opens dialog 2.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81532$18 implements Runnable {

	final Radio81532 owner;
	
	Radio81532$18(Radio81532 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		
		// Dialog 3 is removed first, then a long toast reports the failure.
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
