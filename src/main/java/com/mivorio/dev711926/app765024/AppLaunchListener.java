package com.mivorio.dev711926.app765024;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics callback that records the package name and logs an app launch event.
 */
final class AppLaunchListener implements FlurryAgentListener {

    /*
     * @see com.flurry.android.FlurryAgentListener#onSessionStarted()
     */
    @Override
    public final void onSessionStarted() {
        // The package name is stored as a session property and again as an app_launch parameter,
        // so both literals must change together.
        FlurryAgent.addSessionProperty("package_name",
            "com.mivorio.dev711926.app765024");
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("package_name",
                "com.mivorio.dev711926.app765024");
        FlurryAgent.logEvent("app_launch", eventParams);
    }
}
