package com.mivorio.dev711926.app765024;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Implementation of AdProvider that does nothing. **/
public final class NullNativeAd extends AdProvider {
    /*
     * Priority of this ad provider.
     */
    @Override
    protected final int getPriority() {
        // Fixed at 0; canShow and isLoaded are always false, so this provider never displays.
        return 0;
    }

    /*
     * Never shows anything.
     */
    @Override
    protected final boolean canShow(Activity activity, View preloadedView) {
        // No ads to be shown
        return false;
    }

    /*
     * Never loaded.
     */
    @Override
    protected final boolean isLoaded() {
        return false;
    }

    /*
     * Never loads a view.
     */
    @Override
    public final boolean loadInto(Activity activity, ViewGroup container, int resourceId) {
        // Leaves the container as it was and reports failure.
        return false;
    }
}
