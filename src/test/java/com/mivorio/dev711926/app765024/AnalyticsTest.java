package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The analytics session started by the application, and what the app reports into it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    static final String PKG = "com.mivorio.dev711926.app765024";

    private static FlurryAgent.Event last() {
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        // Returns the newest event, and throws if none has been logged.
        return events.get(events.size() - 1);
    }

    @Test
    public void appStartsTheSessionAndReportsOnlyWhileItIsActive() {
        // MivorioApplication has started the session, which called AppLaunchListener.
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals(PKG, FlurryAgent.getSessionProperties().get("package_name"));
        assertEquals("app_launch", last().name);
        assertEquals(PKG, last().params.get("package_name"));

        // A screen's start reports its page view, and an ad loaded into its layout a banner ad.
        List<String> log = new ArrayList<String>();
        AdManagerTest.RecordingAd ad = new AdManagerTest.RecordingAd("ad", 1, true, log);
        AdManager.providers.add(ad);
        AppHost host = new AppHost();
        ActivityController<Audio279669> controller;
        // The ad is removed even if setup throws, so other tests do not find it in the shared
        // provider list.
        try {
            controller = Robolectric.buildActivity(Audio279669.class).setup();
        } finally {
            AdManager.providers.remove(ad);
        }
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        // The banner is loaded before the page view is logged, so banner_ad is second to last.
        assertEquals("banner_ad", events.get(events.size() - 2).name);
        FlurryAgent.Event pageView = last();
        assertEquals("page_view", pageView.name);
        assertEquals(controller.get().getString(R.string.Audio279669_activity_title), pageView.params.get("activity_type"));
        assertEquals(PKG, pageView.params.get("package_name"));

        // Leaving the app from its last screen ends the session: nothing more is reported.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(AnalyticsTracker.isAnalyticsEnabled());
        // The event count before the calls; with the session ended, it must not grow.
        int count = FlurryAgent.getLoggedEvents().size();
        AnalyticsTracker.trackPageView("Audio");
        AnalyticsTracker.trackBannerAd();
        assertEquals(count, FlurryAgent.getLoggedEvents().size());
    }
}
