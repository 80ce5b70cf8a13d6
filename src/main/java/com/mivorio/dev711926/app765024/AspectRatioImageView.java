/*
 * Sizes an ImageView to keep its drawable's proportions, optionally capped by a fraction of a
 * chosen ancestor's size. The constructor reads the flags, ratios and ancestor id from XML
 * attributes once into final fields. Each onMeasure takes the spec sizes minus padding and shrinks
 * them to the ancestor cap if one is set. It then hands EXACTLY specs scaled from the drawable's
 * intrinsic size to ImageView.onMeasure, or otherwise measures as a plain ImageView.
 */
package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView {
    /**
     * Bit 1 of aspectAdjust sets this and bit 2 sets adjustHeight, so a value of 3 adjusts both
     * and 0, the default, adjusts neither.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int parentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is read with defStyle so a style can supply these values, and it must be
        // recycled once the fields are set.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Index 0: resize flags, 1: height ratio, 2: relative parent, 3: width ratio
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeParent, View.NO_ID);
        // Both ratios default to 1, and when both stay at 1 onMeasure skips the ancestor lookup
        // even if parentId is set.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Total padding details
        final int paddingW = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingH = this.getPaddingTop() + this.getPaddingBottom();

        // The spec size is used whatever its mode, so an UNSPECIFIED spec usually gives 0, and
        // padding larger than the spec gives a negative value.
        double calcWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double calcHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

        // Set new width and height based on parent view and specified ratios
        if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            View parent = (View)getParent();
            // Walks up the parents until one has parentId; the walk ends at a parent that is not a
            // View, leaving the size uncapped.
            while (parent!=null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        final double w;
                        // A positive layout width is a fixed size and wins; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured width.
                        // Example: lp.width 400, widthRatio 0.5 and paddingW 20 give w = 180.
                        if (lp.width > 0) w = lp.width * widthRatio - paddingW; else w = parent.getMeasuredWidth() * widthRatio - paddingW;
                        final double h;
                        if (lp.height > 0) h = lp.height * heightRatio - paddingH; else h = parent.getMeasuredHeight() * heightRatio - paddingH;
                        // The cap only ever shrinks the size, and a non-positive cap is ignored.
                        if ((h > 0) && (calcHeight > h)) calcHeight = h;
                        if ((w > 0) && (calcWidth > w)) calcWidth = w;
                    }
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                }
            }
        }

        final Drawable d = getDrawable();
        if ((adjustWidth || adjustHeight) && (d != null)) {
            if (adjustWidth && adjustHeight) {
                final double dw = d.getIntrinsicWidth();
                final double dh = d.getIntrinsicHeight();
                if ((dw > 0) && (dh > 0)) {
                    // Scaling by the smaller factor fits the drawable inside both limits. Example:
                    // 300x200 available and a 100x100 drawable give factors 3 and 2, so the
                    // content is 200x200 and padding is added back.
                    final double wRatio = Math.abs(calcWidth / dw);
                    final double hRatio = Math.abs(calcHeight / dh);
                    final double ratio = Math.min(wRatio, hRatio);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(dw*ratio + 0.5) + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dh*ratio + 0.5) + paddingH, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawable has no intrinsic size: fall back to default measuring
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (adjustWidth) {
                    final double dw = d.getIntrinsicWidth();
                    if (dw > 0) {
                        final double dh = d.getIntrinsicHeight();
                        // The width spec passes through unchanged and the height follows the
                        // content width. Example: calcWidth 300 and a 200x100 drawable give a
                        // height of 150 plus paddingH; adding 0.5 before the int cast rounds to
                        // nearest.
                        super.onMeasure(
                                widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec((int)(calcWidth*dh/dw + 0.5) + paddingH, MeasureSpec.EXACTLY)
                        );
                    } else {
                        // Drawable has no intrinsic width: fall back to default measuring
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    final double dh = d.getIntrinsicHeight();
                    if (dh > 0) {
                        final double dw = d.getIntrinsicWidth();
                        // Mirrors the width case: the height spec passes through and the width is
                        // calcHeight times dw/dh, plus paddingW.
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec((int)(dw*calcHeight/dh + 0.5) + paddingW, MeasureSpec.EXACTLY),
                                heightMeasureSpec
                        );
                    } else {
                        // Drawable has no intrinsic height: fall back to default measuring
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        } else {
            // No drawable, or neither width nor height adjusts to the drawable aspect ratio
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
