package com.brisarix;

final class Radio234037MetadataCallback implements MetadataFetchTask.LoadCallback
{
  final Radio234037 activity;
  final AudioItem item;

  Radio234037MetadataCallback(Radio234037 paramRadio234037, AudioItem paramAudioItem)
  {
    this.activity = paramRadio234037;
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
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = paramString;
  }
}
