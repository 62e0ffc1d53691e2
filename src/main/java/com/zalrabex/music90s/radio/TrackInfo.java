/*
 * Holds the four text tags of an audio file; read returns null when none exist, so callers have a
 * single "no info" signal.
 */
package com.zalrabex.music90s.radio;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A tag the file does not have is null.
 */
public class TrackInfo {
    /**
     * Public and mutable; any of them may be null.
     */
    public String title, artist, album, year;

    /** Reads the tags from a retriever whose data source is set; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with only one tag, even just the year, still yields an instance.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
