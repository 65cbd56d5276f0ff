package com.brisarix;

final class Radio234037Closure15 implements StreamStatsLoader.LoadCallback
{
  final Radio234037 activity;
  final AudioItem item;

  Radio234037Closure15(Radio234037 paramRadio234037, AudioItem paramAudioItem)
  {
    this.activity = paramRadio234037;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamStats paramStreamStats)
  {
    Radio234037.access$3100(this.activity, this.item, paramStreamStats);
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
