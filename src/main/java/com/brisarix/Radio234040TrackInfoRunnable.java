/*
 * Shows dialog 2 for one item using only its title and description after removing dialog 3 and
 * clearing infoItem and infoTask.
 */
package com.brisarix;

final class Radio234040TrackInfoRunnable implements Runnable {
   final Radio234040 activity;
   final AudioItem item;

   Radio234040TrackInfoRunnable(Radio234040 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.infoItem = null;
      this.activity.infoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked with empty strings so no earlier lookup's
      // values stay on screen.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
