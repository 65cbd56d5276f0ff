/*
 * Passes a metadata fetch result for one AudioItem to the Radio234034 activity; loaded StreamStats
 * go to showTrackInfo.
 */
package com.brisarix;

final class Radio234034MetadataCallback
  implements MetadataFetchTask.LoadCallback
{
  final Radio234034 activity;
  final AudioItem item;
  
  Radio234034MetadataCallback(Radio234034 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(StreamStats stats)
  {
    this.activity.showTrackInfo(this.item, stats);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML; other codes leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadHtml = html;
    }
  }
}
