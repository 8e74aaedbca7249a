/*
 * Shows one work session on a card with an active and an inactive layout: tenant, start time, time
 * left and open lock count. It also handles taps on the lock icon and on the start and end
 * buttons. refresh subscribes once to the session timer's tick, start and complete streams, and
 * each event re-runs update on the UI thread. update stores the session and membership in fields
 * that the click handlers and toggleView read later, so refresh must run before any click.
 * Starting or ending passes through optional dialogs, calls the manager, swaps layouts with
 * toggleView and finishes the activity. Ending also disposes the timer subscriptions, so a later
 * refresh subscribes again.
 */
package ca.dalvenia.teleporte.adapters.viewholders;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.dialogs.OpenedLocksDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsEndDialog;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsExpiredWarningDialog;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsOpenLocksWarningDialog;
import ca.dalvenia.teleporte.dialogs.WorkSessions.WsStartDialog;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.service.timers.WorkSessionTimer;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WorkSessionViewHolder implements View.OnClickListener {

    /**
     * Assigned from outside the class; update, toggleView and onClick use these views without null
     * checks, so all of them must be set before refresh.
     */
    public TextView tvTenantName, tvTimeRemaining, tvTimeStarted, tvOpenLockCount;
    public Button btStartSession, btEndSession;
    public RelativeLayout activeView, inActiveView;
    public ImageView imLockState;

    private WorkSessionTimer timer;
    private Activity activity;
    private WorkSessionManager workSessionManager;
    private WorkSession workSession;
    private TwsMembership membership;
    /**
     * Each field stays null until subscribed, and refresh tests that before subscribing, so
     * repeated refreshes never stack duplicate listeners on the timer.
     */
    private Disposable timerTickObserver, timerStartObserver, timerCompleteObserver;

    public WorkSessionViewHolder(Activity act, WorkSessionManager mgr) {
        activity = act;
        workSessionManager = mgr;
    }

    /**
     * The timer field is replaced on every call, but existing subscriptions stay bound to the
     * timer they were made on until dispose clears them. With no timer it only logs diagnostics
     * and still renders the card.
     */
    public void refresh(final WorkSession workSession, final TwsMembership membership) {
        // Set the timer
        timer = workSession.getTimer();
        if (timer != null) {
            if (timerTickObserver == null) {
                timerTickObserver = timer.observeTimerTick().subscribe(this::handleUpdates);
            }
            if (timerStartObserver == null) {
                timerStartObserver = timer.observeTimerStart().subscribe(this::handleUpdates);
            }
            if (timerCompleteObserver == null) {
                timerCompleteObserver = timer.observeTimerComplete().subscribe(this::handleUpdates);
            }
        } else {
            Logger.error(this, "Why is the work session timer null?");
            Logger.debug(this, "Session: %s", workSession.toDebugString());
            Logger.debug(this, "Membership: %s", membership.toDebugString());
            Logger.debug(this, "# of work sessions: %d", workSessionManager.getAllWorkSessions().size());
        }
        update(workSession, membership);
    }

    private void update(final WorkSession workSession, final TwsMembership membership) {
        // Keep the current session and show its tenant
        this.workSession = workSession;
        this.membership = membership;
        tvTenantName.setText(workSession.getTenantName().toUpperCase());

        // Set starting time
        tvTimeStarted.setText(Utilities.getFullFormattedDate(workSession.getStartedAtTime()));

        // Remaining milliseconds are the limit in minutes converted to milliseconds, minus the
        // time elapsed since the start on the manager's clock. For example, wstl 30 gives
        // 1,800,000 ms; after 1,700,000 ms elapsed, 100,000 ms remain. Once elapsed reaches the
        // limit the result is zero or less and the expired text is shown.
        long timeRemaining = TimeUnit.MINUTES.toMillis(workSession.getWstl()) - (workSessionManager.getTime() -
                workSession.getStartedAtTime());
        if (timeRemaining > 0) {
            tvTimeRemaining.setText(getTime(timeRemaining));
            // Copies the start-time color to undo the accent color that an earlier expired render
            // may have left on this view.
            tvTimeRemaining.setTextColor(tvTimeStarted.getCurrentTextColor());
        } else {
            tvTimeRemaining.setText(R.string.work_session_expired_time);
            tvTimeRemaining.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        }

        // Update lock image and text
        Drawable icon;
        if (workSessionManager.areThereOpenLocks(workSession)) {
            icon = activity.getResources().getDrawable(R.drawable.ic_lock_open_v2);
            DrawableCompat.setTint(icon, Color.parseColor("#ed1a39"));
            // Locale.US keeps the count in ASCII digits whatever the device locale is.
            String s = String.format(Locale.US, "%d", workSessionManager.getOpenedLocks(workSession).size());
            tvOpenLockCount.setText(s);
            tvOpenLockCount.setVisibility(View.VISIBLE);
        } else {
            icon = activity.getResources().getDrawable(R.drawable.ic_lock_outline_black);
            tvOpenLockCount.setVisibility(View.INVISIBLE);
        }
        imLockState.setImageDrawable(icon);
        // Every update sets these listeners again; setOnClickListener replaces the previous one,
        // so nothing accumulates.
        imLockState.setOnClickListener(this);

        btStartSession.setOnClickListener(this);
        btEndSession.setOnClickListener(this);
    }

    /**
     * Three cases: not active and stopped shows the inactive layout with a last-session line; not
     * active and not stopped shows the inactive layout without details; active shows the active
     * layout whatever the stopped flag says. The first case reads the workSession field, so update
     * must have run before it.
     */
    public void toggleView(boolean isActiveWorkSession, boolean isWorkSessionStopped) {
        if (!isActiveWorkSession && isWorkSessionStopped) {
            // Setup active view to be disappear, and the inactive one to show
            Logger.debug(this, "Setting view to inactive and showing last session details");
            activeView.setVisibility(View.INVISIBLE);
            inActiveView.setVisibility(View.VISIBLE);
            // Show last session
            inActiveView.findViewById(R.id.tvInactiveSession).setVisibility(View.GONE);
            inActiveView.findViewById(R.id.tvLastActiveSession).setVisibility(View.VISIBLE);
            // Get formatted details
            long duration = workSession.getEndedAtTime() - workSession.getStartedAtTime();
            // The end date is followed by the duration in parentheses. For example, a start at
            // 09:00 and an end at 10:30 give 5,400,000 ms, which is split into units and labelled
            // with the localized hour, minute and second strings.
            String sessionDetail = Utilities.getFormattedTimeMonthDayYear(workSession.getEndedAtTime()).concat(
                    " (" + Utilities.formatHMLazyTime(
                            Utilities.splitTimeIntoUnits(duration),
                            activity.getString(R.string.hours),
                            activity.getString(R.string.minutes),
                            activity.getString(R.string.seconds)) + ")");
            // Display information
            TextView tv = inActiveView.findViewById(R.id.tvLastActiveSessionValue);
            tv.setText(sessionDetail);
            tv.setVisibility(View.VISIBLE);
        } else if (!isActiveWorkSession) {
            // Setup active view to be disappear, and the inactive one to show
            Logger.debug(this, "Setting view to inactive with no last session details");
            activeView.setVisibility(View.INVISIBLE);
            inActiveView.setVisibility(View.VISIBLE);
            // hide last session
            inActiveView.findViewById(R.id.tvInactiveSession).setVisibility(View.VISIBLE);
            inActiveView.findViewById(R.id.tvLastActiveSession).setVisibility(View.GONE);
            inActiveView.findViewById(R.id.tvLastActiveSessionValue).setVisibility(View.GONE);
        } else {
            Logger.debug(this, "Setting view to active work session");
            // Setup inactive view to be hidden, and the active to show
            activeView.setVisibility(View.VISIBLE);
            inActiveView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only three views register this listener, so the final branch is reached by the start
        // button.
        if (view == imLockState) {
            Logger.debug(this, "User clicked image to view open locks");
            showOpenedLocks();
        } else if (view == btEndSession) {
            Logger.debug(this, "User clicked button to end the work session");
            endSession();
        } else {
            Logger.debug(this, "User clicked button to start the work session");
            startSession();
        }
    }

    /**
     * Picks one of three paths in priority order: the open-locks warning first, even when the
     * session has also expired, then the expired warning, then a normal end.
     */
    private void endSession() {
        // How long the worker stayed for
        String tenantName = workSession.getTenantName();
        long awayTime = workSessionManager.getTime() - workSession.getStartedAtTime();
        // Expiry is a strict comparison: with wstl 60, exactly 3,600,000 ms elapsed is not
        // expired, while 3,600,001 ms is.
        boolean sessionExpired = awayTime > TimeUnit.MINUTES.toMillis(workSession.getWstl());
        if (workSessionManager.areThereOpenLocks(workSession)) {
            // A POSITIVE result ends the session with the dialog's data as comments. The card is
            // redrawn whatever the result.
            new WsOpenLocksWarningDialog(workSession, getTime(awayTime), workSessionManager)
                    .show(activity, (TeleporteDialogResult result, String s, Object data) -> {
                        if (result == TeleporteDialogResult.POSITIVE) {
                            handleWorkSessionWithComments(data);
                        }
                        update(workSession, membership);
                    }, null);
        } else if (sessionExpired) {
            new WsExpiredWarningDialog(workSession, getTime(awayTime)).show(activity, (TeleporteDialogResult result, String s, Object data) -> {
                if (result == TeleporteDialogResult.POSITIVE) {
                    handleWorkSessionWithComments(data);
                }


            }, null);
            // This redraw runs as soon as the dialog is shown, not when it closes.
            update(workSession, membership);
        } else { // Everything good, end session...
            String startedAt = Utilities.getFullFormattedDate(workSession.getStartedAtTime());
            // Check if we should prompt the user with an ending prompt
            if (((MainApplication) activity.getApplication()).getTeleporteConfigurations().getshowWorkSessionEndPrompt()) {
                new WsEndDialog(tenantName, startedAt, getTime(awayTime)).show(activity, (TeleporteDialogResult r, String s, Object data) -> {
                    endSessionComponents();
                    activity.finish();
                }, null);
            } else {
                endSessionComponents();
                activity.finish();
            }
        }
    }

    /**
     * A non-null data value is cast to String, so any other type would throw ClassCastException.
     * The method ends the session, switches to the last-session layout and then finishes the
     * activity.
     */
    private void handleWorkSessionWithComments(Object data) {
        String commentsText = null;
        if (data != null) {
            commentsText = (String) data;
        }
        // End session since it went through dialog.
        endWorkSession(workSession, commentsText);
        toggleView(false, true);
        activity.finish();
    }

    /**
     * Returns early if a click arrives before update has stored a session.
     */
    private void startSession() {
        if (workSession == null) {
            Logger.error(this, "Failed to obtain a work session");
            return;
        }

        // Check if we should prompt the user with a starting prompt
        if (((MainApplication) activity.getApplication()).getTeleporteConfigurations().getshowWorkSessionStartPrompt()) {
            String tenantName = workSession.getTenantName();
            long time = TimeUnit.MINUTES.toMillis(workSession.getWstl());
            new WsStartDialog(tenantName, getTime(time)).show(activity, (TeleporteDialogResult r, String s, Object data) -> {
                startSessionComponents();
                activity.finish();
            }, null);
        } else {
            startSessionComponents();
            activity.finish();
        }
    }

    /**
     * Order: the manager starts the session, the timer starts if there is one, the card is
     * redrawn, and the active layout is shown.
     */
    private void startSessionComponents() {
        workSessionManager.startWorkSession(membership);
        if (timer != null) {
            timer.startTimer();
        }
        update(workSession, membership);
        toggleView(true, false);
    }

    /**
     * Ends without comments, redraws the card, then shows the inactive layout with last-session
     * details read from the session's times.
     */
    private void endSessionComponents() {
        endWorkSession(workSession);
        update(workSession, membership);
        toggleView(false, true);
    }

    // Format long to time
    private String getTime(long time) {
        // Splits the millisecond count into units and formats them with the localized hour, minute
        // and second labels. It is used alike for remaining, elapsed and limit durations.
        return Utilities.formatHMSLazyTime(
                Utilities.splitTimeIntoUnits(time),
                activity.getString(R.string.hours),
                activity.getString(R.string.minutes),
                activity.getString(R.string.seconds));
    }

    private void showOpenedLocks() {
        // No dialog when the list is empty; the list is fetched a second time to fill the dialog.
        if (workSessionManager.getOpenedLocks(workSession).isEmpty()) {
            return;
        }
        OpenedLocksDialog dialog = new OpenedLocksDialog(workSessionManager.getOpenedLocks(workSession));
        dialog.show(activity, (TeleporteDialogResult r, String s, Object data) -> {
            // Nothing to do here
        }, null);
    }

    private void endWorkSession(WorkSession workSession) {
        endWorkSession(workSession, null);
    }

    /**
     * A null comment leaves the session's existing comments untouched. Disposing afterwards stops
     * timer events from redrawing this card and lets the next refresh subscribe again.
     */
    private void endWorkSession(WorkSession workSession, String comments) {
        if (comments != null) {
            workSession.setComments(comments);
        }
        workSessionManager.endWorkSession(membership);
        dispose();
    }


    /**
     * Views may only be changed on the UI thread, and the thread that emits is set by the timer,
     * so the update is posted there. It uses the emitted session but the stored membership.
     */
    private void handleUpdates(WorkSession w) {
        activity.runOnUiThread(() -> update(w, membership));
    }

    /**
     * Disposes the subscriptions and clears the fields, which lets the next refresh() subscribe again.
     */
    private void dispose() {
        if (timerTickObserver != null) {
            timerTickObserver.dispose();
        }
        if (timerStartObserver != null) {
            timerStartObserver.dispose();
        }
        if (timerCompleteObserver != null) {
            timerCompleteObserver.dispose();
        }
        timerTickObserver = null;
        timerStartObserver = null;
        timerCompleteObserver = null;
    }
}
