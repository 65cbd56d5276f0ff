package com.brisarix;

/**
 * {@link Runnable} that shows the track info dialog of the
 * {@link Radio234031} activity with only the {@link AudioItem}'s title
 * and description.
 */
final class Radio234031Closure17 implements Runnable {
    final Radio234031 activity;
    final AudioItem item;

    Radio234031Closure17(Radio234031 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio234031.access$5200(activity);
        Radio234031.access$5400(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio234031.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
