package com.brisarix;

import android.widget.Toast;

final class Radio234036TrackErrorRunnable
  implements Runnable
{
  final Radio234036 this$0;

  Radio234036TrackErrorRunnable(Radio234036 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
