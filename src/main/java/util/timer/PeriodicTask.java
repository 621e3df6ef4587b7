/*
 * Calls onTick repeatedly on a daemon Timer thread and sets lastRunTime just before each call.
 * interval must be set before start.
 */
package util.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A task that runs onTick every interval milliseconds once started; lastRunTime is when it last
 * ran, in System.currentTimeMillis() terms.
 */
public abstract class PeriodicTask {
    protected long interval;
    protected long lastRunTime;

    public abstract void onTick();

    public void start() {
        // Each start makes a new Timer, so two calls run two schedules. The first tick comes one
        // interval later, and an interval of zero or less makes the Timer throw.
        new Timer(true).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                lastRunTime = System.currentTimeMillis();
                onTick();
            }
        }, interval, interval);
    }
}
