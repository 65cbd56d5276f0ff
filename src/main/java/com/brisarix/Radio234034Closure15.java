package com.brisarix;

final class Radio234034Closure15
  implements MetadataFetchTask.ResultListener
{
  final Radio234034 activity;
  final AudioItem item;
  
  Radio234034Closure15(Radio234034 paramRadio234034, AudioItem paramAudioItem)
  {
    this.activity = paramRadio234034;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(ResolvedTrack paramResolvedTrack)
  {
    Radio234034.access$3100(this.activity, this.item, paramResolvedTrack);
  }
  
  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
