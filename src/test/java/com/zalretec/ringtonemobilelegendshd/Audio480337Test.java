/*
 * Runs only PlayerScreenTestBase's shared tests against Audio480337, supplying the screen class
 * and its expected title resource.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.support.v7.app.AppCompatActivity;

public class Audio480337Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480337.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480337_activity_title;
    }
}
