package com.brisarix;

final class Radio234036MetadataCallback
  implements MetadataFetchTask.LoadCallback
{
  final Radio234036 this$0;
  final AudioItem val$currentTrack;

  @Override
  public final void onLoaded(StreamStats stats)
  {
    this.this$0.showTrackInfo(this.val$currentTrack, stats);
  }

  Radio234036MetadataCallback(Radio234036 radio, AudioItem track)
  {
    this.this$0 = radio;
    this.val$currentTrack = track;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    case -1:
    case -3:
      this.this$0.lastBadHtml = html;
      return;
    default:
      return;
    }
  }
}
