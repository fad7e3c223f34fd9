/*
 * Sizes an ImageView from its drawable's shape, so the image keeps its proportions inside the
 * space it is given. The constructor reads layout attributes once into final fields. In each
 * measure pass, onMeasure takes the space the parent offers minus padding, may shrink it to a
 * fraction of a chosen ancestor's size, and then scales the drawable's intrinsic size to fit. It
 * passes exact specs to ImageView.onMeasure. If there is no drawable, no fixed dimension, or no
 * positive intrinsic size, it passes the original specs through instead.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that maintains its aspect ratio by fitting itself
 * to the size of the view containing the image.
 */

public class AspectRatioImageView extends ImageView {
    /**
     * Fractions of the ancestor's size that bound this view, read as floats and defaulting to 1.
     * When both are 1, the ancestor is never looked up.
     */
    private final double heightRatio;
    private final double widthRatio;

    /**
     * Resource id of an ancestor, found by walking up getParent() in onMeasure, whose size caps
     * the available space.
     */
    private final int parentViewId;

    private final boolean fixWidth;
    private final boolean fixHeight;

    /**
     * Inflation constructor; it delegates with defStyle 0, so attributes come only from the XML
     * and the theme.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixedDimension is a bit set: 0x01 fixes the width, 0x02 fixes the height, and 3 fixes both.
        fixWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x01) == 0x01;
        fixHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x02) == 0x02;

        // View.NO_ID means no ancestor is looked up. The view then uses only its own measure specs.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);

        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray must be recycled only after every attribute has been read into the fields
        // above.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        // Space left for the image inside the padding, taken from the spec sizes whatever the spec
        // mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        if (parentViewId != View.NO_ID && !(widthRatio == 1 && heightRatio == 1)) {
            View view = (View) getParent();
            while (view != null) {
                if (view.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive lp.width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width. For
                        // example, a width of 1000, a ratio of 0.5 and padding of 20 give 480,
                        // which replaces a maxWidth of 600.
                        final double maxWidthRatio = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - paddingH;
                        final double maxHeightRatio = lp.height > 0 ? lp.height * heightRatio - paddingV : view.getMeasuredHeight() * heightRatio - paddingV;
                        // A non-positive bound, such as a measured size of 0 before the ancestor
                        // has been measured, is ignored. A bound also only ever shrinks the space,
                        // never grows it.
                        if (maxWidthRatio > 0 && maxWidth > maxWidthRatio)
                            maxWidth = maxWidthRatio;
                        if (maxHeightRatio > 0 && maxHeight > maxHeightRatio)
                            maxHeight = maxHeightRatio;
                    }
                    break;
                }
                // If no ancestor has the id, the loop ends at the root with the bounds unchanged.
                view = (View) view.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (fixWidth && fixHeight) {
                final double iw = d.getIntrinsicWidth();
                final double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // One scale factor for both axes fits the whole drawable. For example, a
                    // 200x100 drawable in 300x300 gives k = min(1.5, 3) = 1.5, which becomes
                    // 300x150 plus padding, with +0.5 rounding to the nearest pixel.
                    final double k = Math.min(Math.abs(maxWidth / iw), Math.abs(maxHeight / ih));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (iw * k + 0.5) + paddingH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (ih * k + 0.5) + paddingV, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixWidth) {
                final double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    // Width keeps the incoming spec, and height follows the drawable's ratio from
                    // maxWidth, ignoring maxHeight. For example, maxWidth 300 with a 200x100
                    // drawable gives a height of 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * d.getIntrinsicHeight() / iw) + paddingV,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixHeight) {
                final double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    // Mirror of the fixWidth case: width follows from maxHeight times intrinsic
                    // width over intrinsic height, and the height spec passes through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / ih) + paddingH,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
