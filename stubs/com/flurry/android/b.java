// Stand-in for com.flurry.android.b, the Flurry analytics SDK's FlurryAgentListener (obfuscated name as the app calls it).
// Not the real library: its single method a() is onSessionStarted().
package com.flurry.android;

public interface b {
    /** Called when an analytics session starts. */
    void a();
}
