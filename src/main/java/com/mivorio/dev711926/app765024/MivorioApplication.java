package com.mivorio.dev711926.app765024;

import android.app.Application;

/**
 * The application: starts the analytics session, which calls AppLaunchListener when it starts,
 * and hands the application context to the helpers that keep one.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
        InterstitialHelperBase.appContext = this;
        // Started last, after the helpers already have the application context.
        com.flurry.android.FlurryAgent.init(this, new AppLaunchListener());
    }
}
