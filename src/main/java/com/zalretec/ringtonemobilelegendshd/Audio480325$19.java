package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480325$19 implements Runnable
{
    final Audio480325 this$0;

    Audio480325$19(Audio480325 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
