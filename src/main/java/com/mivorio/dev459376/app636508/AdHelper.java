/*
 * Holds interstitialFinished, a static hook that does nothing; the private constructor keeps the
 * class from being instantiated.
 */
package com.mivorio.dev459376.app636508;

/**
 * Stand-in for the app's glue around an ad network that is not part of this build: no
 * interstitial is ever on screen, so there is nobody to tell that one has ended.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void interstitialFinished() {
    }
}
