/*
 * Reports a failed track info lookup on Audio480336 with a long toast, after removing dialog 3.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480336_TrackInfoErrorRunnable implements Runnable {
	/**
	 * This is the Context for the toast and the owner of dialog 3.
	 */
	final Audio480336 outer;

	Audio480336_TrackInfoErrorRunnable(Audio480336 outer) {
		this.outer = outer;
	}
	@Override
    public final void run() {
        // On failure, dialog 3 is removed and a toast replaces the info dialog.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
