package com.mivorio.dev459376.app636508;

/**
 * Stand-in for the app's glue around an ad network that is not part of this build: it only
 * counts the interstitials that have ended, and no ad is ever on screen.
 */
public final class AdHelper {
    static int interstitialsFinished;

    private AdHelper() {
    }

    public static void interstitialFinished() {
        interstitialsFinished++;
    }
}
