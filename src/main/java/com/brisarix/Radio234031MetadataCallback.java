package com.brisarix;

/**
 * {@link MetadataFetchTask.LoadCallback} that passes loaded stats for an
 * {@link AudioItem} to the {@link Radio234031} activity and remembers the
 * source of some failures.
 */
final class Radio234031MetadataCallback implements MetadataFetchTask.LoadCallback {
    final Radio234031 activity;
    final AudioItem item;

    Radio234031MetadataCallback(Radio234031 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats streamStats) {
        // The stats are shown for the item this callback was created with.
        activity.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onError(String htmlSource, int errorType) {
        // Codes -3 and -1 keep the html in lastBadHtml; any other code leaves the previously
        // stored html in place.
        switch (errorType) {
        case -3:
        case -1:
            activity.lastBadHtml = htmlSource;
            break;
        default:
            break;
        }
    }
}
