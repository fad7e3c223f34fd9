/*
 * Abstract base that each player screen extends. The subclass answers a fixed set of questions:
 * its layout, whether it has a toolbar, its parent class names and its analytics labels. onCreate
 * turns some of those answers into the window's content and action bar. The Up arrow follows
 * isParentReachable(), which a subclass can answer with the nested ActivityChecker, a helper with
 * no state that inspects the screen's own getParentClassNamesArray(). The remaining protected
 * methods are hooks with empty or pass-through bodies that screens override when they need them.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens. onCreate sets the screen's layout through the setContentView() hook,
 * then makes the layout's Toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen has an Up parent that can be started.
     */
    public static class ActivityChecker
    {
        /**
         * True when one of the screen's parent class names is an activity of this app.
         */
        public boolean isReachable(Context context, String theme)
        {
            // Any other kind of context has no parent names to offer, so the check ends at false.
            if (context instanceof AndromoActivity)
            {
                for (String className : ((AndromoActivity)context).getParentClassNamesArray())
                {
                    try
                    {
                        // Class.forName loads and initializes each named class in turn. The first
                        // one that is AndromoActivity or a subclass of it ends the search with
                        // true, so an empty array, or a list of unrelated classes, gives false.
                        if (AndromoActivity.class.isAssignableFrom(Class.forName(className)))
                            return true;
                    }
                    catch (ClassNotFoundException e)
                    {
                        // not part of this build
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            // With the toolbar enabled, the layout set above must hold a Toolbar under
            // R.id.toolbar, because the action bar it becomes is dereferenced on the next line.
            setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId)
    {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(resId);
    }

    /**
     * Called once the screen's menu is inflated; the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called with the toolbar's background and text colours when a colour swatch is known.
     */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    /**
     * Late ad-load hook; the screens load their ad layouts here.
     */
    public void onDelayedAdLoad()
    {
    }
}
