package com.mivorio.dev711926.app765024;

/**
 * Attribute sets of the app's own views, for obtainStyledAttributes (ids in ascending order).
 */
public final class ViewAttrs {
    public static final class Styleable {
        // Index 0: resize flags, 1: height ratio, 2: relative parent, 3: width ratio
        public static final int[] AspectRatioImageView = {
            R.attr.aspectAdjust,
            R.attr.heightRatio,
            R.attr.relativeParent,
            R.attr.widthRatio
        };

        private Styleable() { }
    }

    private ViewAttrs() { }
}
