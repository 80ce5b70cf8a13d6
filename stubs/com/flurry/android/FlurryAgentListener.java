// Stand-in for com.flurry.android.FlurryAgentListener, the Flurry analytics SDK's session listener.
package com.flurry.android;

public interface FlurryAgentListener {
    /** Called when an analytics session starts. */
    void onSessionStarted();
}
