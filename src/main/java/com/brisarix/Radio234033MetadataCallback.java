/*
 * Forwards a metadata fetch result for one AudioItem to the Radio234033 activity. Loaded
 * StreamStats go to showTrackInfo, and error codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
package com.brisarix;

final class Radio234033MetadataCallback implements MetadataFetchTask.LoadCallback {
    final Radio234033 radio;
    final AudioItem item;

    Radio234033MetadataCallback(Radio234033 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onLoaded(StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            return;

        // Code -2 is listed next to default and, like any other code, leaves lastBadHtml
        // unchanged.
        case -2:
        default:
            return;
        }
    }

}
