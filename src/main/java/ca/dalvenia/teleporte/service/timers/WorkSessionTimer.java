/*
 * Counts down the time left in a work session and publishes start, per-second tick and completion
 * events as RxJava streams. startTimer computes the remaining delay from the session's limit, its
 * start time and the trusted time given at construction. It then runs a PreciseCountdownTimer
 * whose callbacks feed the subjects. The subjects are PublishSubjects, so subscribers only receive
 * events emitted after they subscribe.
 */
package ca.dalvenia.teleporte.service.timers;

import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.PreciseCountdownTimer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class WorkSessionTimer {

    private
    PreciseCountdownTimer preciseCountdown;
    private WorkSession workSession;
    /**
     * Captured once at construction, so every startTimer call measures elapsed time against this
     * same value.
     */
    private long trustedTime;
    private final Subject<WorkSession> onTimerTick =
            PublishSubject.create();
    private final Subject<WorkSession> onTimerComplete =
            PublishSubject.create();
    private final Subject<WorkSession> onTimerStarted =
            PublishSubject.create();

    public WorkSessionTimer(WorkSession workSession, long trustedTime) {
        this.workSession = workSession;
        this.trustedTime = trustedTime;
    }

    public void startTimer() {
        // If the countdown has already been started...
        if (preciseCountdown != null) {
            Logger.warn(this, "Timer has already been started for work session %s",
                    workSession.toDebugString());
            // A restart discards the old countdown without emitting completion; only a new started
            // event follows.
            stopTimer();
        }

        // Emitted before the countdown is created, so start subscribers are notified even when the
        // computed delay is 0.
        notifyTimerStarted();

        // getWstl minutes become milliseconds, minus the time already elapsed. Example: 60 min
        // with 20 min elapsed gives 3600000 - 1200000 = 2400000 ms. With 70 min elapsed, the delay
        // is clamped to 0 instead of a negative value.
        final long delay = Math.max(0L, workSession.getWstl() * 1000L * 60L
                - (trustedTime - workSession.getStartedAtTime()));

        preciseCountdown = new PreciseCountdownTimer(delay, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are not passed on; each tick re-emits the same
                // WorkSession object.
                notifyTimerTick();
            }

            @Override
            public void onFinished() {
                notifyTimerComplete();
            }
        };

        // Start the countdown
        preciseCountdown.start();
    }

    /**
     * Stopping emits nothing on any stream; a later startTimer builds a fresh countdown.
     */
    public void stopTimer() {
        if (preciseCountdown != null) {
            preciseCountdown.stop();
            preciseCountdown.dispose();
            preciseCountdown = null;
        }
    }

    private void notifyTimerStarted() {
        onTimerStarted.onNext(workSession);
    }

    private void notifyTimerComplete() {
        onTimerComplete.onNext(workSession);
    }

    private void notifyTimerTick() {
        onTimerTick.onNext(workSession);
    }

    /**
     * hide() exposes the subject only as an Observable, so subscribers cannot push events into it.
     */
    public Observable<WorkSession> observeTimerTick() {
        return onTimerTick.hide();
    }

    public Observable<WorkSession> observeTimerStart() {
        return onTimerStarted.hide();
    }

    public Observable<WorkSession> observeTimerComplete() {
        return onTimerComplete.hide();
    }
}
