/*
 * Integer codes 0 to 3 for when an action runs; AdInterstitialHelper reports ON_FINISH.
 */
package com.mivorio.dev459376.app636508;

/**
 * When InterstitialHelperBase runs the caller's action, relative to the interstitial.
 */
public final class AdState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FINISH = 2;
    public static final int ON_FINISH_OR_PAUSE = 3;

    private AdState() {
    }
}
