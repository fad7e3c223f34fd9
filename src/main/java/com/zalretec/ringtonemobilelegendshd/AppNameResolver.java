/*
 * Two small lookups behind the share texts' fallback: one reads the string resource id of the
 * application's label from ApplicationInfo, and the other resolves a string resource id to text
 * through the given context.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;

/**
 * The app's name, which the share texts fall back to.
 */
public final class AppNameResolver
{
    /**
     * The string resource of the app's label.
     */
    public static int getAppNameRes(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId)
    {
        return context.getString(resId);
    }
}
