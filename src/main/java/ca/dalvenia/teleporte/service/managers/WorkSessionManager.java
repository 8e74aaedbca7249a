/*
 * Keeps one work session per TWS membership whose tenant has site visit records enabled, holding
 * them in a list that is mirrored to persistence, along with the lock states seen while sessions
 * run. init prunes and reloads stored sessions, opened locks and the unsent queue, creates any
 * missing sessions, starts replaying the queue, and then asks the server for each membership's
 * active sessions, possibly adopting one of them. Start and end calls from the UI stamp time and
 * location, persist the session and send a request; the reply notifies observers, and failures
 * with no status or a 5xx status are queued as clones. Queued sessions are replayed one at a time
 * by processUnsentSessions, each step chained from the previous reply. Lock discovery and status
 * events build LockState records, and these decide whether an ended session is close-confirmed.
 */
package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.LockState;
import ca.dalvenia.teleporte.service.PeriodicReminder;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.WorkSession;
import ca.dalvenia.teleporte.service.WorkSessionResponseParser;
import ca.dalvenia.teleporte.service.interfaces.PeriodicReminderHandler;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.interfaces.WorkSessionEvent;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.requests.WorkSessionRequest;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.timers.WorkSessionTimer;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the handler for a PeriodicReminder, whose onReminder calls start a flush of the unsent
 * queue.
 */
@SuppressWarnings("WeakerAccess")
public class WorkSessionManager implements ResourceManager, PeriodicReminderHandler {
    /**
     * Cached sessions, kept sorted by tenant name after loads and changes; single add, remove and
     * contains calls are synchronized by the wrapper, but iteration needs a synchronized block on
     * the list itself, as several methods below take.
     */
    private final List<WorkSession> workSessions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Source of the TWS account and its memberships for every lookup; set once in the constructor.
     */
    private User user;

    /**
     * Stays null until init stores it, and getTime falls back to the device clock while it is
     * null.
     */
    private RealTimeClockManager rtcManager;
    /**
     * Stays null until init stores it, and getLocation returns null while it is null.
     */
    private LocationManager locationManager;
    private Persistence persistence;
    /*
    Observers of worksession synchronization and lock status updates
     */
    private List<WorkSessionSynchronizationObservers> workSessionObservers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Notified once per lock status change handled by updateTrackedLocks, in the order the
     * observers were attached.
     */
    private List<LockStateObserver> lockStateObservers = Collections.synchronizedList(new ArrayList<>());

    /*
    Dependencies for sending work session requests
     */
    private String locksmithId;
    /**
     * Builds a fresh WorkSessionRequest for each start, end, end-as-create or fetch call, bound to
     * the membership passed in.
     */
    private RequestFactory requestFactory;

    /**
     * Replay queue of cloned sessions whose request failed with no status or a 5xx status; list
     * order is replay order, and an entry leaves on a later success or a non-retryable failure,
     * matched by session id.
     */
    private final List<WorkSession> unSentWorkSessions = Collections.synchronizedList(new ArrayList<>());
    /**
     * LockState records keyed by lock hardware id; an entry whose isLocked is false counts as an
     * open lock for its membership, and entries are dropped once the lock reports locked and
     * latched.
     */
    private final List<LockState> openedLocks = Collections.synchronizedList(new ArrayList<>());
    /**
     * Only one reminder drives this manager at a time; setReminder and destroy unhook the previous
     * one.
     */
    private PeriodicReminder periodicReminder;
    /**
     * Set by flush and cleared when processUnsentSessions runs off the end of the queue, so
     * onReminder does not start a second pass over a pass still in progress.
     */
    private boolean isFlushing;
    /**
     * One status subscription per Lock object, created on the first DISCOVERED or UPDATED event
     * and disposed on LOST or destroy; lookups depend on Lock equality.
     */
    private final Map<Lock, Disposable> serviceStates = Collections.synchronizedMap(
            new HashMap<>());

    /**
     * Only stores the dependencies; nothing is loaded or sent until init is called.
     */
    public WorkSessionManager(User user, Persistence persistence, RequestFactory requestFactory) {
        this.user = user;
        this.persistence = persistence;
        this.requestFactory = requestFactory;
    }

    /**
     * The contains check keeps an observer from being registered twice and then notified twice per
     * event.
     */
    public void attachWorkSessionObserver(WorkSessionSynchronizationObservers observer) {
        if (!workSessionObservers.contains(observer)) {
            workSessionObservers.add(observer);
        }
    }

    /**
     * Removing an observer that was never attached leaves the list unchanged.
     */
    public void detachWorkSessionObserver(WorkSessionSynchronizationObservers observer) {
        workSessionObservers.remove(observer);
    }

    /**
     * Same duplicate guard as for session observers.
     */
    public void attachLockStateObserver(LockStateObserver observer) {
        if (!lockStateObservers.contains(observer)) {
            lockStateObservers.add(observer);
        }
    }

    public void detachLockStateObserver(LockStateObserver observer) {
        lockStateObservers.remove(observer);
    }

    /*
    We only need to interact with the TwsMemberships that are tracks work sessions
     */
    public void init(String locksmithId, RealTimeClockManager rtcManager,
                     LocationManager locationManager) {
        // Without a TWS account the method returns before storing locksmithId and the managers, so
        // getTime keeps using device time, getLocation keeps returning null, and no sessions are
        // loaded.
        TwsAccount account = user.getTwsAccount();

        if (account == null) {
            Logger.error(this, "Cannot init LockNotesManager. Null account");
            return;
        }

        // These are stored before createWorkSessions runs, because new sessions take locksmithId
        // and their timers take getTime.
        this.locksmithId = locksmithId;
        this.rtcManager = rtcManager;
        this.locationManager = locationManager;

        /*
        Remove stale worksessions from old active memberships
         */
        pruneWorkSessions(account);


        /*
        Restore the existing sessions and create new ones for memberships if needed
         */
        loadWorkSessions();
        // Stored sessions must be loaded before createWorkSessions, which reuses a loaded session
        // for a membership rather than creating a second one; the unsent queue is loaded before
        // replay starts from its head.
        loadOpenedLocks();
        loadUnSentWorkSessions();
        createWorkSessions();


        /*
        Start flushing unsent work sessions to the server
         */
        processUnsentSessions(unSentWorkSessions.isEmpty() ? null : unSentWorkSessions.get(0));

        /*
        Send synchronization requests to the server for the active work sessions
         */
        synchronizeWorkSessions();
    }

    /**
     * Clearing first keeps a repeated init from doubling the queue; if persistence throws, the
     * queue is left empty.
     */
    private void loadUnSentWorkSessions() {
        try {
            unSentWorkSessions.clear();
            unSentWorkSessions.addAll(persistence.getAllUnsentWorkSessions());
            Logger.debug(this, "Restored %d unsent work sessions from persistence",unSentWorkSessions.size());
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to load all unsent work sessions from persistence");
        }
    }

