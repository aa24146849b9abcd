/*
 * Holds an activity and an intent and starts the intent from that activity only when run, so the
 * start can be passed on as a deferred action such as the one AdBanner.showInterstitial takes.
 */
package com.mivorio.dev459376.app636508;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait for an interstitial to finish.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
