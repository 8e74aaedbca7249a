package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.RealTimeStatus;
import ca.dalvenia.teleporte.service.RtsTracker;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.TwsMembership;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.RealTimeStatusRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Tracks real time status per lock, caches it in memory and persistence, and throttles uploads to
 * the tenant server.
 */
public class RealTimeStatusManager implements ResourceManager {
    private final List<RtsTracker> trackedRts = Collections.synchronizedList(new ArrayList<>());

    private RequestFactory requestFactory;
    private Persistence persistence;
    private RealTimeClockManager realTimeClockManager;
    private WorkSessionManager workSessionManager;

    private boolean initialized = false;
    /**
     * Keyed by the Lock object itself, so forget must receive an equal Lock to dispose its
     * subscription.
     */
    private final HashMap<Lock, Disposable> disposables = new HashMap<>();
    private User user;

    RealTimeStatusManager(Persistence persistence, RequestFactory requestFactory, User user) {
        this.requestFactory = requestFactory;
        this.persistence = persistence;
        this.user = user;
    }

    /**
     * Receives orders to start and initialize this real time status manager.
     * This step is required. Before the real time status manager contains a properly
     * initialized real time clock instance.
     * @param clockManager the real time clock manager with the properly initialized RTC
     * @param workSessionManager Needed to decorate the event with its associated workSessionId
     */
    public void init(RealTimeClockManager clockManager, WorkSessionManager workSessionManager) {
        TwsAccount account = user.getTwsAccount();
        // Returning here leaves initialized false, so every later track call is ignored.
        if (account == null || account.isDisabled()) {
            Logger.info(this, "Cannot initialize RealTimeStatus manager with a null TwsAccount");
            return;
        }

        this.realTimeClockManager = clockManager;
        this.workSessionManager = workSessionManager;

        // Prune RTS to ensure we only have data for available tenants
        try {
            // Pruning runs before loading, so statuses of memberships the account no longer has
            // are not re-pushed.
            persistence.pruneRealTimeStatuses(account.getTwsMembershipIds());
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to prune real time statuses");
        }

        // Statuses left in persistence are re-sent. Each is deleted only when its upload succeeds.
        ArrayList<RealTimeStatus> realTimeStatuses = loadStatusesFromDatabase();
        for (RealTimeStatus status : realTimeStatuses) {
            push(status);
        }

        // Set last, so track stays a no-op until the clock and work session managers are stored.
        initialized = true;
    }

    /**
     * Forget the tracked real time status associated to this lock. Generally
     * should be called once the lock is lost.
     * @param lock The lock that was lost
     */
    private void forget(Lock lock) {
        RtsTracker tracker = getTrackedRts(lock.getHardwareId());

        if (tracker != null) {
            Logger.verbose(this, "Lock was lost, sending final RTS packet", lock.getLoggingIdentifier());
            // A dirty tracker gets one final push before it is dropped. A clean one is dropped
            // silently.
            if (tracker.isDirty()) {
                push(tracker.toRts());
            }
            trackedRts.remove(tracker);
        }

        // Dispose any pending disposables
        Disposable value = disposables.get(lock);
        if (value != null) {
            value.dispose();
        }
        disposables.remove(lock);
    }

    /**
     * When the service is first initialized, after the user logs in, locks may be discovered
     * if the service is already active. At this point it is possible we need to start tracking
     * all real time status objects for tenant locks.
     */
    public void track(Lock lock) {
        // Both DISCOVERED and UPDATED reach here. Once a tracker exists for the hardware id,
        // nothing further happens, and later changes arrive through the subscription.
        if (!initialized) {
            Logger.debug(this, lock.getHardwareId(), "RTS manager has not been initialized yet, cannot process RTS for lock");
            return;
        }

        if (!isRtsEnabled(lock)) {
            // Lock does not have RTS enabled
            Logger.debug(this, lock.getHardwareId(), "Lock does not have RTS enabled");
            return;
        }

        RtsTracker tracker = getTrackedRts(lock.getHardwareId());
        if (tracker == null) {
            TwsMembership membership = lock.getTwsMembership();
            Logger.debug(this, "Creating RTS tracker for discovered lock %s %s on tenant %s",
                    lock.getLoggingIdentifier(), lock, membership != null ? membership.getTenantName() : "null");

            tracker = new RtsTracker(lock, realTimeClockManager);

            // Track the initial discovery event for this lock on the cache
            // Event type 1 marks discovery. handleLockUpdates later uses 3 or 2.
            tracker.update(lock, 1);
            saveRtsInCache(tracker);
            RealTimeStatus status = tracker.toRts();
            workSessionManager.decorateEvent(status);
            saveStatusInPersistence(status);

            // Track all updates to this lock so we can update the cache
            // and submit status updates whenever something interesting has
            // changed on the lock
            // Every later change to this lock goes to handleLockUpdates(Lock). forget disposes the
            // subscription.
            Disposable disposable = lock.observe().subscribe(update -> handleLockUpdates(update));
            this.disposables.put(lock, disposable);

            // Push the initial discovery event to the server
            push(status);
        }
    }