    /**
     * Sends one fetch of active sessions per cached session whose membership has work session
     * parameters and site visits enabled; each reply arrives asynchronously in handleWorkSession.
     */
    private void synchronizeWorkSessions() {


        for (WorkSession workSession : this.workSessions) {
            // A session without a matching membership is skipped, since the request is built from
            // the membership.
            TwsMembership membership = getMembership(workSession);

            if (membership == null) {
                Logger.error(this, "No membership for this work session - should not occur after a prune");
                Logger.debug(this, "%s", workSession.toDebugString());
                continue;
            }


            // Same gate that createWorkSessions uses, so a fetch is only sent for memberships that
            // could have sessions created for them.
            if (membership.getWorkSessionParameters() != null && membership.getTenantFeatures().siteVisitRecordsEnabled()) {
                sendGetAllSessions(membership);
            } else {
                Logger.verbose(this, "Work sessions are not enabled for this membership, not requesting active sessions");
                Logger.verbose(this, "%s", membership.toDebugString());
            }
        }
    }


    /*
    There is a possibility that the user is logged into the same account as another device.
    This may occur in a scenario where the user installed the app on a new device without logging out of it.
     */
    private void handleWorkSession(TwsMembership membership, JSONObject response) {

        // Collects parsed server sessions; a missing data key or an empty array leaves it empty,
        // and any exception stops parsing while keeping the sessions added so far.
        final ArrayList<WorkSession> serverSessions = new ArrayList<>();
        if (response.has("data")) {
            try {
                JSONArray data = response.getJSONArray("data");

                // Zero sessions falls through to the else branch below, which keeps the sessions
                // already on the device.
                if (data.length() == 0) {
                   Logger.debug(this, "No active work sessions on the server for %s", membership.toDebugString());
                } else {
                    if (data.length() > 1) {
                        Logger.warn(this, "User %s on %s has %d active work session on the server.",
                                membership.getId(),
                                membership.getTenantName(),
                                data.length());
                    }

                    // Every entry is parsed, even when the warning above reports more than one
                    // active session.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonSession = data.getJSONObject(i);


                        // The parser returns null for an entry it cannot read, and that entry is
                        // skipped rather than ending the loop.
                        WorkSession workSession = WorkSessionResponseParser.parse(jsonSession);

                        if (workSession == null) {
                            Logger.error(this, "Failed to parse work session from server response.");
                            Logger.debug(this, "Server response: %s", response.toString());
                            continue;
                        }

                        serverSessions.add(workSession);
                    }
                }
            } catch (JSONException e) {
                Logger.error(this, "Failed to parse json during work session synchronization");
            } catch (JsonSyntaxException e) {
                Logger.error(this, "Error in the gson syntax: %s", e.getMessage());
            } catch (Exception e) {
                Logger.error(this, "Caught exception handling work session synchronization: %s", e.getMessage());
            }
        }

