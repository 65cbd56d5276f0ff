/*
 * Receives a TrackInfo for one item and copies it, with the item's title and description, into
 * Radio234040's trackInfo fields. It then clears infoItem and infoTask, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.brisarix;

final class Radio234040TrackInfoCallback implements InfoCallback {
   final Radio234040 activity;
   final AudioItem item;

   Radio234040TrackInfoCallback(Radio234040 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.infoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year reset to empty strings so
      // no values from an earlier lookup remain.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.infoTask = null;
      this.activity.showDialog(2);
   }
}
