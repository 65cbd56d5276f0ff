/*
 * Run on its owner, it removes dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234035TrackErrorRunnable implements Runnable
{
    final Radio234035 owner;
    
    Radio234035TrackErrorRunnable(final Radio234035 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }
}
