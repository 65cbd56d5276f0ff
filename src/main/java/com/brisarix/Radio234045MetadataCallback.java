package com.brisarix;

final class Radio234045MetadataCallback implements MetadataFetchTask.LoadCallback {

        Radio234045MetadataCallback(Radio234045 radio234045, AudioItem audio_item) {
            radio = radio234045;
            item = audio_item;
        }

        @Override
        public final void onLoaded(StreamStats stream_stats) {
            radio.showTrackInfo(item, stream_stats);
        }

        @Override
        public final void onError(String html, int errorCode) {
            if(errorCode != -3 && errorCode != -1)
                return;
            radio.lastBadHtml = html;
        }

        final Radio234045 radio;
        final AudioItem item;
    }
