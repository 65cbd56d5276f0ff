package com.brisarix;

final class Radio234045TrackInfoCallback implements InfoCallback {

        Radio234045TrackInfoCallback(Radio234045 radio234045, AudioItem audio_item) {
            radio = radio234045;
            item = audio_item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            radio.removeDialog(3);
            radio.gettingTrackInfo = null;
            radio.trackInfoTitle = item.title;
            if(trackinfo != null) {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.trackInfoTask = null;
            radio.showDialog(2);
        }

        final Radio234045 radio;
        final AudioItem item;
    }
