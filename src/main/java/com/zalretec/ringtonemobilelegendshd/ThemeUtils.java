/*
 * Resolves colours and style references from a context's theme. wrapTheme gives a context whose
 * theme the colour getters then read, and each getter falls back to a default when the attribute
 * is unset.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for tinting the music controls.
 */
public final class ThemeUtils
{
    /**
     * The style that a reference attribute of the context's theme names, or 0 when it is not set.
     */
    public static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to its final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int style)
    {
        // The style is applied over a copy of the context's own theme, so attributes it does not
        // set still come from the base theme.
        return new ContextThemeWrapper(context, style);
    }

    /**
     * The primary text colour of a themed context: the colour of active controls.
     */
    public static int getPrimaryTextColor(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The secondary text colour of a themed context, for inactive controls; active when it has none.
     */
    public static int getSecondaryTextColor(Context themed, int active)
    {
        return getColor(themed, android.R.attr.textColorSecondary, active);
    }

    /**
     * A colour attribute of the context's theme, such as colorPrimary.
     */
    public static int resolveColor(Context context, int attr)
    {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor)
    {
        // Reads through the context's theme, so a wrapped context returns its style's colours.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        // The array goes back to a shared pool, so it is read before recycle and never after.
        a.recycle();
        return color;
    }
}
