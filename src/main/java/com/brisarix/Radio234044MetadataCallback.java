/*
 * Routes the result of a metadata fetch for one audio item back to its Radio234044: stats go to
 * showTrackInfo, and some errors keep the returned page text.
 */
package com.brisarix;

final class Radio234044MetadataCallback implements MetadataFetchTask.LoadCallback {
    final Radio234044 radio;
    final AudioItem item;

    Radio234044MetadataCallback(final Radio234044 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamStats streamStats) {
        radio.showTrackInfo(item, streamStats);
    }

    @Override
    public final void onError(final String badHtml, final int networkStatus) {
        // Only codes -1 and -3 store the HTML; any other code is ignored.
        switch (networkStatus) {
            case -1:
            case -3:
                radio.lastBadHtml = badHtml;
                break;
        }
    }
}
