/*
 * Hides a non-null banner layout and loads nothing; resume has an empty body.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads. The ad layout
 * stays hidden.
 */
public final class AdManager
{
    public static void loadBanner(Activity activity, LinearLayout layout)
    {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    public static void resume()
    {
    }
}
