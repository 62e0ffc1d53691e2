/*
 * Error runnable that ends the wait for track info: it only closes dialog 3 and shows a long
 * toast, leaving the owner's trackInfo fields unchanged.
 */
package com.zalrabex.music90s.radio;

import android.widget.Toast;

final class Radio112559$18 implements Runnable
{
private final Radio112559 radio;

Radio112559$18(Radio112559 radio)
{
    this.radio = radio;
}

@Override
public final void run()
{
    // Dialog 3 is removed and a toast is shown instead of the dialog.
    radio.removeDialog(3); 
    Toast.makeText(radio, R.string.unable_to_get_track_info, 
                   Toast.LENGTH_LONG).show();
}

}
