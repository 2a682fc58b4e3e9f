/*
 * Repeats a given step every 500 ms on the main looper while running. start posts the loop once,
 * and each run of the loop calls the step and posts itself again. stop clears the flag and removes
 * the pending post.
 */
package com.ixlerel.dev500880.app768176;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its blink step every half second on the main thread between start and stop.
 */
final class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkController(Runnable step) {
        this.step = step;
    }

    void start() {
        // The guard keeps a second start from posting a second loop, which would run the step
        // twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
