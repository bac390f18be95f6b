package com.zenvalin.magazine.managers;

import android.os.SystemClock;

/**
 * Measures how long a page or article stays on screen, for the reading events.
 */
public class TimerManager {

    private long startTime;
    private boolean isRunning;

    public void startTimer() {
        startTime = SystemClock.elapsedRealtime();
        isRunning = true;
    }

    /**
     * Stops the timer and returns the whole seconds since startTimer, or 0 when it was not running.
     */
    public int stopingTimer() {
        if (!isRunning) {
            return 0;
        }
        isRunning = false;
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }
}