        // Reconciliation runs only when at least one server session was parsed.
        if (!serverSessions.isEmpty()) {

            /*
            First sort sessions by date
             */
            Collections.sort(serverSessions, new SortByDate());

            /*
            Figure out whether the session from the server matches one present on the mobile
             */
            Logger.debug(this, "Received %d sessions from the server for membership %s", serverSessions.size(), membership.toDebugString());

            // Becomes true if any server session id equals, ignoring case, the id of any cached
            // session, whatever its membership.
            boolean gotMatch = false;
            // Becomes true if any server session id matches a queued unsent session, for example a
            // start that failed and is waiting for replay.
            boolean gotMatchOnUnsent = false;

            // The break only leaves the inner loop, so every server session is compared against
            // the cache.
            for (WorkSession session : serverSessions) {

                synchronized (workSessions) {
                    for (WorkSession mobileSession : this.workSessions) {
                        if (session.getSessionId().equalsIgnoreCase(mobileSession.getSessionId())) {
                            Logger.debug(this, "Found a matching session present on the mobile to that of the servers");
                            Logger.debug(this, "Server session: %s", session.toDebugString());
                            Logger.debug(this, "Mobile session: %s", mobileSession.toDebugString());
                            gotMatch = true;
                            break;
                        }
                    }
                }
            }


            // A match in either list means the device already knows this session, and nothing is
            // replaced.
            for (WorkSession session : serverSessions) {
                /*
                Also ensure that the session doesn't exist on unsent work sessions
                 */
                synchronized (unSentWorkSessions) {
                    for (WorkSession mobileSession : unSentWorkSessions) {
                        if (session.getSessionId().equalsIgnoreCase(mobileSession.getSessionId())) {
                            Logger.debug(this, "Found a matching unsent session present on the mobile to that of the servers");
                            Logger.debug(this, "Server session: %s", session.toDebugString());
                            Logger.debug(this, "Mobile session: %s", mobileSession.toDebugString());
                            gotMatchOnUnsent = true;
                            break;
                        }
                    }
                }
            }


            /*
            Unable to find a matching work session on the mobile >> meaning that the session on the server is different.
            This is most likely caused by the user having the same account open on another device.
             */
            if (!gotMatch && !gotMatchOnUnsent) {
                Logger.warn(this, "Unable to match a work session on the mobile with that of the servers");
                Logger.warn(this, "Indicator of shared account or app re-install");


                // The list was sorted ascending by startedAtTime, so index 0 is the earliest
                // start; with starts at 1000 and 5000, the session started at 1000 is adopted.
                WorkSession serverSession = serverSessions.get(0);
                // The cached session for this membership is the one to be replaced.
                WorkSession mobileSession = getWorkSession(membership);


                Logger.debug(this, "Inheriting first work session returned from the server: %s", serverSession.toDebugString());


                // Removes the cached session and its stored copy, then stores the server session
                // in its place with the mobile tenant name and an active flag.
                replaceCurrentSession(mobileSession, serverSession);

                // Looked up again because the server session object is now the cached one for this
                // membership.
                mobileSession = getWorkSession(membership);
                // The adopted session gets a new timer built from the current time, which is then
                // started.
                mobileSession.setTimer(new WorkSessionTimer(mobileSession, getTime()));
                mobileSession.getTimer().startTimer();

                Logger.debug(this, "New session stored on mobile: %s", mobileSession.toDebugString());
            }
        } else {
            Logger.debug(this, "No work sessions were sent from the server, continuing with sessions established on mobile");
        }
        /*
        Sort the sessions alphabetically for UI purposes
         */
        Collections.sort(this.workSessions, new SortAlphabetically());
    }

    /**
     * Runs under the workSessions lock so that the remove and add steps are not interleaved with
     * other cache changes; the nested synchronized calls take the same reentrant lock.
     */
    private void replaceCurrentSession(WorkSession currentMobileSession, WorkSession serverSession) {

        /*
        Remove the current work session on the mobile from the cache
         */
        synchronized (workSessions) {
            // Removes the first cached session whose tenant name matches, ignoring case, the
            // current mobile session.
            removeWorkSessionFromCache(currentMobileSession);

        /*
        Also need to remove the work session from the peristence layer
         */
            removeWorkSessionFromPersistence(currentMobileSession);

        /*
        Transfer the server session values to the mobile.
        Leave immutable attributes in place.
         */
            serverSession.setTenantName(currentMobileSession.getTenantName());
            // The list came from getActiveWorkSessions, so the adopted session is marked active.
            serverSession.setIsActive(true);


                    /*
        Save the new work session in the cache and persistence layer
         */
            saveWorkSession(serverSession);
        }
    }

    /**
     * Returns null when the user, the account or a matching membership id is missing;
     * synchronizeWorkSessions skips such sessions and processUnsentSessions moves on to the next
     * queued one.
     */
    private TwsMembership getMembership(WorkSession workSession) {
        if (user == null) {
            Logger.error(this, "Failed to obtain a reference to a user");
            return null;
        }

        TwsAccount account = user.getTwsAccount();

        if (account == null) {
            Logger.error(this, "User has no tws account");
            return null;
        }

        // Linear scan that compares membership ids ignoring case and returns the first match.
        for (TwsMembership membership : account.getTwsMemberships()) {
            if (membership.getId().equalsIgnoreCase(workSession.getMembershipId())) {
                return membership;
            }
        }
        return null;
    }


    /*
    Removes the work sessions of memberships that are no longer active for the user
     */
    private void pruneWorkSessions(TwsAccount account) {
        // Only persistence is pruned here, using the ids of active memberships; the cache is
        // refilled from persistence right afterwards by loadWorkSessions.
        try {
            persistence.pruneWorkSessions(account.getActiveMembershipIds());
            Logger.debug(this, "Pruned work sessions");
        } catch (PersistenceException e) {
           Logger.error(this, "Failed to prune work sessions from persistence");
        }
    }

    private void loadWorkSessions() {
        try {
            // init runs again on every session extension: reload rather than append duplicates.
            workSessions.clear();
            // If persistence throws, the cache stays empty and createWorkSessions then makes fresh
            // sessions for every enabled membership.
            workSessions.addAll(persistence.getAllWorkSessions());
            Logger.info(this, "Loaded %d work sessions from persistence", workSessions.size());

            for (WorkSession session : workSessions) {
                Logger.debug(this, "Restored: %s", session.toDebugString());
            }
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to load all work sessions from persistence : %s", e.getMessage());
        }
    }

    /**
     * Stops the reminder first so a flush cannot begin during teardown, disposes every lock
     * subscription, then wipes lock states and work sessions from persistence and cache; the
     * unsent queue is not touched here.
     */
    public void destroy() {
        if (periodicReminder != null) {
            periodicReminder.stop();
            periodicReminder.setHandler(null);
        }

        // Iterating the values view of a synchronized map needs the map's own lock.
        synchronized (serviceStates) {
            for (Disposable disposable : serviceStates.values()) {
                if (disposable != null) {
                    disposable.dispose();
                }
            }
            serviceStates.clear();
        }

        destroyOpenedLocks();
        destroyWorkSessions();
    }

    /**
     * The cache is cleared even when the persistence delete fails.
     */
    private void destroyOpenedLocks() {
        try {
            persistence.removeAllLockStates();
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to destroy all opened locks");
        }

        this.openedLocks.clear();
    }

    /**
     * As with lock states, the cache is cleared whether or not persistence succeeded.
     */
    private void destroyWorkSessions() {
        try {
            persistence.deleteAllWorkSessions();
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to destroy all work sessions");
        }

        this.workSessions.clear();
    }

    /**
     * Works in two passes: the first restarts timers on sessions already tracked and collects
     * enabled memberships that have none, and the second creates and saves sessions for those
     * memberships.
     */
    private void createWorkSessions() {

        if (user == null) {
            Logger.error(this, "Cannot create work sessions with a null user");
            return;
        }

        if (user.getTwsAccount() == null) {
            Logger.error(this, "Cannot create work sessions with a null TWS account");
            return;
        }

        final ArrayList<TwsMembership> memberships = user.getTwsAccount().getTwsMemberships();

        /*
        Don't ever mutate the work session list while in the loop as this will cause issues
         */
        ArrayList<TwsMembership> membershipsWithoutSession = new ArrayList<>();

        for (TwsMembership membership : memberships) {

            /*
            Does the membership have site visits configured at all? Is this functionality enabled for this tenant?
            Should we even bother creating a work session if its not used?
             */
            if (membership.getWorkSessionParameters() != null && membership.getTenantFeatures().siteVisitRecordsEnabled()) {

                /*
                Are we already tracking a work session for this membership
                 */
                boolean needsWorkSession = true;
                // The first cached session with a matching membership id, ignoring case, counts as
                // the tracked one.
                for (WorkSession workSession : workSessions) {
                    if (workSession.getMembershipId().equalsIgnoreCase(membership.getId())) {
                        needsWorkSession = false;
                        Logger.debug(this, "Already tracking a work session for membership %s", membership.toDebugString());
                        // The tenant name is refreshed from the membership because it drives the
                        // alphabetical sort and removeWorkSessionFromCache's matching.
                        workSession.setTenantName(membership.getTenantName());
                        // Each init gives a tracked session a new timer built from the current
                        // time and starts it.
                        workSession.setTimer(new WorkSessionTimer(workSession, getTime()));
                        workSession.getTimer().startTimer();
                        Logger.debug(this, "Work session: %s", workSession.toDebugString());
                        break;
                    }
                }

                if (needsWorkSession) {
                    /*
                    Add any membership that does not have a work session yet to a new list
                     */
                    Logger.debug(this, "Adding membership [%s] to list to create a work session", membership.toDebugString());
                    membershipsWithoutSession.add(membership);
                }
            } else {
                Logger.debug(this, "Membership does not have site visits enabled: %s", membership.toDebugString());
            }
        }


        /*
        create the new work sessions that were missing from the previous step
         */
        for (TwsMembership membership : membershipsWithoutSession) {
            // A new session is saved to persistence first and joins the cache only if that
            // succeeds.
            WorkSession session = createWorkSession(membership);

            if (session != null) {
                saveWorkSession(session);
            }
        }

        /*
        Sort the sessions alphabetically for UI purposes
         */
        Collections.sort(this.workSessions, new SortAlphabetically());
    }

    /**
     * The reminder must not be null; the previous reminder is stopped and unhooked so only the new
     * one calls onReminder.
     */
    public void setReminder(PeriodicReminder reminder) {
        if (this.periodicReminder != null) {
            this.periodicReminder.stop();
            this.periodicReminder.setHandler(null);
        }

        this.periodicReminder = reminder;
        this.periodicReminder.setHandler(this);
        this.periodicReminder.start();
    }

    @Override
    public void onReminder() {
        // A reminder that fires while a replay pass is running is ignored.
        if (!isFlushing) {
            flush();
        }
    }

    /**
     * An empty queue leaves isFlushing unchanged; otherwise replay starts at the head and
     * isFlushing stays set until the chain reaches the end.
     */
    public void flush() {
        if (!unSentWorkSessions.isEmpty()) {
            isFlushing = true;
            Logger.debug(this, "There are %d unsent work sessions on the users, device. Uploading now", unSentWorkSessions.size());
            processUnsentSessions(unSentWorkSessions.get(0));
        }
    }

    /**
     * A new session gets a random UUID, is inactive and close-confirmed, and takes auto-suspend
     * and wstl from the membership's work session parameters, which must not be null; its timer is
     * created but not started.
     */
    private WorkSession createWorkSession(TwsMembership membership) {

        WorkSession.Builder builder = new WorkSession.Builder();
        builder.setSessionId(UUID.randomUUID().toString());
        builder.setMembershipId(membership.getId());
        builder.setTenantName(membership.getTenantName());
        builder.setLocksmithId(locksmithId);
        builder.setIsActive(false);
        builder.setCloseConfirmed(true);
        builder.setAutoSuspend(membership.getWorkSessionParameters().isAutoSuspendOn());
        builder.setWstl(membership.getWorkSessionParameters().getWstl());

        // The builder's result is checked for null below, and a null result is returned to the
        // caller, which then saves nothing.
        WorkSession session = builder.build();

        if (session != null) {
            session.setTimer(new WorkSessionTimer(session, getTime()));
            Logger.debug(this, "Created work session: %s", session.toDebugString());
        } else  {
            Logger.error(this, "Failed to create a work session, work session was null");
        }


        return session;
    }


    /**
     * Activates the cached session for the membership: it stamps start location and time, clears
     * the end time and comments, persists the session, starts the timer and sends a start request
     * whose reply goes to observers.
     */
    public void startWorkSession(TwsMembership membership) {
        Logger.debug(this, "User is calling startWorkSession() from the UI");



        WorkSession session = getWorkSession(membership);

        if (session != null) {

            Logger.debug(this, "Starting work session for: %s", membership.toDebugString());

            /*
            Store the location and time on the work session.
            Activate it
             */
            session.setStartedAtLocation(getLocation());
            // Start time comes from getTime, which is the trusted real-time clock when one is
            // available; workSessionIsExpired later measures elapsed time from this value.
            session.setStartedAtTime(getTime());
            session.setIsActive(true);

            /*
            The work session may be reused, so make sure the end time is reset
             */
            session.setEndedAtTime(0L);

            // With endedAtTime reset to 0, a queued copy of this session is replayed as a start
            // rather than an end-as-create.
            session.setComments("");

            // The stored record is rewritten so an app restart restores the session as active.
            updateWorkSession(session);

             /*
            Start the work session timer
             */
            session.getTimer().startTimer();
            // Passing false makes the reply notify observers instead of advancing the replay
            // chain.
            sendStartSessionRequest(session, membership, false);

        } else {
            Logger.error(this, "Failed to find a work session in the list when user attempted to start a session");
            Logger.debug(this, "Membership: %s", membership.toDebugString());
            Logger.debug(this, "Work sessions in list: %d", workSessions.size());

            // When no session exists, every cached session is logged with a 1-based index to help
            // diagnose the lookup.
            int count = 1;
            for (WorkSession work : workSessions) {
                Logger.debug(this, "%d: %s", count, work.toDebugString());
                count++;
            }
        }


    }

    public void endWorkSession(TwsMembership membership) {
        if (membership == null) {
            Logger.error(this, "Cannot end a work session for a null membership");
            return;
        }

        /*
        Look for the active work session for this membership and end it
         */
        final WorkSession session = getWorkSession(membership);

        if (session == null) {
            Logger.error(this, "This is a bug, should not be able to end a work session without having started one");
            Logger.debug(this, "Membership info: %s", membership.toDebugString());
            return;
        }


        /*
        When ending a work session on the mobile device, we should record the location and time
         */
        session.setEndedAtLocation(getLocation());
        // The end time is recorded before the timer stops and the session turns inactive.
        session.setEndedAtTime(getTime());
        session.getTimer().stopTimer();
        session.setIsActive(false);
        // Must be computed before the tracked locks are cleared below; a single unlocked LockState
        // for this membership makes closeConfirmed false.
        session.setCloseConfirmed(!areThereOpenLocks(session));


        // Persists the ended state before any request is sent, so the end survives a restart even
        // if the reply never arrives.
        updateWorkSession(session);



        /*
        All locks that were associated with this membership should now be cleared
         */
        clearTrackedLocks(session);


        /*
		Determine whether this is an END or an END AS CREATE
	 */

        boolean exists = false;

        /*
        Does this session already exist in the unsent work session list
         */

        synchronized (unSentWorkSessions) {
            // A queued entry with the same id means the start never reached the server, so the end
            // is sent as a create instead of a plain end.
            for (WorkSession queued : unSentWorkSessions) {
                if (queued.getSessionId().equalsIgnoreCase(session.getSessionId())) {
                    exists = true;
                    break;
                }
            }
        }


        // Logs which branch is taken: true sends end-as-create, false sends a plain end.
        Logger.debug(this, "Ending session as a create because session already exists? %s", exists);


        // Both branches later call resetWorkSession, which gives the cached session a new id for
        // its next use.
        if (exists) {
            sendEndSessionAsCreate(session, membership);
        } else {
            sendEndSessionRequest(session, membership);
        }
    }



    /**
     * The isFlushing parameter shadows the field: true means the call is a replay step and the
     * reply continues the chain, while false means a UI start whose reply notifies observers.
     */
    private void sendStartSessionRequest(final WorkSession workSession, final TwsMembership membership, final boolean isFlushing) {
        Logger.debug(this, "Sending start request for: %s", workSession.toDebugString());

        // The factory result is cast to WorkSessionRequest for every request type used here.
        final WorkSessionRequest request = (WorkSessionRequest) requestFactory.create(
                RequestFactory.Type.WORK_SESSION,
                membership
        );

        request.startWorkSessionRequest(workSession, new WorkSessionRequest.ReplyHandler() {
            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                Logger.debug(this, "Successfully started a work session");
                Logger.debug(this, "Server responded with: %s", response == null ? "null" : response.toString());

                // Replay replies never reach observers, so a start from the queue is not reported
                // to the UI.
                if (!isFlushing) {
                    notifyWorkSessionStarted(workSession, statusCode);
                } else {
                    // The next entry is computed before the delete below, while the current entry
                    // is still in the queue for indexOf to find.
                    processUnsentSessions(getNextUnsentWorkSession(workSession));
                }

                // Removes the queued entry with this session id if there is one; after a UI start
                // there is usually none.
                deleteUnsentWorkSession(workSession);
            }

            @Override
            public void onFailure(VolleyError error) {
                Logger.error(this, "Failed to start a work session");

                // -1 stands for a failure that carried no HTTP response, such as a timeout or no
                // connectivity.
                int statusCode = -1;

                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }

                Logger.error(this, "Response code = %d", statusCode);


                // A missing response is treated as an empty body, so nothing further is logged for
                // it.
                byte[] eBytes = error.networkResponse == null ? new byte[0] : error.networkResponse.data;

                if (eBytes.length > 0) {
                    Logger.error(this, Utilities.byteArrayToReadableString(eBytes));
                }


                // Observers get the failure status, for example 503 or -1, through the same
                // callback used for success.
                if (!isFlushing) {
                    notifyWorkSessionStarted(workSession, statusCode);
                } else {
                    processUnsentSessions(getNextUnsentWorkSession(workSession));
                }

                // Retry rule: -1 or 500 and above queues a clone for replay, while any other
                // status such as 400 or 404 drops the queued entry; for example, a 503 is queued
                // and a 400 is dropped.
                if (statusCode == -1 || statusCode >= 500) {
                   saveUnsentWorkSession(workSession);
                } else {
                    deleteUnsentWorkSession(workSession);
                }
            }
        });
    }

    /**
     * Sends a plain end for a session the server already knows; both outcomes notify observers,
     * advance the queue and give the cached session a new id.
     */
    private void sendEndSessionRequest(final WorkSession workSession, final TwsMembership membership) {
        Logger.debug(this, "Sending end request for: %s", workSession.toDebugString());

        final WorkSessionRequest request = (WorkSessionRequest) requestFactory.create(
                RequestFactory.Type.WORK_SESSION,
                membership
        );

        request.endWorkSessionRequest(workSession, new WorkSessionRequest.ReplyHandler() {
            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                Logger.debug(this, "Successfully ended a work session");
                Logger.debug(this, "Server responded with: %s", response == null ? "null" : response.toString());
                notifyWorkSessionEnded(workSession, statusCode);
                // When the ended session is not in the queue, indexOf gives -1 and the next index
                // is 0, so this reply starts replaying the queue from its head.
                processUnsentSessions(getNextUnsentWorkSession(workSession));
                deleteUnsentWorkSession(workSession);
                // The reset must come after the delete, because it changes the session id that the
                // delete matches on.
                resetWorkSession(workSession);
            }

            @Override
            public void onFailure(VolleyError error) {
                Logger.error(this, "Failed to end a work session %s", workSession.toDebugString());

                int statusCode = -1;

                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }

                Logger.error(this, "Response code = %d", statusCode);

                byte[] eBytes = error.networkResponse == null ? new byte[0] : error.networkResponse.data;

                if (eBytes.length > 0) {
                    Logger.error(this, Utilities.byteArrayToReadableString(eBytes));
                }

                // On failure the next queued entry is computed before this session might be added
                // to the end of the queue.
                processUnsentSessions(getNextUnsentWorkSession(workSession));

                if (statusCode == -1 || statusCode >= 500) {
                    // The queued copy is a clone taken before resetWorkSession changes the id, so
                    // it keeps the ended session's id and end time and is later replayed as an
                    // end-as-create.
                    saveUnsentWorkSession(workSession);
                } else {
                    deleteUnsentWorkSession(workSession);
                }

                // Observers are notified before the reset, so they still see the ended session's
                // id.
                notifyWorkSessionEnded(workSession, statusCode);
                resetWorkSession(workSession);



            }
        });
    }

    /*
    Called when the work session is ended without having done a 'start'
     */
    private void sendEndSessionAsCreate(final WorkSession workSession, final TwsMembership membership) {
        // Sends an end that also creates the session on the server; unlike the other requests,
        // neither outcome notifies observers, and both advance the queue and reset the cached
        // session.
        Logger.debug(this, "Sending endAsCreate request for: %s", workSession.toDebugString());

        final WorkSessionRequest request = (WorkSessionRequest) requestFactory.create(
                RequestFactory.Type.WORK_SESSION,
                membership
        );


        request.endWorkSessionAsCreate(workSession, new WorkSessionRequest.ReplyHandler() {
            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                Logger.debug(this, "Successfully ended a work session");
                Logger.debug(this, "Server responded with: %s", response == null ? "null" : response.toString());
                // The replay chain advances before the queued entry is deleted, so the index
                // lookup still finds it.
                processUnsentSessions(getNextUnsentWorkSession(workSession));
                deleteUnsentWorkSession(workSession);
                resetWorkSession(workSession);
            }

            @Override
            public void onFailure(VolleyError error) {
                Logger.error(this, "Failed to end a work session as create");


                int statusCode = -1;

                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }

                Logger.error(this, "Response code = %d", statusCode);

                byte[] eBytes = error.networkResponse == null ? new byte[0] : error.networkResponse.data;

                if (eBytes.length > 0) {
                    Logger.error(this, Utilities.byteArrayToReadableString(eBytes));
                }



                // Advancing before the retry decision means a failed entry is not replayed again
                // in the same pass.
                processUnsentSessions(getNextUnsentWorkSession(workSession));


                if (statusCode == -1 || statusCode >= 500) {
                    //if its an unknown error or its a >=500 code, we should store the work session and try again later
                    saveUnsentWorkSession(workSession);
                } else {
                    //its likely a 400 code, we should not try again
                    deleteUnsentWorkSession(workSession);
                }

                // The reset is done whatever the outcome; a retried entry lives on only as its
                // queued clone.
                resetWorkSession(workSession);
            }
        });
    }

    /**
     * A failed fetch is only logged; the local sessions stay as they are and no retry is
     * scheduled.
     */
    private void sendGetAllSessions(final TwsMembership membership) {
        final WorkSessionRequest request = (WorkSessionRequest) requestFactory.create(
                RequestFactory.Type.WORK_SESSION,
                membership
        );

        request.getActiveWorkSessions(new WorkSessionRequest.ReplyHandler() {
            @Override
            public void onSuccess(JSONObject response, int statusCode) {
                // All reconciliation with the server's sessions happens in handleWorkSession.
                handleWorkSession(membership, response);
            }

            @Override
            public void onFailure(VolleyError error) {
                Logger.error(this,"Failed to obtain work sessions for membership %s", membership.toDebugString());
                int statusCode = -1;

                if (error.networkResponse != null) {
                    statusCode = error.networkResponse.statusCode;
                }

                Logger.error(this, "Response code = %d", statusCode);

                byte[] eBytes = error.networkResponse == null ? new byte[0] : error.networkResponse.data;

                if (eBytes.length > 0) {
                    Logger.error(this, Utilities.byteArrayToReadableString(eBytes));
                }
            }
        });
    }

    private void resetWorkSession(WorkSession session) {

        // The cached session is found by membership id and session id. The object reset here can
        // be the same instance that was just ended.
        synchronized (workSessions) {
            WorkSession workSession = null;



            for (WorkSession w : workSessions) {
                // Matching on both membership id and session id finds the cached session for
                // exactly this session, not just any session of the membership.
                if (w.getMembershipId().equalsIgnoreCase(session.getMembershipId())
                        && w.getSessionId().equalsIgnoreCase(session.getSessionId())) {
                    workSession = w;
                    break;
                }
            }



            if (workSession != null) {
                /*
                Remove the work session from persistence store as we're going to be resetting the values for this session
                 */
                removeWorkSessionFromPersistence(session);
                // Cache removal matches on tenant name, so it removes the first cached session of
                // the same tenant.
                removeWorkSessionFromCache(session);


        /*
        Generate a new UUID for the work session (we'll be able to differentiate the old sessions from the new sessions this way)
         */
                workSession.setSessionId(UUID.randomUUID().toString());

                /*
                Update relevant work session attributes
                 */
                workSession.setCloseConfirmed(true);
                // Start time, end time and the active flag are not reset here; endWorkSession has
                // already set the session inactive, and startWorkSession overwrites the times on
                // the next start.
                workSession.setComments(null);
                workSession.setStartedAtLocation(null);
                workSession.setEndedAtLocation(null);

                /*
                Store the work session value in the persistence layer
                 */
                saveWorkSession(workSession);
                // saveWorkSession appends to the end of the list, so the list is sorted again to
                // restore the tenant order.
                Collections.sort(workSessions, new SortAlphabetically());
            }
        }
    }

    private WorkSession getNextUnsentWorkSession(WorkSession current) {
        // Returns the entry after current: with queue [A, B], A gives B and B gives null; a
        // session not in the queue gives index -1 + 1 = 0, which is the head.
        int index = unSentWorkSessions.indexOf(current) + 1;
        if (index < unSentWorkSessions.size()) {
            return unSentWorkSessions.get(index);
        }

        return null;
    }

    /**
     * Sends one request for the given queued session and relies on that request's reply to call
     * back here with the next entry; null ends the pass and clears isFlushing.
     */
    private void processUnsentSessions(WorkSession workSession) {

        if (workSession == null) {
            isFlushing = false;
            return;
        }

        final TwsMembership membership = getMembership(workSession);

        if (membership == null) {
            Logger.error(this, "Failed to obtain a membership for work session %s", workSession.toDebugString());
            // A session whose membership is gone is skipped synchronously by recursing straight to
            // the next entry, and it stays in the queue.
            processUnsentSessions(getNextUnsentWorkSession(workSession));
            return;
        }

        // Entries queued after a failed end carry an end time and are replayed as end-as-create;
        // entries with endedAtTime 0 came from a failed start and are replayed as a start.
        if (workSession.getEndedAtTime() > 0) {
            sendEndSessionAsCreate(workSession, membership);
        } else {
            sendStartSessionRequest(workSession, membership, true);
        }
    }

    /**
     * The event is decorated only when a session exists for the event's membership id; otherwise
     * it is left untouched.
     */
    void decorateEvent(WorkSessionEvent event) {
        WorkSession session = getWorkSession(event.getEventMembershipId());

        if (session != null) {
            event.decorate(session);
        }
    }


    /**
     * Scans the whole list with no early exit, so when two sessions share a membership id, the
     * later one in list order is returned.
     */
    public WorkSession getWorkSession(String membershipId) {
        Logger.verbose(this, "Looking for a work session for : %s", membershipId);

        WorkSession sess = null;

        synchronized (workSessions) {
            for (WorkSession session : workSessions) {
                if (session.getMembershipId().equalsIgnoreCase(membershipId)) {
                    sess = session;
                    Logger.verbose(this, "Found an active work session : %s", session.toDebugString());
                }
            }
        }

        if (sess == null) {
            Logger.verbose(this, "Unable to find an active work session for : %s", membershipId);
        }

        return sess;
    }

    /**
     * A null membership yields null rather than a lookup.
     */
    public WorkSession getWorkSession(TwsMembership membership) {
        if (membership == null) {
            return null;
        }

        return getWorkSession(membership.getId());
    }

    /**
     * Returns the live synchronized cache, not a copy; callers see later changes and need to lock
     * on it while iterating.
     */
    public List<WorkSession> getAllWorkSessions() {
        return workSessions;
    }

    /**
     * Gives milliseconds since the epoch from the real-time clock when both the manager and its
     * clock exist, and from the device clock otherwise.
     */
    public long getTime() {
        if (rtcManager == null || rtcManager.getRealTimeClock() == null) {
            Logger.verbose(this,
                    "Unable to provide trusted time for work session as either the rtcManager or rtClock was null");
            Logger.verbose(this, "rtcManager was null? : %s", rtcManager == null);

            if (rtcManager != null) {
                Logger.verbose(this, "rtClock was null? : %s", rtcManager.getRealTimeClock() == null);
            }


            Logger.verbose(this, "Unable to use trusted server time, using mobile time");
            return new Date().getTime();
        }

        return rtcManager.getRealTimeClock().getCurrentTime().getTime();
    }


    /**
     * Returns null when no location is available, and that null is stored as the start or end
     * location.
     */
    private String getLocation() {
        if ((locationManager == null) || (locationManager.getCurrentLocation() == null)) {
            Logger.error(this,
                    "Unable to provide location for work session as either the locationManager or the current location was null");
            Logger.debug(this, "locationManager was null? : %s", locationManager == null);

            if (locationManager != null) {
                Logger.debug(this, "Current location was null? : %s", locationManager.getCurrentLocation() == null);
            }


            return null;
        }
        return Utilities.getLocation(locationManager.getCurrentLocation());
    }


    /**
     * Persists first and adds to the cache only if that succeeds; the returned flag reports cache
     * membership and is not used by the callers here.
     */
    private boolean saveWorkSession(WorkSession workSession) {
        try {
            persistence.saveWorkSession(workSession);
            workSessions.add(workSession);
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to save work session in persistence and cache : %s", workSession.toDebugString());
        }

        return workSessions.contains(workSession);
    }

    /**
     * Rewrites the stored record by delete then save; if the save fails after the delete, the
     * session stays cached but is gone from persistence.
     */
    private void updateWorkSession(WorkSession workSession) {
        try {
            persistence.deleteWorkSession(workSession);
            persistence.saveWorkSession(workSession);
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to update work session in persistence");
        }
    }


    /**
     * Queues a clone so that later changes to the cached session, such as the new id from
     * resetWorkSession, do not change the queued record.
     */
    private void saveUnsentWorkSession(WorkSession workSession) {

        Logger.debug(this, "Saving work session in queue: %s", workSession.toDebugString());

       // The clone is what gets persisted below, in both branches.
       WorkSession session = (WorkSession) workSession.clone();

       boolean exists = false;

       /*
       Does this session already exist in the unsent work session list
        */

       synchronized (unSentWorkSessions) {
           for (WorkSession queued : unSentWorkSessions) {
               if (queued.getSessionId().equalsIgnoreCase(workSession.getSessionId())) {
                   exists = true;
                   break;
               }
           }
       }



       try {

           Logger.debug(this, "Session already exists? %s", exists);

           // An entry already queued keeps its position and has its end fields updated in place,
           // while a new entry goes to the end of the queue.
           if (exists) {
               /*
               Remove the old work session from persistence
                */
               Logger.debug(this, "Deleting session from persistence %s", workSession.toDebugString());

               // The old stored record is deleted before the fresh clone with the same id is
               // saved, so persistence holds a single copy.
               persistence.deleteUnsentWorkSession(workSession);

               /*
               Update the cached session that has been modified
                */
               updateCachedSession(workSession);
           } else {
               Logger.debug(this, "We're not currently tracking this session in the queue, adding it now");
               unSentWorkSessions.add(session);
           }

           Logger.debug(this, "Saving work session in persistence");
           persistence.saveUnsentWorkSession(session);

        } catch (PersistenceException e) {
            Logger.error(this, "Failed to save work session in persistence and cache : %s", workSession.toDebugString());
        }

        Logger.debug(this, "%d unsent sessions now in queue", unSentWorkSessions.size());
    }

    /**
     * Copies only the end time, end location and comments onto the first queued entry with the
     * same id; its start fields are left as they were.
     */
    private void updateCachedSession(WorkSession workSession) {



        Logger.debug(this, "Updating work session in cache with ended information from: %s", workSession.toDebugString());

        synchronized (unSentWorkSessions) {


            for (WorkSession session : unSentWorkSessions) {
                if (session.getSessionId().equalsIgnoreCase(workSession.getSessionId())) {
                    session.setEndedAtTime(workSession.getEndedAtTime());
                    session.setEndedAtLocation(workSession.getEndedAtLocation());
                    session.setComments(workSession.getComments());

                    Logger.debug(this, "Updated to: %s", session.toDebugString());
                    break;
                }
            }
        }
    }

    /**
     * Deletes from persistence first; the queued entry is removed only if that delete did not
     * throw, and only the first entry with the id is removed.
     */
    private void deleteUnsentWorkSession(WorkSession workSession) {
        Logger.debug(this, "Removing unsent work session: %s", workSession.toDebugString());


        try {
            persistence.deleteUnsentWorkSession(workSession);
            Logger.debug(this, "Removed unsent work session from persistence");
            synchronized (unSentWorkSessions) {
                for (Iterator<WorkSession> iterator = unSentWorkSessions.iterator(); iterator.hasNext(); ) {

                    WorkSession session = iterator.next();
                    if (session.getSessionId().equalsIgnoreCase(workSession.getSessionId())) {
                        Logger.debug(this, "Removed unsent work session from cache");
                        iterator.remove();
                        break;
                    }
                }
            }
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to remove an unsent work session from persistence: %s", e.getMessage());
        }

    }

    /**
     * Matches on tenant name ignoring case, not on session id, and removes only the first match.
     */
    private void removeWorkSessionFromCache(WorkSession workSession) {
        synchronized (workSessions) {
            for (Iterator<WorkSession> iterator = workSessions.iterator(); iterator.hasNext(); ) {
                WorkSession session = iterator.next();

                if (workSession.getTenantName().equalsIgnoreCase(session.getTenantName())) {
                /*
                Remove the old work session from the list
                 */
                    Logger.debug(this, "Removed work session from cache : %s", workSession.toDebugString());
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private void loadOpenedLocks() {

        try {
            // Adds the stored lock states to the cache as they were saved.
            openedLocks.addAll(persistence.getAllLockStates());
            Logger.debug(this, "Restored %d opened locks", openedLocks.size());
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to load all lock states from persistence");
        }
    }

    /**
     * Failures are only logged, so the cache and persistence can disagree until the next
     * successful write.
     */
    private void saveLockStateInPersistence(LockState lockState) {
        try {
            persistence.storeLockState(lockState);
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to save lockstate in persistence persistence");
        }
    }

    private void removeLockStateFromPersistence(LockState lockState) {

        try {
            persistence.removeLockState(lockState);
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to remove lockstate from persistence");
        }
    }

    /**
     * The null guard lets callers pass a lookup result that may have found nothing.
     */
    private void removeWorkSessionFromPersistence(WorkSession workSession) {

        if (workSession == null) {
            Logger.warn(this, "Work session was null when trying to remove from persistence");
            return;
        }

        try {
            persistence.deleteWorkSession(workSession);
            Logger.debug(this, "Removed work session from persistence : %s", workSession.toDebugString());
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to delete work session from persistence: %s", e.getMessage());
        }
    }

    /**
     * True when at least one tracked lock for the session's membership has not reported locked and
     * latched.
     */
    public boolean areThereOpenLocks(WorkSession session) {
        return getOpenedLocks(session).size() > 0;
    }

    /**
     * True as soon as any cached session is active and older than its wstl.
     */
    public boolean hasExpiredSessions() {
        for (WorkSession workSession : workSessions) {

            if (workSessionIsExpired(workSession)) {
                return true;
            }
        }

        return false;
    }

    private boolean workSessionIsExpired(WorkSession workSession) {
        if (workSession == null) {
            return false;
        }

        if (!workSession.isActive()) {
            return false;
        }

        // Uses the same clock source as the recorded start time whenever RTC availability has not
        // changed in between.
        long currentTime = getTime();
        long elapsedMillis = currentTime - workSession.getStartedAtTime();
        // wstl is taken as minutes: a wstl of 480 gives 28,800,000 ms, so a session started at t
        // is expired at t + 28,800,001 and not at t + 28,800,000.
        long wstlInMilliseconds = workSession.getWstl() * 60L * 1000L;

        return elapsedMillis > wstlInMilliseconds;
    }

    public boolean workSessionIsExpired(TwsMembership membership) {
        if (membership == null) {
            return false;
        }

        return workSessionIsExpired(getWorkSession(membership));
    }

    /*
    Iterate through the openLocks and return all which have not yet been closed
     */
    public ArrayList<LockState> getOpenedLocks(WorkSession session) {

        // A new list is returned each time, but the LockState objects in it are the cached ones.
        ArrayList<LockState> openLocks = new ArrayList<>();

        synchronized (openedLocks) {
            for (LockState state : openedLocks) {
                // Membership ids are compared ignoring case, and only states not yet marked locked
                // are counted.
                if (state.getMembershipId().equalsIgnoreCase(session.getMembershipId())) {
                    if (!state.isLocked()) {
                        openLocks.add(state);
                    }
                }
            }
        }

        return openLocks;
    }

    /**
     * Matching states are collected first and removed afterwards, because removing from
     * openedLocks while iterating it would throw a ConcurrentModificationException; states for the
     * membership are cleared whether locked or not.
     */
    private void clearTrackedLocks(WorkSession session) {
        ArrayList<LockState> toBeRemoved = new ArrayList<>();
        for (LockState state : openedLocks) {
            if (state.getMembershipId().equalsIgnoreCase(session.getMembershipId())) {
                toBeRemoved.add(state);
            }
        }

        for (LockState state : toBeRemoved) {
            /*
            When work session is ended from the UI, untracked locks should be cleared from application
             */

            removeLockStateFromCache(state);
            removeLockStateFromPersistence(state);
        }
    }

    /**
     * Returns the first tracked state with the lock's hardware id, or null if none exists yet.
     */
    private LockState getLockState(Lock lock) {
        LockState lockState = null;
        synchronized (openedLocks) {
            for (LockState state : openedLocks) {
                if (state.getHardwareId() == lock.getHardwareId()) {
                    lockState = state;
                    break;
                }
            }
        }

        return lockState;
    }

    /**
     * Builds a new list holding the active sessions, in the cache's current order.
     */
    public ArrayList<WorkSession> getAllActiveWorkSessions() {
        ArrayList<WorkSession> actives = new ArrayList<>();

        for (WorkSession workSession : workSessions) {
            if (workSession.isActive()) {
                actives.add(workSession);
            }
        }
        return actives;
    }

    /**
     * The first event for a lock only subscribes to its status stream and returns; the
     * subscription's callback creates the LockState and calls back here, and by then the lock is
     * in serviceStates, so the state gets updated.
     */
    private void updateTrackedLocks(Lock lock) {

        if (lock.getTwsMembership() == null) {
            Logger.debug(this, "Can't update lock tracking for a lock %s without a membership", lock.getName());
            return;
        }

        LockState lockState = getLockState(lock);

        if (!serviceStates.containsKey(lock)) {
            Logger.info(this, "Adding a status observer for lock %d", lock.getHardwareId());
            // Each status emission is handled by onLockStatusUpdated; the emitted value itself is
            // not used, since the lock is read directly.
            Disposable disposable = lock.observeStatus().subscribe(status -> onLockStatusUpdated(lock));
            serviceStates.put(lock, disposable);
            return;
        }

        if (lockState == null) {
            Logger.debug(this, "Failed to obtain a lock state for lock %d", lock.getHardwareId());
            return;
        }

        // A lock counts as locked only when it is both locked and latched; a locked but unlatched
        // lock stays open.
        boolean isLocked = lock.getHardwareConfiguration().isLocked() && lock.getHardwareConfiguration().isLatched();
        lockState.setIsLocked(isLocked);

        // Locked states leave the cache and persistence, so openedLocks holds only locks not yet
        // secured; observers still receive the removed state with isLocked set.
        if (isLocked) {
            Logger.info(this, "Removing lock %d from cache and persistence because its locked", lock.getHardwareId());
            removeLockStateFromCache(lockState);
            removeLockStateFromPersistence(lockState);
        }

        Logger.verbose(this, "Notifying that lock %d has been updated", lock.getHardwareId());

        // The session passed to observers is null when the lock's membership has no cached
        // session.
        notifyLockStateUpdated(lockState, getWorkSession(lock.getTwsMembership()));
    }

    /**
     * Only the subscription is dropped; the lock's LockState stays in openedLocks and keeps
     * counting as open until the session ends.
     */
    private void disposeObserver(Lock lock) {
        Disposable disposable = serviceStates.get(lock);

        if (disposable != null) {
            disposable.dispose();
        }

        serviceStates.remove(lock);
    }

    /**
     * Unlike the other removal loops, this one does not stop at the first match and removes every
     * state with the hardware id.
     */
    private void removeLockStateFromCache(LockState lockState) {
        Logger.debug(this, "Removing lock state %d from cache", lockState.getHardwareId());
        synchronized (openedLocks) {
            for (Iterator<LockState> iterator = openedLocks.iterator(); iterator.hasNext();) {
                LockState state = iterator.next();
                if (state.getHardwareId() == lockState.getHardwareId()) {
                    iterator.remove();
                    Logger.debug(this, "Successfully removed lock state %d from cache", lockState.getHardwareId());
                }
            }
        }
   }






    public void handleLockUpdates(LockManager.LockUpdate update) {


        // DISCOVERED and UPDATED go through the same tracking path, LOST only ends the
        // subscription, and any other type is ignored.
        switch (update.getType()) {
            case DISCOVERED:
            case UPDATED:
                updateTrackedLocks(update.getLock());
                break;
            case LOST:
                disposeObserver(update.getLock());
                break;
        }
    }

    /**
     * Subscription callback: a lock without a membership is ignored; otherwise a LockState is
     * created on its first status and then updated.
     */
    private void onLockStatusUpdated(Lock lock) {
        Logger.verbose(this, "Lock %d status was updated", lock.getHardwareId());

        if (lock.getTwsMembership() == null) {
            return;
        }

        /*
        Has the lock state been stored within persistence for this lock yet?
         */

        if (getLockState(lock) == null) {
            Logger.verbose(this, "Lock %d status was updated for the first time", lock.getHardwareId());
            // The new state records the membership, hardware id and lock name, which are used for
            // membership matching, hardware lookup and display.
            LockState state = new LockState();
            state.setMembershipId(lock.getTwsMembership().getId());
            state.setHardwareId(lock.getHardwareId());
            state.setLockName(lock.getName());


                    /*
        Saving the lock state in persistence is crucial as we'll need need to restore locks on boot of a device / app
         */
            saveLockStateInPersistence(state);

                    /*
        Add the lock state to the cache
         */
            openedLocks.add(state);


        }


        /*
        Update our cache and persistence layer with status
         */
        updateTrackedLocks(lock);

    }

    /**
     * Called from request replies with the HTTP status, or -1 when there was no response.
     */
    private void notifyWorkSessionStarted(WorkSession session, int responseCode) {


        for (WorkSessionSynchronizationObservers observers : workSessionObservers) {
            observers.onWorkSessionStarted(session, responseCode);
        }
    }

    /**
     * Called for both successful and failed plain ends, before the session id is reset.
     */
    private void notifyWorkSessionEnded(WorkSession session, int responseCode) {
        for (WorkSessionSynchronizationObservers observers : workSessionObservers) {
            observers.onWorkSessionEnded(session, responseCode);
        }
    }

    /**
     * Observers are called in the order they were attached.
     */
    private void notifyLockStateUpdated(LockState lockState, WorkSession workSession) {

        for (LockStateObserver observer : lockStateObservers) {
            observer.lockStateUpdated(lockState, workSession);
        }
    }

    /**
     * responseCode is the HTTP status of the reply, or -1 when the request failed without a
     * response.
     */
    public interface WorkSessionSynchronizationObservers {
        void onWorkSessionStarted(WorkSession session, int responseCode);
        void onWorkSessionEnded(WorkSession session, int responseCode);
    }

    /**
     * lockState can be one that was just removed because it locked, and session can be null.
     */
    public interface LockStateObserver {
        void lockStateUpdated(LockState lockState, WorkSession session);
    }


    //where oldest are first in the list
    private static class SortByDate implements Comparator<WorkSession> {
        /**
         * Sorts ascending by start time so the oldest session comes first; Long.compare avoids the
         * overflow that subtracting two longs could cause.
         */
        @Override
        public int compare(WorkSession session1, WorkSession session2) {
            return Long.compare(session1.getStartedAtTime(), session2.getStartedAtTime());
        }
    }


    /**
     * Case-insensitive order by tenant name; Collections.sort is stable, so sessions with equal
     * names keep their relative order.
     */
    private static class SortAlphabetically implements Comparator<WorkSession> {
        @Override
        public int compare(WorkSession session1, WorkSession session2) {
            return session1.getTenantName().compareToIgnoreCase(session2.getTenantName());
        }
    }

}
