/*
 * Binds PlayerScreenTestBase to one screen by returning the Audio480334 activity class and that
 * screen's title string resource.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.support.v7.app.AppCompatActivity;

public class Audio480334Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480334.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480334_activity_title;
    }
}
