/*
 * Static entry points the screens call for banner and interstitial ads. Banners are never shown:
 * load only hides the layout it is given. The interstitial call goes to one shared
 * AdInterstitialHelper that is created with the class.
 */
package com.mivorio.dev459376.app636508;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banners and interstitials, which are not part of this build. It
 * shows no ad: the banner space is hidden and every interstitial action runs at once.
 */
public final class AdBanner {
    /**
     * One helper serves every activity; it is created once, when AdBanner is first used.
     */
    private static final InterstitialHelperBase interstitial = new AdInterstitialHelper();

    private AdBanner() {
    }

    /**
     * Puts the content banner in the screen's ad layout; with no ad network the layout is hidden.
     */
    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            // GONE rather than INVISIBLE, so the empty ad space takes no room in the layout; a
            // null layout is skipped.
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the action once the interstitial is over.
     */
    public static void showInterstitial(Activity activity, Runnable action) {
        interstitial.show(activity, action);
    }

    /**
     * No banner is running, so there is nothing to stop.
     */
    public static void onStop(Activity activity) {
    }

    /**
     * No interstitial is ever counted, so there is nothing to reset.
     */
    public static void reset() {
    }
}
