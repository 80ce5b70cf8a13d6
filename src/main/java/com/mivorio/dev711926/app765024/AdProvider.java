package com.mivorio.dev711926.app765024;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** An ad network that AdManager offers a screen's ad layout to. **/
public abstract class AdProvider {
    /*
     * Providers with a higher priority are asked first.
     */
    protected abstract int getPriority();

    /*
     * Whether this provider has an ad to show in the given view.
     */
    protected abstract boolean canShow(Activity activity, View preloadedView);

    /*
     * Whether this provider's ad is loaded.
     */
    protected abstract boolean isLoaded();

    /*
     * Loads the ad into the container; returns true if a view was loaded.
     */
    public abstract boolean loadInto(Activity activity, ViewGroup container, int resourceId);
}
