package com.mivorio.dev711926.app765024;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Offers a screen's ad layout to the app's ad providers. **/
public final class AdManager {
    /*
     * The app's ad providers.
     */
    static final List<AdProvider> providers = new ArrayList<AdProvider>(Arrays.asList(
            new NullBannerAd(), new NullInterstitialAd(), new NullNativeAd(), new NullRewardedAd()));

    private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private static WeakReference<LinearLayout> layoutRef = new WeakReference<LinearLayout>(null);

    private AdManager() { }

    /*
     * Remembers the screen's ad layout and offers it to the providers.
     */
    public static void setup(Activity activity, LinearLayout layout) {
        activityRef = new WeakReference<Activity>(activity);
        layoutRef = new WeakReference<LinearLayout>(layout);
        request();
    }

    /*
     * Offers the layout again, when the screen comes back.
     */
    public static void resume() {
        request();
    }

    /*
     * An interstitial has ended: the screen is in view again, so the layout is offered again.
     */
    public static void onInterstitialFinished() {
        request();
    }

    /*
     * Asks the providers in priority order; the first that can show an ad loads it into the layout.
     */
    private static void request() {
        Activity activity = activityRef.get();
        LinearLayout layout = layoutRef.get();
        if (activity == null || layout == null) {
            return;
        }
        List<AdProvider> byPriority = new ArrayList<AdProvider>(providers);
        Collections.sort(byPriority, new Comparator<AdProvider>() {
            @Override
            public int compare(AdProvider lhs, AdProvider rhs) {
                return rhs.getPriority() - lhs.getPriority();
            }
        });
        for (AdProvider provider : byPriority) {
            if (provider.canShow(activity, layout) && provider.loadInto(activity, layout, layout.getId())) {
                AnalyticsTracker.trackBannerAd();
                return;
            }
        }
    }
}
