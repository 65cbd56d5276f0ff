/*
 * Hands a metadata fetch result for one AudioItem to the Radio234036 activity. Loaded StreamStats
 * go to showTrackInfo, and error codes -1 and -3 keep the returned HTML in lastBadHtml.
 */
package com.brisarix;

final class Radio234036MetadataCallback
  implements MetadataFetchTask.LoadCallback
{
  final Radio234036 owner;
  final AudioItem item;

  @Override
  public final void onLoaded(StreamStats stats)
  {
    this.owner.showTrackInfo(this.item, stats);
  }

  Radio234036MetadataCallback(Radio234036 radio, AudioItem track)
  {
    this.owner = radio;
    this.item = track;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    switch (errorCode)
    {
    // Any other code returns without touching lastBadHtml.
    case -1:
    case -3:
      this.owner.lastBadHtml = html;
      return;
    default:
      return;
    }
  }
}
