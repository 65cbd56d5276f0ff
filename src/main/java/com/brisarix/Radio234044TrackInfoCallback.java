/*
 * Fills a Radio234044's track-info fields when a track-info lookup for one item finishes, then
 * clears both pending-lookup references and opens dialog 2 in place of dialog 3.
 */
package com.brisarix;

final class Radio234044TrackInfoCallback implements InfoCallback {
    final Radio234044 radio;
    final AudioItem item;

    Radio234044TrackInfoCallback(final Radio234044 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        radio.removeDialog(3);

        radio.gettingTrackInfo = null;

        radio.trackInfoTitle = item.title;
        // See if we have something to show as the track info
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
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
}
