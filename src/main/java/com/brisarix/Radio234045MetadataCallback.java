/*
 * Routes the result of a metadata fetch for one audio item back to its Radio234045, passing stats
 * to showTrackInfo and keeping the returned HTML on some errors.
 */
package com.brisarix;

final class Radio234045MetadataCallback implements MetadataFetchTask.LoadCallback {

        Radio234045MetadataCallback(Radio234045 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onLoaded(StreamStats stats) {
            radio.showTrackInfo(item, stats);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Any code other than -3 or -1 is dropped.
            if(errorCode != -3 && errorCode != -1)
                return;
            radio.lastBadHtml = html;
        }

        final Radio234045 radio;
        final AudioItem item;
    }
