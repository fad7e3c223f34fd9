/*
 * Runnable that closes progress dialog 3 on an Audio480326 screen and shows a long toast saying
 * the track info could not be fetched.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480326_TrackInfoErrorRunnable implements Runnable
{
    final Audio480326 activity;

    Audio480326_TrackInfoErrorRunnable(Audio480326 activity)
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
