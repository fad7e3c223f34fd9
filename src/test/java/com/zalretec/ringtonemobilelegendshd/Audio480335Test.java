/*
 * Binds PlayerScreenTestBase to the Audio480335 screen by returning its activity class and its own
 * title string resource.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.support.v7.app.AppCompatActivity;

public class Audio480335Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480335.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480335_activity_title;
    }
}
