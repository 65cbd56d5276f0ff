/*
 * Closes dialog 3 on the Radio234036 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234036TrackErrorRunnable
  implements Runnable
{
  final Radio234036 owner;

  Radio234036TrackErrorRunnable(Radio234036 radio)
  {
    this.owner = radio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
