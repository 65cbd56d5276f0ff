package com.brisarix;

final class Radio234040Closure16 implements TrackInfoListener {
   final Radio234040 activity;
   final AudioItem item;

   Radio234040Closure16(Radio234040 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Radio234040.access$5200(this.activity);
      this.activity.trackInfoTitle = this.item.title;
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
      Radio234040.access$5000(this.activity);
      this.activity.showingTrackInfo = true;
      Radio234040.access$5400(this.activity);
      this.activity.showDialog(2);
   }
}
