/*
 * Reads the embedded tags of an asset on a background thread. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and builds a TrackInfo, and onPostExecute
 * hands the result to the callback on the main thread. onCancelled drops the callback, so a
 * cancelled task delivers nothing.
 */
package com.brisarix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a bundled asset; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, Void, TrackInfo> {
    private InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's slice out of the package file that the
            // descriptor shares.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // If setDataSource or the tag reads throw a RuntimeException, the caller gets
            // TrackInfo.empty() instead of an exception.
            return TrackInfo.empty();
        } finally {
            // Release and close run whether extraction worked or not, and each has its own try, so
            // a failing release still lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to do
            }
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (!isCancelled() && callback != null)
            callback.onTrackInfo(info);
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
