/*
 * Fills a Radio234045's track-info fields when a track-info lookup for one item finishes, then
 * clears both pending-lookup references and opens dialog 2 in place of dialog 3.
 */
package com.brisarix;

final class Radio234045TrackInfoCallback implements InfoCallback {

        Radio234045TrackInfoCallback(Radio234045 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);
            radio.gettingTrackInfo = null;
            radio.trackInfoTitle = item.title;
            if(trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                // A null result still opens the dialog, with the item's title and description but
                // empty artist, album and year.
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // Scroll offset goes back to zero for each newly shown item.
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.trackInfoTask = null;
            radio.showDialog(2);
        }

        final Radio234045 radio;
        final AudioItem item;
    }
