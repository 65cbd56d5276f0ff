/*
 * Reads the metadata of the address in the first parameter on the task's background side and hands
 * the resulting TrackInfo to the callback, unless the task was cancelled. http and https addresses
 * use the header-map overload of setDataSource with no headers, and anything else is treated as a
 * path.
 */
package com.brisarix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, artist, album and year of a local file or of an http(s) address.
 */
public class StreamInfoTask extends BackgroundTask<String, Void, TrackInfo> {
    private InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                // release runs on both paths; the IOException it can declare is ignored.
                retriever.release();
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
        // Clearing the callback means onPostExecute can no longer reach it after a cancel.
        callback = null;
    }
}
