/*
 * Shows a Radio234045's track-info dialog for one item without any lookup data: it clears the
 * pending lookup, keeps only the item's title and description, and swaps dialog 3 for dialog 2.
 */
package com.brisarix;

final class Radio234045TrackInfoRunnable implements Runnable {

        Radio234045TrackInfoRunnable(Radio234045 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.gettingTrackInfo = null;
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            // Artist, album, year and shoutcast are always left empty here.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        final Radio234045 radio;
        final AudioItem item;
    }