    private void handleLockUpdates(Lock lock) {
        RtsTracker tracker = getTrackedRts(lock.getHardwareId());

        if (tracker == null) {
            Logger.error(this, "Failed to obtain an rts for a tracked lock, this is a bug");
            return;
        }

        Logger.verbose(this, "Found an existing RtsTracker for lock %d", lock.getHardwareId());

        // IMPORTANT:
        // All locks being tracked are continuously advertising, which can result in many
        // callbacks. To avoid churning the CPU, avoid doing any work if the
        // data hasn't actually changed.
        if (tracker.getData().equalsIgnoreCase(lock.getHexMgfData()) && !tracker.isDirty()) {
            TwsMembership membership = lock.getTwsMembership();
            Logger.verbose(this, "Raw data hasn't changed on lock %d, not sending to server %s",
                    lock.getHardwareId(),
                    membership != null ? membership.getTenantName() : "null");
            return;
        }

        // Before we update the tracked RTS data, cache it's current state
        int eventType = tracker.getEventType();

        // The event type depends on the length of the manufacturer data
        if (lock.getHexMgfData().length() == 8) {
            // The length counts hex characters, so 8 means 4 bytes of manufacturer data.
            tracker.update(lock, 3);
        } else {
            tracker.update(lock, 2);
        }
        Logger.debug(this, "Raw data has changed on lock: %d, tracker: %s", lock.getHardwareId(), tracker.toDebugString());

        // IMPORTANT:
        // We only want to submit the RTS to the server if:
        // * Event type has changed or
        // * Enough time has passed between now and when the last push occurred
        // Do this by getting the last pushedAt value for this tracked RTS and
        // calculate the time difference between current time and when the push
        // occurred. If it's at least 5 seconds, this is a candidate for push.

        // Get the difference between now and when the last RTS was sent.
        // We should not be sending more than 1 RTS every 5 seconds to the
        // server as each invocation is not cheap on the network.
        long delta = getRtcTime() - tracker.getPushedAt();
        // For example, pushedAt 10000 and now 14000 gives a delta of 4000, which is pushed only if
        // the event type changed from its value before update.
        if (delta >= 5000 || tracker.getEventType() != eventType) {
            RealTimeStatus status = tracker.toRts();
            workSessionManager.decorateEvent(status);
            updateTrackedRtsInCache(tracker);
            updateStatusInPersistence(status);
            push(status);
        } else {
            Logger.verbose(this, "Have not exceeded the push interval yet or event typeis the same as previous. Delta: %d, Event type: %d", delta, tracker.getEventType());
        }
    }

    public void push(RealTimeStatus status) {
        // When signed out nothing is sent, and the status already in persistence stays there for a
        // later push.
        if (!user.isLoggedIn()) {
            Logger.info(this, "Unable to resolve a TwsMembership for the RTS for lock %d as the user is signed out", status.getHardwareId());
            return;
        }

        // Find the tenant that matches this tracked RTS so we can queue it
        ArrayList<TwsMembership> memberships = user.getTwsAccount().getTwsMemberships();
        // Membership ids are compared case-insensitively.
        TwsMembership match = null;
        for (TwsMembership twsMembership : memberships) {
            if (twsMembership.getId().equalsIgnoreCase(status.getMembershipId())) {
                match = twsMembership;
                break;
            }
        }

        // Found no tenant associated with this RTS. This should never happen.
        // If it does, we have a bug somewhere.
        if (match == null) {
            Logger.error(this, "Unable to resolve a TwsMembership for the RTS for lock %d", status.getHardwareId());
            return;
        }

        RtsTracker tracker = getTrackedRts(status.getHardwareId());
        if (tracker != null) {
            // The tracker is marked clean and pushedAt is stamped before the reply arrives. A
            // failed upload does not re-mark it dirty, and only the persisted copy remains for the
            // next init.
            tracker.setIsDirty(false);
            tracker.setPushedAt(getRtcTime());
        }

        Logger.verbose(this, "Submitting status update to server %s for lock %d", match.getTenantName(), status.getHardwareId());
        RealTimeStatusRequest request = (RealTimeStatusRequest)requestFactory.create(RequestFactory.Type.REAL_TIME_STATUS, match);
        request.submitRealTimeStatus(status, new RealTimeStatusRequest.ReplyHandler() {
            @Override
            public void onStatusUploaded(JSONObject response) {
                Logger.verbose(this, "Successfully uploaded real time status for lock %d", status.getHardwareId());
                // The delete is by hardware id, so it removes that lock's persisted status
                // whichever status was uploaded.
                removeRtsFromPersistence(status.getHardwareId());
            }

            @Override
            public void onStatusUploadFail(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // -1 means the error carried no HTTP response.
                int errorCode = networkResponse == null ? -1 : networkResponse.statusCode;
                Logger.error(this, "Failed to upload real time status for lock %d", status.getHardwareId());
                Logger.error(this, "Error code : %d", errorCode);
            }
        });
    }

