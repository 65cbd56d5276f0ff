/*
 * Runnable that removes the activity's dialog 3 and then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234037TrackErrorRunnable
  implements Runnable
{
  final Radio234037 activity;

  Radio234037TrackErrorRunnable(Radio234037 activity)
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
