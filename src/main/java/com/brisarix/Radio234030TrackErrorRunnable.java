/*
 * Closes dialog 3 on the Radio234030 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.brisarix;

import android.widget.Toast;

final class Radio234030TrackErrorRunnable
implements Runnable {

	final Radio234030 owner;

	Radio234030TrackErrorRunnable(Radio234030 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
