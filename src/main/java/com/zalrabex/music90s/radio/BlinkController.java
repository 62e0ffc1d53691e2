/*
 * Runs a callback on the main looper. start posts a runnable that reschedules itself, and only
 * when the controller is not already running. stop clears the flag and removes any pending post,
 * so a later start begins a fresh chain.
 */
package com.zalrabex.music90s.radio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkController {
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The runnable posts itself again after each tick, so ticks stay 500 ms apart until
            // stop removes the pending post.
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(repeater);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
