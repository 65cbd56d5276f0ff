package com.brisarix;

final class Radio234036TrackInfoRunnable
  implements Runnable
{
  final Radio234036 this$0;
  final AudioItem val$currentTrack;

  Radio234036TrackInfoRunnable(Radio234036 radio, AudioItem track)
  {
    this.this$0 = radio;
    this.val$currentTrack = track;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.pendingItem = null;
    this.this$0.currentTask = null;
    this.this$0.infoTitle = this.val$currentTrack.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$currentTrack.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
