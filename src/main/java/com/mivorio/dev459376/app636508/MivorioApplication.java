/*
 * Stores the application context in a static field when the process starts so static helpers can
 * reach it; getContext returns null until onCreate has run.
 */
package com.mivorio.dev459376.app636508;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkChecker,
 * AudioCacheMap).
 */
public class MivorioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
