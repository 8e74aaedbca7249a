package ca.dalvenia.teleporte.service.timers;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.PreciseCountdownTimer;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.HashMap;

/**
 * Counts down how long a lock stays open, refreshing the lock's observers every second and
 * notifying a single TimerState observer.
 */
public class LockOpenTimer {

    private PreciseCountdownTimer preciseCountdown;
    private long delay;
    private long timeRemaining;
    private Lock lock;
    private TimerState observer;

    /**
     * The time argument is in seconds, e.g. 30 becomes 30000 ms.
     */
    public LockOpenTimer(long time, Lock lock) {
        // Store delay as milliseconds
        delay = time * 1000;
        this.lock = lock;
        timeRemaining = delay;
    }

    public interface TimerState {
        /** Notify an observer that the timer has completed */
        void onTimerComplete(Lock lock);
        void onTimerStarted(Lock lock);
    }

    /**
     * Only one observer is held. Attaching another one replaces the previous.
     */
    public void attachTimerObserver(TimerState state) {
        if (observer != state) {
            observer = state;
        }
    }

    public void detachTimerObserver() {
        observer = null;
    }

    /**
     * A second start logs a warning, cancels the previous countdown and then builds a new one. timeRemaining is not
     * reset here; stopTimer does that.
     */
    public void startTimer() {
        // If the countdown has already been started...
        if (preciseCountdown != null) {
            Logger.warn(this, "Timer has already been started for lock %d", lock.getHardwareId());
            preciseCountdown.cancel();
            preciseCountdown.purge();
        }

        // Observers are told the timer started before the countdown exists.
        notifyTimerStarted();

        preciseCountdown = new PreciseCountdownTimer(delay, 1000 ) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ignore any time remaining values that are greater than the time
                // remaining from the previous tick
                if (millisUntilFinished <= timeRemaining)
                    timeRemaining = millisUntilFinished;
                // Notify any observers of the lock that it has changed so that
                // it can update its display timers
                lock.notifyObservers();
            }

            @Override
            public void onFinished() {
                // Zero is what timerHasFinished checks and what makes timerHasStarted false.
                timeRemaining = 0;
                notifyTimerComplete();
            }
        };

        // Start the countdown
        preciseCountdown.start();
    }

    public boolean timerHasStarted() {
        return preciseCountdown != null && timeRemaining != 0;
    }

    public boolean timerHasFinished() {
        return timeRemaining == 0;
    }

    /**
     * Restores the full delay so a later start counts from the beginning. No observer is notified.
     */
    public void stopTimer() {
        // Reset our timer
        timeRemaining = delay;

        if (preciseCountdown != null) {
            preciseCountdown.cancel();
            preciseCountdown.purge();
            preciseCountdown = null;
        }
    }

    /**
     * Sets remaining time to 0, so timerHasFinished is true even though onTimerComplete never
     * fired.
     */
    public void disposeTimer() {
        timeRemaining = 0;

        if (preciseCountdown != null) {
            preciseCountdown.dispose();
            preciseCountdown = null;
        }
    }

    public long getLongTimeRemaining() {
        return timeRemaining;
    }

    public HashMap<String, String> getTimeUnitsRemaining() {
        return Utilities.splitTimeIntoUnits(timeRemaining);
    }

    private void notifyTimerStarted() {
        if (observer != null)
            observer.onTimerStarted(lock);
    }

    private void notifyTimerComplete() {
        if (observer != null)
            observer.onTimerComplete(lock);
    }
}
