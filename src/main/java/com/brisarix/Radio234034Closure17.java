package com.brisarix;

final class Radio234034Closure17
  implements Runnable
{
  final Radio234034 activity;
  final AudioItem item;
  
  Radio234034Closure17(Radio234034 paramRadio234034, AudioItem paramAudioItem)
  {
    this.activity = paramRadio234034;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio234034.access$5200(this.activity);
    Radio234034.access$5400(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio234034.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
