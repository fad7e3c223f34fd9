package com.zalretec.ringtonemobilelegendshd;

/**
 * Attribute sets of the app's custom views, in the index order their constructors read.
 */
final class ViewStyleables
{
    static final class Styleable
    {
        /**
         * 0 fixed dimension flags, 1 height ratio, 2 ancestor view id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = {
            R.attr.fixedDimension, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio
        };
    }
}
