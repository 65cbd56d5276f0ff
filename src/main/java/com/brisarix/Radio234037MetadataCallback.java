/*
 * Routes one item's metadata fetch result to the activity. Loaded stats go to showTrackInfo, and
 * some errors store the string in lastBadHtml.
 */
package com.brisarix;

final class Radio234037MetadataCallback implements MetadataFetchTask.LoadCallback
{
  final Radio234037 activity;
  final AudioItem item;

  Radio234037MetadataCallback(Radio234037 activity, AudioItem item)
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
  public final void onError(String url, int code)
  {
    // Only -1 and -3 fall out of the switch and reach the assignment; every other code returns
    // first.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = url;
  }
}
