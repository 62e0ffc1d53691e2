/*
 * Dismisses dialog 3 and shows a long toast, using the owner as context, saying track info could
 * not be fetched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio165826$18 implements Runnable {

    final Radio165826 owner;

    Radio165826$18(Radio165826 owner) {
        this.owner = owner;
    }

    @Override
    final public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
