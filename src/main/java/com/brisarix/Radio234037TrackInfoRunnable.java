/*
 * Shows dialog 2 for one item using only the item's title and description after removing dialog 3
 * and clearing trackInfoItem and trackInfoTask.
 */
package com.brisarix;

final class Radio234037TrackInfoRunnable
  implements Runnable
{
  final Radio234037 activity;
  final AudioItem item;

  Radio234037TrackInfoRunnable(Radio234037 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // Empty strings rather than null, so the fields of any previous lookup are overwritten.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
