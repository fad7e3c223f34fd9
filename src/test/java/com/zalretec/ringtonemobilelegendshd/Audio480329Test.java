package com.zalretec.ringtonemobilelegendshd;

import android.support.v7.app.AppCompatActivity;

public class Audio480329Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480329.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480329_activity_title;
    }
}
