/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio480337 activity;
	
	TrackInfoErrorRunnable(final Audio480337 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
