package com.mivorio.dev711926.app765024;

/** States of an interstitial ad, as InterstitialHelperBase.getState() returns them. **/
public final class AdState {
    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int SHOWING = 3;

    private AdState() { }
}
