/*
 * Runnable for a failed track info lookup: dialog 3 is closed and a long toast is shown, while no
 * trackInfo field or lookup task is touched.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112561$18 implements Runnable {
    final Radio112561 owner;
    
    Radio112561$18(Radio112561 _owner)
    {
        owner = _owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Removes dialog 3 and shows a toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
