/*
 * A RecyclerView that removes its adapter each time it is detached from the window, so a detached
 * list keeps no adapter or child views bound.
 */
package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Passing true recycles the existing item views as the adapter is removed; it runs
            // after the superclass detach handling has finished.
            swapAdapter(null, true);
    }
}
