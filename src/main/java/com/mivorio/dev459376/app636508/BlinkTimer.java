/*
 * Drives a blink by re-posting one self-scheduling Runnable on the main thread's Handler; the
 * running flag decides whether each run schedules the next one.
 */
package com.mivorio.dev459376.app636508;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every interval while running, to make a view blink. Starting and stopping are up
 * to the owner: it posts task and sets running, then removes task and clears running.
 */
public class BlinkTimer {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public final Runnable task;

    public BlinkTimer(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // Clearing running alone stops the loop after the next toggle; interval is read
                // again here, so a change applies from the next tick.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
