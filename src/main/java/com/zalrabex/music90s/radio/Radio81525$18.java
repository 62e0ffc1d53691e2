/*
 * Failure runnable for a track-info lookup. It removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the lookup task, the pending item and the trackInfo
 * fields as they were.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

/**
 * Provides a callback for when an error occurred trying to load track info.
 */
final class Radio81525$18 implements Runnable
{
    final Radio81525 owner;

    Radio81525$18(Radio81525 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast. The track info dialog is not opened.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
