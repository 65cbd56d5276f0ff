/*
 * Receives a TrackInfo for one item and copies it, with the item's own title and description, into
 * the activity's trackInfo fields. It then clears trackInfoItem and trackInfoTask, marks the info
 * as showing and shows dialog 2.
 */
package com.brisarix;

final class Radio234037TrackInfoCallback implements InfoCallback
{
  final Radio234037 activity;
  final AudioItem item;

  Radio234037TrackInfoCallback(Radio234037 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so no
    // values from an earlier track are left behind.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoTask = null;
    this.activity.showDialog(2);
  }
}
