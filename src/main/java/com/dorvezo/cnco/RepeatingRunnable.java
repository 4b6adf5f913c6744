/*
 * Schedules itself on a main-looper Handler and posts itself again after each run while the
 * running flag holds; stop clears the flag and removes any pending post.
 */
package com.dorvezo.cnco;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at the blink interval until stopped; starting it again while
 * it runs changes nothing.
 */
public class RepeatingRunnable implements Runnable {
    private static final long BLINK_INTERVAL_MILLIS = 500;

    private final Runnable runnable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards both start and run; start posts only while this is false, so a second start never
     * queues a second chain.
     */
    private boolean running;

    public RepeatingRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not immediately.
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            runnable.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    }
}
