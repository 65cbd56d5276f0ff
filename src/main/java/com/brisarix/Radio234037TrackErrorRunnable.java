package com.brisarix;

import android.widget.Toast;

final class Radio234037TrackErrorRunnable
  implements Runnable
{
  final Radio234037 activity;

  Radio234037TrackErrorRunnable(Radio234037 paramRadio234037)
  {
    this.activity = paramRadio234037;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
