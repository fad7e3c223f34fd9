/*
 * Robolectric tests of how AspectRatioImageView measures itself. A view holding a 200×100 drawable
 * is placed in a FrameLayout, and the root is measured at exactly 300 wide and at most 1000 tall.
 * The first test fixes the width and takes the height from the drawable's 2:1 ratio. The second
 * adds an ancestor, looked up by id, whose width scaled by widthRatio limits the view's width.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Root and parent are the same layout when no ancestor is needed. The view is added to parent
     * but root is the one measured, so every layout between them takes part.
     */
    private AspectRatioImageView measureIn(FrameLayout root, FrameLayout parent, Robolectric.AttributeSetBuilder attrs)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // Five pixels at the top and five at the bottom, so each expected height adds 10 to the
        // height taken from the drawable.
        view.setPadding(0, 5, 0, 5);
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void fixedWidthTakesItsHeightFromTheDrawable()
    {
        FrameLayout parent = new FrameLayout(activity);
        AspectRatioImageView view = measureIn(parent, parent, Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimension, "width"));
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide at the drawable's 200:100 ratio gives 150, plus 10 for the padding.
        assertEquals(150 + 10, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheWidthByItsRatio()
    {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The expected cap below is 400 × 0.5, taken from this layout-params width and not from
        // the 300 the root is measured at.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = measureIn(ancestor, parent, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimension, "width")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5"));
        // The cap is 400 * 0.5 = 200, so the height is 100 plus padding.
        assertEquals(100 + 10, view.getMeasuredHeight());
    }
}
