/*
 * Takes a user from a lock's delay prompt to a running open timer and keeps the lock list in step
 * with that timer. informUserOfDelay shows a dialog with the remaining time. A positive answer
 * records the lock as informed and hands it to handleOpenDelay, which starts the timer if needed,
 * shows a toast and reloads the list. The helper observes each timer it handles and reloads the
 * list when that timer starts or completes. The informed flags and stopTimer find locks by
 * hardware id among the recorded entries.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;

import ca.dalvenia.teleporte.adapters.LocksAdapter;
import ca.dalvenia.teleporte.dialogs.OpenTimerDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.timers.LockOpenTimer;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

public class LockTimerHelper implements LockOpenTimer.TimerState {

    private OpenTimerDialog dialog;
    private LocksAdapter locksAdapter;
    private Activity activity;
    /**
     * Locks whose delay prompt was accepted, each with its informed flag. Only the dialog listener
     * adds entries, so locks never confirmed there are unknown to the lookups below.
     */
    private HashMap<Lock, Boolean> lockMap;

    public LockTimerHelper(Activity activity, LocksAdapter locksAdapter) {
        this.dialog = new OpenTimerDialog();
        this.activity = activity;
        this.locksAdapter = locksAdapter;
        this.lockMap = new HashMap<>();
    }


    /**
     * Opens an AlertDialog displaying how long the timer will take to run out, and asks the user whether or not they want to begin
     * the timer.
     */
    public void informUserOfDelay(Lock lock) {

        String timer = Utilities.formatHMSLazyTime(lock.getLockOpenTimer().getTimeUnitsRemaining(),
                activity.getString(R.string.hours),
                activity.getString(R.string.minutes),
                activity.getString(R.string.seconds));

        // A prompt that is already showing is left alone, so a second request made meanwhile is
        // dropped rather than queued.
        if (!dialog.isShowing()) {
            dialog.setTimeDelay(timer);
            dialog.show(activity, openTimerListener, lock);
        }

    }

    private TeleporteDialogListener openTimerListener = new TeleporteDialogListener() {

        @Override
        public void onDialogResult(TeleporteDialogResult result, String tag, Object data) {

            if (result == TeleporteDialogResult.POSITIVE) {
                Logger.debug(this, "User chose to start the timer on the lock");

                Lock lock = (Lock) data;

                // Checked before recording, so a lock without a timer is neither marked as
                // informed nor started.
                if (lock.getLockOpenTimer() == null)
                    return;

                lockMap.put(lock, true);
                setWasInformedOfDelay(lock.getHardwareId(), true);
                handleOpenDelay(lock);

            }

        }

    };

    /**
     * This starts the timer. It also shows a toast saying how long the lock will open, and how long is on the timer.
     */
    public void handleOpenDelay(Lock lock) {

        LockOpenTimer lockOpenTimer = lock.getLockOpenTimer();
        // Attached before the finished check, so even a finished timer gets this helper as its
        // observer; start and completion events trigger a list reload.
        lockOpenTimer.attachTimerObserver(this);

        if (lockOpenTimer.timerHasFinished())
            return;

        // A running timer is not restarted, but the toast and the reload still happen and show the
        // time left.
        if (!lockOpenTimer.timerHasStarted())
            lockOpenTimer.startTimer();

        String timer = Utilities.formatHMSLazyTime(lock.getLockOpenTimer().getTimeUnitsRemaining(),
                activity.getString(R.string.hours),
                activity.getString(R.string.minutes),
                activity.getString(R.string.seconds));

        UiHelper.showToast(activity, activity.getString(R.string.lock_open_toast, timer));

        locksAdapter.reloadLockList();

    }


    @Override
    public void onTimerComplete(Lock lock) {
        lock.getLockOpenTimer().detachTimerObserver();
        refresh();
    }

    @Override
    public void onTimerStarted(Lock lock) {
        refresh();
    }


    private void refresh() {

        if (locksAdapter != null)
            locksAdapter.reloadLockList();
    }

    public void setWasInformedOfDelay(long hardwareId, boolean value) {

        // Matches by hardware id rather than by key lookup, so every recorded entry with that id
        // is updated and an id that was never recorded changes nothing.
        for (Map.Entry<Lock, Boolean> pair : lockMap.entrySet()) {

            if (pair.getKey().getHardwareId() == hardwareId)
                pair.setValue(value);
        }

    }


    public boolean wasInformedOfDelay(Lock lock) {

        for (Map.Entry<Lock, Boolean> pair : lockMap.entrySet()) {

            if (pair.getKey().getHardwareId() == lock.getHardwareId())
                return pair.getValue();

        }

        // A lock never confirmed through the dialog counts as not informed.
        return false;

    }

    public void stopTimer(long hardwareId) {

        // Only timers of recorded locks are reached. After reset, or for a lock passed straight to
        // handleOpenDelay, this does nothing.
        for (Map.Entry<Lock, Boolean> pair : lockMap.entrySet()) {

            if (pair.getKey().getHardwareId() == hardwareId)
                pair.getKey().getLockOpenTimer().stopTimer();
        }

    }

    public void reset() {
        // After this, wasInformedOfDelay returns false for every lock.
        if (this.lockMap != null)
            this.lockMap.clear();
    }
}
