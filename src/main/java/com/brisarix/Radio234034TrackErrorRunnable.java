/*
 * Closes dialog 3 on the Radio234034 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234034TrackErrorRunnable
  implements Runnable
{
  final Radio234034 activity;
  
  Radio234034TrackErrorRunnable(Radio234034 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
