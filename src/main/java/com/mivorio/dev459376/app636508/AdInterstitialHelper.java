/*
 * An interstitial helper whose checks all answer no, so InterstitialHelperBase never gets an ad to
 * show.
 */
package com.mivorio.dev459376.app636508;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: no ad network is part of this build, so it can
 * never show an ad and InterstitialHelperBase runs every action at once.
 */
public class AdInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean canShow(Activity hostActivity) {
        return false;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean canShowOn(Activity activity) {
        // Needs the enabled flag, isAvailable and canShow all at once; isAvailable returns false,
        // so the result is false whatever enabled holds.
        return enabled && isAvailable() && canShow(activity);
    }

    @Override
    protected int getState() {
        return AdState.ON_FINISH;
    }
}
