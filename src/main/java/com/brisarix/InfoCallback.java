package com.brisarix;

/**
 * Receives the metadata read by AssetInfoTask or StreamInfoTask, on the UI thread.
 */
public interface InfoCallback {
    /**
     * info may be null, and the callbacks then show artist, album and year as empty.
     */
    void onTrackInfo(TrackInfo info);
}
