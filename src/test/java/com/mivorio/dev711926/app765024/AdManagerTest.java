/*
 * Checks under Robolectric that an Audio279667 screen offers its contentAdLayout to AdManager's
 * providers, higher priority first, loading the one that agrees to show, on restart and again
 * after an interstitial finishes. Providers a test adds go into the static AdManager.providers and
 * are removed after it.
 */
package com.mivorio.dev711926.app765024;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen offers its ad layout to the app's ad providers when it is created, restarted and after an interstitial. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /** A provider that records being asked and, when it may show, puts a view into the layout. */
    static class RecordingAd extends AdProvider {
        final String name;
        final int priority;
        final boolean show;
        /**
         * Shared by all providers of one test, so the log holds their calls in the order AdManager
         * made them.
         */
        final List<String> log;

        RecordingAd(String name, int priority, boolean show, List<String> log) {
            this.name = name;
            this.priority = priority;
            this.show = show;
            this.log = log;
        }

        @Override
        protected int getPriority() {
            return priority;
        }

        @Override
        protected boolean canShow(Activity activity, View preloadedView) {
            log.add(name + " canShow");
            return show;
        }

        @Override
        protected boolean isLoaded() {
            return false;
        }

        @Override
        public boolean loadInto(Activity activity, ViewGroup container, int resourceId) {
            // Logs true when it is given contentAdLayout's id, then adds a view so the test can
            // count what was loaded.
            log.add(name + " loadInto " + (resourceId == R.id.contentAdLayout));
            container.addView(new TextView(activity));
            return true;
        }
    }

    /**
     * Only these are removed after the test, which leaves the app's own providers in the static
     * list.
     */
    private final List<AdProvider> added = new ArrayList<AdProvider>();
    private AppHost host;

    @After
    public void removeProviders() {
        AdManager.providers.removeAll(added);
    }

    @Test
    public void screenOffersItsAdLayoutInPriorityOrderAndAgainOnRestart() {
        host = new AppHost();
        // setup creates, starts and resumes the screen before any RecordingAd exists, so this
        // first offer reaches only the app's providers.
        ActivityController<Audio279667> controller = Robolectric.buildActivity(Audio279667.class).setup();
        LinearLayout layout = (LinearLayout) controller.get().findViewById(R.id.contentAdLayout);
        // The app's own providers are the four Null ads: nothing is loaded.
        assertEquals(0, layout.getChildCount());

        List<String> log = new ArrayList<String>();
        added.add(new RecordingAd("low", 1, true, log));
        // high (priority 5) declines and low (priority 1) shows, so the log must read high asked
        // first, then low asked and loaded.
        added.add(new RecordingAd("high", 5, false, log));
        AdManager.providers.addAll(added);
        controller.pause().stop().restart();
        assertEquals(Arrays.asList("high canShow", "low canShow", "low loadInto true"), log);
        assertEquals(1, layout.getChildCount());

        log.clear();
        AdManager.onInterstitialFinished();
        assertEquals(Arrays.asList("high canShow", "low canShow", "low loadInto true"), log);
    }
}
