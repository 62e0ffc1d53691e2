/*
 * Reads a track's tags from an asset descriptor on a background thread and hands the TrackInfo to
 * the callback on the main thread. Any failure delivers null instead.
 */
package com.zalrabex.music90s.radio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; execute(afd) closes the descriptor.
 */
public final class MetadataLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public MetadataLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // try-with-resources closes the descriptor whether reading succeeds or not. Only the first
        // parameter is ever used.
        try (AssetFileDescriptor afd = params[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // release can itself throw; the error is ignored so that a failed release cannot
            // replace the result already returned.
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
