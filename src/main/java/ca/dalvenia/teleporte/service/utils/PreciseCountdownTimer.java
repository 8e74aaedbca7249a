/*
 * A daemon Timer that runs one fixed-rate task. Each run measures the time left against a fixed
 * end time and either calls onTick or, once the time is used up, cancels the task and calls
 * onFinished. Both callbacks run on the timer's thread.
 */
package ca.dalvenia.teleporte.service.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A countdown on a java.util.Timer thread. It ticks every interval with the time left, measured
 * from the wall clock rather than counted ticks, and calls onFinished once when it runs out.
 */
public abstract class PreciseCountdownTimer extends Timer {

    private final long millisInFuture;
    private final long interval;
    private TimerTask task;

    public PreciseCountdownTimer(long millisInFuture, long interval) {
        // true makes the timer thread a daemon, so it does not keep the process alive.
        super(true);
        this.millisInFuture = millisInFuture;
        this.interval = interval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinished();

    public synchronized void start() {
        // A second start, even after stop, does nothing, because the task stays set.
        if (task != null)
            return;
        final long end = System.currentTimeMillis() + millisInFuture;
        task = new TimerTask() {
            @Override
            public void run() {
                // Because the time left comes from the clock, a late run shows the real remainder.
                // For example, 3000 ms at 1000 ms intervals ticks at about 3000, 2000 and 1000,
                // then finishes.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // This cancels only the task, not the Timer, so onFinished runs once.
                    cancel();
                    onFinished();
                } else {
                    onTick(left);
                }
            }
        };
        // The first run is immediate. Timer rejects an interval of 0 or less with
        // IllegalArgumentException.
        scheduleAtFixedRate(task, 0, interval);
    }

    /**
     * Stops ticking without calling onFinished; the timer can't be started again.
     */
    public synchronized void stop() {
        if (task != null)
            task.cancel();
    }

    public void dispose() {
        stop();
        // Cancelling the Timer ends its thread, and purge drops the cancelled tasks.
        cancel();
        purge();
    }
}
