/*
 * Looks up a file's tags off the UI thread: doInBackground points a MediaMetadataRetriever at the
 * URL and reads a TrackInfo, and onPostExecute hands the result, null on any failure or when there
 * are no tags, to the callback on the UI thread.
 */
package com.zalrabex.music90s.radio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file given by its URL.
 */
public final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used, with no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            // Any failure is reported the same way as a file with no tags.
            return null;
        } finally {
            // The retriever is released on every path, and errors from releasing are swallowed so
            // they never replace the result.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
