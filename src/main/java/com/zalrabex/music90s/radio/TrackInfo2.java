/*
 * Carries the numbers and song title parsed from a status page, with one shared empty instance
 * standing for "no information".
 */
package com.zalrabex.music90s.radio;

/**
 * Values of a SHOUTcast status page (/7.html). A status of 0 means the stream is offline.
 */
public class TrackInfo2 {
    /**
     * Shared by every empty() call: its title is "" and its numbers stay 0 unless someone assigns
     * them.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    /**
     * Assigned by StreamInfoTask2.parse after construction, and 0 until then.
     */
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    TrackInfo2(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }

    /** The current song, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no information" instance; callers compare against it by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
