package com.brisarix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given Runnable on the main looper every 500 ms between start and stop, with the first
 * run one interval after start.
 */
public class BlinkTimer {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean started;

    /**
     * Reposting after each run makes the period 500 ms plus the run's own time.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        // A second start is ignored, so ticks never double up.
        if (!started) {
            started = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
