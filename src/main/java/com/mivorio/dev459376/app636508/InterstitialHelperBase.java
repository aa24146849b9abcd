/*
 * Base for interstitial helpers. show stores an action and, depending on the subclass's getState
 * value, either runs it at once or defers it until finishShowing or finishPaused; both finish
 * methods always call AdHelper.interstitialFinished. Separately, one static receiver listens for
 * playback state broadcasts. When a Paused state arrives while awaitingItem is set, it stores the
 * item that broadcast carries. The static fields are shared by every instance.
 */
package com.mivorio.dev459376.app636508;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    private static AudioServiceReceiver stateReceiver;
    /**
     * At most one action waits at a time, and a second show replaces it before it runs.
     */
    private Runnable pendingAction;
    boolean enabled = true;
    static boolean audioActive;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context context;

    protected abstract boolean canShow(Activity hostActivity);
    protected abstract boolean isAvailable();
    protected abstract boolean canShowOn(Activity activity);
    protected abstract int getState();

    protected void onActivityHidden(Activity hostActivity) {
    }

    protected final void finishShowing() {
        // ON_FINISH and ON_FINISH_OR_PAUSE run the deferred action when the ad ends, whereas
        // finishPaused runs it only for ON_FINISH_OR_PAUSE.
        if (getState() == AdState.ON_FINISH || getState() == AdState.ON_FINISH_OR_PAUSE)
            runPendingAction();
        AdHelper.interstitialFinished();
    }

    protected final void finishPaused() {
        if (getState() == AdState.ON_FINISH_OR_PAUSE)
            runPendingAction();
        AdHelper.interstitialFinished();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a later finish callback does not run the same action
            // twice.
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // BEFORE_SHOW runs the action before any ad. canShowOn is still called below, but the
        // action is already cleared, so any later run does nothing.
        if (getState() == AdState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.interstitialFinished();
        }

        boolean canShowAd = canShowOn(activity);
        // AFTER_SHOW, or no ad to show, runs the action now; otherwise it waits for a finish
        // callback.
        if (!canShowAd || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdHelper.interstitialFinished();
        }
        return canShowAd;
    }

    static void registerStateReceiver(Context context) {
        // Only one receiver is registered at a time, and repeat calls do nothing until it is
        // unregistered.
        if (InterstitialHelperBase.stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            InterstitialHelperBase.stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(InterstitialHelperBase.stateReceiver, filter);
        }
    }
    static void unregisterStateReceiver(Context context) {
        if (InterstitialHelperBase.stateReceiver != null) {
            try {
                context.unregisterReceiver(InterstitialHelperBase.stateReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so a later register can start again.
            InterstitialHelperBase.stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev459376.app636508.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev459376.app636508.extra.STATE");
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // Only a Paused state is handled, and only once: the item is captured and
                        // awaitingItem is cleared.
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev459376.app636508.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
