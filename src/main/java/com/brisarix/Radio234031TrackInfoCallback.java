/*
 * Completes a track info request for one AudioItem on the Radio234031 activity. It closes dialog 3
 * and clears trackInfoItem and trackInfoTask, the two fields that mark a pending request. It takes
 * title and description from the item and the other details from the optional TrackInfo, and it
 * resets the scroll offset before opening dialog 2.
 */
package com.brisarix;

/**
 * {@link InfoCallback} that fills the {@link Radio234031} activity's track
 * info from the received {@link TrackInfo} and shows the track info dialog.
 */
final class Radio234031TrackInfoCallback implements InfoCallback {
    final Radio234031 activity;
    final AudioItem item;

    Radio234031TrackInfoCallback(Radio234031 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // When no TrackInfo arrives, artist, album and year become empty strings, so the dialog
        // shows blanks instead of values left from a previous track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The task reference is dropped before showDialog(2). The activity therefore no longer
        // holds a finished task once the dialog is requested.
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
}
