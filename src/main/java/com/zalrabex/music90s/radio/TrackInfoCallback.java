/*
 * Receives the tags that StreamInfoTask reads, from its onPostExecute.
 */
package com.zalrabex.music90s.radio;

/**
 * Receives the tags of a file on the UI thread; info is null when no tags could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
