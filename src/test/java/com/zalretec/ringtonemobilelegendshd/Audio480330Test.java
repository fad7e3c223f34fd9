/*
 * Runs only PlayerScreenTestBase's shared tests against Audio480330, supplying the screen class
 * and its expected title resource.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.support.v7.app.AppCompatActivity;

public class Audio480330Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480330.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480330_activity_title;
    }
}
