/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, leaving the
 * owner's track-info fields unchanged.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio81524$18 implements Runnable {
    final Radio81524 owner;

    Radio81524$18(final Radio81524 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
