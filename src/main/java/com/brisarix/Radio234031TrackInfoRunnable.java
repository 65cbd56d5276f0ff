package com.brisarix;

/**
 * {@link Runnable} that shows the track info dialog of the
 * {@link Radio234031} activity with only the {@link AudioItem}'s title
 * and description.
 */
final class Radio234031TrackInfoRunnable implements Runnable {
    final Radio234031 activity;
    final AudioItem item;

    Radio234031TrackInfoRunnable(Radio234031 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Ends in the same state as Radio234031TrackInfoCallback given null info: the request is
        // cleared and only the title and description are filled.
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for the new content.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
