/*
 * PlayerType.STREAM is returned for every context, so no stored preference changes the player
 * type.
 */
package com.zalrabex.music90s.radio;

import android.content.Context;

/** The user's playback preferences. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
