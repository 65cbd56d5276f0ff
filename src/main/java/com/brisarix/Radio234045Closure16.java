package com.brisarix;

final class Radio234045Closure16 implements InfoCallback {

        Radio234045Closure16(Radio234045 radio234045, AudioItem audio_item) {
            radio = radio234045;
            item = audio_item;
        }

        @Override
        public final void onInfo(TrackInfo trackinfo) {
            radio.removeDialog(3);
            Radio234045.access$5200(radio);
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
            Radio234045.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio234045.access$5400(radio);
            radio.showDialog(2);
        }

        final Radio234045 radio;
        final AudioItem item;
    }