    private boolean isRtsEnabled(Lock lock) {
        TwsMembership membership = lock.getTwsMembership();
        return membership != null && membership.getTenantFeatures().rtsEnabled();
    }

    /**
     * Each lock can have a real time status object that is managed in memory
     * and regularly updated. This method searches through the memory cache
     * for each RTS and if it finds a matching hardwareId in a tracked object
     * it returns it.
     * @param hardwareId The id of the RTS object to find
     * @return The RtsTracker object with a matching hardwareId
     */
    private RtsTracker getTrackedRts(long hardwareId) {
        synchronized (trackedRts) {
            for (RtsTracker tracker : trackedRts) {
                if (tracker.getLock().getHardwareId() == hardwareId)
                    return tracker;
            }
        }
        return null;
    }

    /**
     * Gets the current milliseconds since epoch for now. If the real time clock
     * has a current time, it is used; otherwise the device time is returned.
     * @return The current time in milliseconds
     */
    private long getRtcTime() {
        // Both branches return milliseconds since epoch. The device time is used until the clock
        // has a current time.
        if (realTimeClockManager.getRealTimeClock() != null &&
                realTimeClockManager.getRealTimeClock().getCurrentTime() != null) {
            return realTimeClockManager.getRealTimeClock().getCurrentTime().getTime();
        } else {
            return new Date().getTime();
        }
    }

    private ArrayList<RealTimeStatus> loadStatusesFromDatabase() {
        Logger.debug(this, "Loading all real time statuses from database");
        ArrayList<RealTimeStatus> realTimeStatuses = new ArrayList<>();
        try {
            // On failure the empty list is returned, so init pushes nothing.
            realTimeStatuses = persistence.getAllRealTimeStatuses();
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to get all real time statuses from database. Error : %s", e.getMessage());
        }
        return realTimeStatuses;
    }

    private void saveRtsInCache(RtsTracker tracker) {
        // The contains check relies on RtsTracker equality, not on hardware id.
        if (!trackedRts.contains(tracker)) {
            Logger.verbose(this, "Adding real time status for lock %d in local cache", tracker.getLock().getHardwareId());
            trackedRts.add(tracker);
        } else {
            Logger.verbose(this, "There is already a status in the cache for lock %d", tracker.getLock().getHardwareId());
        }
    }

    private void saveStatusInPersistence(RealTimeStatus status) {
        Logger.verbose(this, "Saving real time status in persistence for lock %d", status.getHardwareId());
        try {
            persistence.storeRealTimeStatus(status);
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to get all real time statuses from database. Error : %s", e.getMessage());
        }
    }

    private void updateStatusInPersistence(RealTimeStatus status) {
        try {
            persistence.updateRealTimeStatus(status);
        } catch (PersistenceException e) {
            Logger.verbose(this, "Failed to update status for lock %d in persistence", status.getHardwareId());
        }
    }

    private void updateTrackedRtsInCache(RtsTracker tracker) {
        Logger.verbose(this, "Updating rts in cache list for lock %d", tracker.getLock().getHardwareId());
        // The return right after changing the list ends the iteration before it can continue over
        // the modified list. If no tracker matches, nothing is added.
        synchronized (trackedRts) {
            for (RtsTracker savedTracker : trackedRts) {
                if (savedTracker.getLock().getHardwareId() == tracker.getLock().getHardwareId()) {
                    Logger.debug(this, "Found an existing status for lock %d in the list, updating with latest status", tracker.getLock().getHardwareId());
                    trackedRts.remove(savedTracker);
                    trackedRts.add(tracker);
                    return;
                }
            }
        }
    }

    /**
     * Deletes a real time status in persistence
     * @param hardwareId of the lock we wish to delete the packet from
     */
    private void removeRtsFromPersistence(long hardwareId) {
        Logger.verbose(this, "Removing real time status from persistence for lock %d", hardwareId);
        try {
            persistence.deleteRealTimeStatus(hardwareId);
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to remove real time status from persistence for lock id : %d", hardwareId);
        }
    }

    /**
     * Goes through our tracked RTS list and deletes all from persistence.
     * Clears the tracked list.
     */
    public void destroyAllTrackedRts() {
        // Only locks that are currently tracked have their persisted status deleted. Subscriptions
        // in disposables are left as they are.
        for (RtsTracker tracker : trackedRts) {
            removeRtsFromPersistence(tracker.getLock().getHardwareId());
        }
        trackedRts.clear();
    }

    /**
     * Lock update types other than these three are ignored.
     */
    public void handleLockUpdates(LockManager.LockUpdate update) {
        switch (update.getType()) {
            case DISCOVERED:
            case UPDATED:
                track(update.getLock());
                break;
            case LOST:
                forget(update.getLock());
                break;
        }
    }
}
