/*
 * Closes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

/* package */
final class Radio166068$18 implements Runnable {
    final Radio166068 activity;

    /* package */Radio166068$18(final Radio166068 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
