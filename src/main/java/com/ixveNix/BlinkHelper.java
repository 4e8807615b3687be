package com.ixveNix;

import android.os.Handler;

/**
 * Runs a task again and again, once every interval, while running is set. The owner starts it by
 * posting runnable with interval as the delay and setting running; stop() ends it.
 */
class BlinkHelper {

    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkHelper(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
