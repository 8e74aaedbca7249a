/*
 * Calls a handler on a background java.util.Timer thread, first after 300 ms and then every delay
 * seconds, or once when built single-shot. start() cancels any running timer and creates a new
 * one, and stop() cancels it and clears it. If no handler is set when a tick fires, that tick only
 * logs an error.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.interfaces.PeriodicReminderHandler;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicReminder {
    private PeriodicReminderHandler handler = null;
    private int delay = 3;
    private Timer timer = null;
    private String name = "PeriodicReminder";
    private final boolean singleShot;

    PeriodicReminder(String name, int delaySecs, boolean singleShot) {
        // A delay under 3 seconds is logged and the default of 3 is kept. For example, 2 gives 3
        // and 10 gives 10.
        if (delaySecs < 3) {
            Logger.error(this, "Cannot honour such delay (%d seconds). Will default to %d", delaySecs, this.delay);
        } else {
            this.delay = delaySecs;
        }

        if (name != null && !name.isEmpty()) {
            this.name = name;
        }

        this.singleShot = singleShot;
    }

    PeriodicReminder(String name, int delaySecs) {
        this(name, delaySecs, false);
    }

    public void setHandler(PeriodicReminderHandler handler) {
        this.handler = handler;
    }

    public void start() {
        TimerTask task;

        Logger.debug(this, "Starting timer: %s", this.name);

        if (timer != null) {
            this.timer.cancel();
        }

        task = new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onReminder();
                } else {
                    Logger.error(this, "Was not properly set up");
                }

                // Here stop() resolves to the reminder's own stop(), which cancels the whole timer
                // after the first call.
                if (singleShot) {
                    stop();
                }
            }
        };

        // A cancelled Timer cannot be scheduled again, so each start creates a fresh one. Its
        // thread carries the reminder's name.
        timer = new Timer(this.name);
        // The period is in milliseconds, so a delay of 5 gives 5000.
        timer.schedule(task, 300, (delay * 1000));
    }

    public void stop() {
        Logger.debug(this, "Stopping timer: %s", this.name);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
