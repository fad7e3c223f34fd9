/*
 * Runnable that closes progress dialog 3 and tells the user, with a long toast, that the track
 * info could not be fetched.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480325_TrackInfoErrorRunnable implements Runnable
{
    final Audio480325 activity;

    Audio480325_TrackInfoErrorRunnable(Audio480325 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
