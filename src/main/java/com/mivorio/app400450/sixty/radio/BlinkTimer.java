/*
 * Repeats a task every half second on the creating thread's Handler: start() posts the tick at
 * once, the tick runs the task and re-posts itself, and stop() removes the pending tick, which
 * ends the chain.
 */
package com.mivorio.app400450.sixty.radio;

import android.os.Handler;

/**
 * Runs a task at a steady rate until stopped; pages flip the time view with it while paused. Its
 * Handler belongs to the thread that creates it, so the task runs there.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Re-posting after the task means the 500 ms gap counts from the end of the task, not
            // its start.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts ticking; starting a running timer restarts it rather than adding a second tick. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
