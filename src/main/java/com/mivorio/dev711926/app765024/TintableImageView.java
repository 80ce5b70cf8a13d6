/*
 * Tints an ImageView by applying a colour filter taken from a ColorStateList. The list comes from
 * the tint XML attribute at construction or from setTintList. Each time the drawable state
 * changes, a stateful list is re-read for the current state and the filter is reapplied. Tints
 * from XML use the default SRC_IN mode.
 */
package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * loadAttributes never sets the mode, so tints set in XML always use SRC_IN.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A NotFoundException while resolving the tint is ignored, leaving tintList null and no
        // filter applied.
        try {
            TintTypedArray a = null;
            // With a null context, no attributes are read and the view stays untinted.
            if (context != null)
                a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            if (a != null) {
                // A value of 0 means the attribute is absent or is not a resource reference.
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // Resolve through AppCompat when the attribute references a resource
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    // This handles inline colours; when the attribute is absent the list is null
                    // and updateTint does nothing.
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                updateTint();
            }
        } catch (Resources.NotFoundException e) {
            // Nothing to do
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        if (tint != null) {
            // Falls back to colour 0 when no entry matches the current state; with SRC_IN that
            // makes the image fully transparent.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // A null tint clears any filter, though the given mode is still stored.
            clearColorFilter();
        }
    }

    private void updateTint() {
        if (tintList != null) {
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list holds one colour that is already applied, so it is skipped here.
        if (tintList != null && tintList.isStateful()) {
            updateTint();
        }
    }
}
