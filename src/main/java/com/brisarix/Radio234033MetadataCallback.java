package com.brisarix;

final class Radio234033MetadataCallback implements MetadataFetchTask.LoadCallback {
    final Radio234033 radio;
    final AudioItem item;

    Radio234033MetadataCallback(Radio234033 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;

    }

    @Override
    public final void onLoaded(StreamStats streamstats) {
        radio.showTrackInfo(item, streamstats);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            radio.lastBadHtml = s;
            return;

        case -2:
        default:
            return;
        }
    }

}
