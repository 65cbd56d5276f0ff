package com.brisarix;

final class Radio234034MetadataCallback
  implements MetadataFetchTask.LoadCallback
{
  final Radio234034 activity;
  final AudioItem item;
  
  Radio234034MetadataCallback(Radio234034 paramRadio234034, AudioItem paramAudioItem)
  {
    this.activity = paramRadio234034;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(StreamStats paramStreamStats)
  {
    this.activity.showTrackInfo(this.item, paramStreamStats);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
