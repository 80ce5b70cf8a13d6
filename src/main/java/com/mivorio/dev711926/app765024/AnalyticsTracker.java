package com.mivorio.dev711926.app765024;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that is used to track various usage statistics.
 */
public final class AnalyticsTracker {

    /**
     * Logs a banner ad event with the package name, if analytics are active.
     */
    public static void trackBannerAd() {
        // Events are skipped, not logged, when no analytics session is active.
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> eventParams = new HashMap<String, String>();
            // The package name is a hard-coded literal and does not follow a package rename.
            eventParams.put("package_name",
                    "com.mivorio.dev711926.app765024");
            FlurryAgent.logEvent("banner_ad", eventParams);
        }
    }

    /**
     * Logs a page view event with the package name and, when given, the
     * activity type, if analytics are active.
     * @param activityTitle The activity that represents the current page.
     */
    public static void trackPageView(String activityTitle) {
        if (FlurryAgent.isSessionActive()) {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("package_name",
                    "com.mivorio.dev711926.app765024");
            // A null or empty title leaves out activity_type, so only the package name is sent.
            if (activityTitle != null && !activityTitle.equals("")) {
                eventParams.put("activity_type", activityTitle);
            }
            FlurryAgent.logEvent("page_view", eventParams);
        }
    }

    /**
     * @return true if analytics are active, false otherwise
     */
    public static boolean isAnalyticsEnabled() {
        return FlurryAgent.isSessionActive();
    }

    /**
     * Ends the current analytics session, if analytics are active.
     */
    public static void endSession() {
        // With no active session this call does nothing.
        if (FlurryAgent.isSessionActive()) {
            FlurryAgent.onEndSession();
        }
    }
}
