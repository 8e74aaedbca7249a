/*
 * Tracks a user's site check-ins as an in-memory list of site visit records mirrored into local
 * persistence, and uploads check-in and check-out events to the server one at a time. When the
 * user checks in, a master record is created that holds the session UUID and location, and later
 * per-account check-in records copy both. init must run before the other calls because it creates
 * the request object and loads saved visits, opened locks and the service UUID. lockCheckIn
 * decides whether opening a lock needs a check-in, userCheckOut turns each check-in into a
 * check-out, and reply handlers delete records once the server confirms a check-out. Opened locks
 * are tracked in a second list until they report locked or the user checks out, and registered
 * callbacks hear of each check-in state change.
 */
package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.Account;
import ca.dalvenia.teleporte.service.AccountActivationData;
import ca.dalvenia.teleporte.service.LockState;
import ca.dalvenia.teleporte.service.SiteVisit;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.UserAccountHelper;
import ca.dalvenia.teleporte.service.UserAccountObserver;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.requests.SiteVisitRequest;
import ca.dalvenia.teleporte.service.lockstasy.resources.LockstasyAccount;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the site visit requests.
 */
public class SiteVisitManager implements ResourceManager, LockManager.LockUpdatesCallbacks,
        UserAccountObserver {

    /**
     * Event type codes stored on each SiteVisit. Type 3 marks the local master record, which
     * sendOutstandingRequests and processQueue skip, so it is never uploaded.
     */
    private static final int EVENT_TYPE_CHECK_IN = 1;
    private static final int EVENT_TYPE_CHECK_OUT = 2;
    private static final int EVENT_TYPE_MASTER = 3;
    /**
     * Server value of the master record, which has no account and so no real server URL.
     */
    private static final String MASTER_SERVER = "Master";

    /**
     * Compared with the time elapsed since the master record's event time in curateSiteVisits: 12
     * × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final int MAX_TIME_SINCE_CHECK_IN = 43200000; // 12 hours in milliseconds

    /**
     * Master record of the current session, null until userCheckIn or curateSiteVisits sets it;
     * checkInSiteVisit reads its session UUID and location, so a lock check-in relies on it having
     * been set.
     */
    private SiteVisit masterRecord;

    private LocationManager locationManager;
    /**
     * True between check-in and check-out; isCheckedIn returns it, and userCheckIn refuses to
     * start a second session while it is set.
     */
    private boolean activeSession;
    /**
     * Keeps lockCheckIn from asking observers to check in more than once; only userCheckIn resets
     * it to false.
     */
    private boolean userNotified;

    /**
     * Observers of check-in state; attachUserCheckInState keeps duplicates out, and the notify
     * methods call them in registration order.
     */
    private List<CheckInStatesCallbacks> checkInStates;
    /**
     * Wrapped lists: single calls are locked by the wrapper, and the loops that need a stable view
     * lock on the list itself.
     */
    private final List<LockState> openedLocks;
    private final List<SiteVisit> siteVisits;

    /**
     * Loaded from persistence in init and passed with each site visit upload.
     */
    private String locksmithUuid;

    // Used to know whether the check-in has expired and the user must check out.
    private long checkInTime;
    /**
     * Set by curateSiteVisits when the master record has expired; while set, userCheckIn refuses
     * to start a session until userCheckOut or accountRemoved clears it.
     */
    private boolean mustCheckOut;

    // IOC
    private RequestFactory requestFactory;
    /**
     * Created by init from the factory and used by requestSiteVisit, so it is null until init
     * runs.
     */
    private SiteVisitRequest siteVisitRequest;
    private final Persistence persistence;

    /**
     * Registers this manager with the user so accountRemoved runs when an account is removed; the
     * lists are created empty here and filled only by init.
     */
    SiteVisitManager(Persistence persistence, User user,
                     RequestFactory requestFactory) {
        this.requestFactory = requestFactory;
        this.persistence = persistence;
        this.masterRecord = null;
        this.checkInStates = new ArrayList<CheckInStatesCallbacks>();
        this.openedLocks = Collections.synchronizedList(new ArrayList<LockState>());
        this.siteVisits = Collections.synchronizedList(new ArrayList<SiteVisit>());
        mustCheckOut = false;
        user.attachObserver(this);
    }

    /**
     * Must run before check-ins or uploads. A persistence failure is logged, and the lists keep
     * whatever loaded before the failing call, leaving locksmithUuid null if that call was not
     * reached.
     */
    public void init(LocationManager locationManager) {
        Logger.debug(this, "init called on SiteVisitManager");
        this.siteVisitRequest = (SiteVisitRequest) requestFactory.create(RequestFactory.Type
                .SITE_VISIT, null);
        this.locationManager = locationManager;
        try {
            // addAll appends, so the lists are expected to be empty here; a second init would load
            // the same records again.
            siteVisits.addAll(persistence.getAllSiteVisits());
            Logger.debug(this, "Loaded %d site visits from persistence", siteVisits.size());
            openedLocks.addAll(persistence.getAllLockStates());
            Logger.debug(this, "Loaded %d opened locks from persistence", openedLocks.size());
            locksmithUuid = persistence.getServiceUuid();
            Logger.debug(this, "Obtained locksmithUuid of %s from persistence", locksmithUuid);
        } catch (PersistenceException e) {
            Logger.error(this, "Error loading all site visits from local database: %s",
                    e.getMessage());
        }
    }

    /**
     * contains uses the callback's equals, so attaching an already registered callback changes
     * nothing.
     */
    public void attachUserCheckInState(CheckInStatesCallbacks checkInState) {
        if (!checkInStates.contains(checkInState)) {
            Logger.debug(this, "Attaching a new checkInState to the list");
            checkInStates.add(checkInState);
        }
    }

    /**
     * Detaching a callback that was never attached is a no-op.
     */
    public void detachUserCheckInState(CheckInStatesCallbacks checkInState) {
        if (checkInStates.contains(checkInState)) {
            Logger.debug(this, "Detaching checkInState from the list");
            checkInStates.remove(checkInState);
        }
    }

    /**
     * Sends outstanding site visits and restores the check-in state from the master record.
     *
     * If the master record is older than the maximum check-in time the user must check out.
     */
    public void curateSiteVisits() {
        // Uploads the first unsent record left from earlier runs before restoring state; the reply
        // handler then walks the rest of the queue.
        sendOutstandingRequests();
        Logger.debug(this, "Starting curation of site visit list");
        if (!siteVisits.isEmpty()) {
            synchronized (siteVisits) {
                // Only the first master record found is used, because the loop breaks after
                // handling it.
                for (SiteVisit siteVisit : siteVisits) {
                    if (siteVisit.getEventType() == EVENT_TYPE_MASTER) {
                        Logger.debug(this, "Found master record with a check-in time of %s",
                                Utilities.dateToLocalString(new Date(siteVisit.getEventTime())));
                        // Found the master record.
                        masterRecord = siteVisit;
                        activeSession = true;
                        checkInTime = masterRecord.getEventTime();
                        Date currentTime = new Date();
                        // For example, a master record made at 08:00 and read at 21:00 is
                        // 46,800,000 ms old, more than 43,200,000, so mustCheckOut is set and
                        // observers are told to check out; read at 19:00 (39,600,000 ms) the
                        // session stays valid.
                        if (currentTime.getTime() - checkInTime > MAX_TIME_SINCE_CHECK_IN) {
                            Logger.debug(this, "Master record indicates the users check-in has " +
                                    "expired, notifying user that they must checkout");
                            mustCheckOut = true;
                            notifyUserToCheckOut();
                        } else {
                            Logger.debug(this, "The user still has a valid check in");
                            notifyUserCheckedIn();
                        }
                        break;
                    }
                }
            }
        } else {
            Logger.debug(this, "There are no active check-ins, not curating the list");
        }
    }

    /**
     * Starts a session only when none is active and no forced check-out is pending; otherwise it
     * changes nothing and logs the whole list to help diagnose the state.
     */
    public void userCheckIn() {
        if (!activeSession && !mustCheckOut) {
            activeSession = true;
            userNotified = false;
            // The master record goes into both the list and persistence so curateSiteVisits can
            // restore the session after a restart; its event time becomes the check-in time shown
            // to the UI.
            masterRecord = setupMasterRecord();
            siteVisits.add(masterRecord);
            storeSiteVisit(masterRecord);
            checkInTime = masterRecord.getEventTime();
            Logger.debug(this, "User has checked-in, and created a master record of %s",
                    masterRecord.toDebugString());
            notifyUserCheckedIn();
        } else {
            Logger.error(this, "User is trying to check in with a check-in already registered");
            Logger.debug(this, "activeSession : %s", activeSession);
            Logger.debug(this, "mustCheckOut : %s", mustCheckOut);
            Logger.debug(this, "There are currently %d site visits in the list",
                    siteVisits.size());
            Iterator<SiteVisit> iterator = siteVisits.iterator();
            while (iterator.hasNext()) {
                Logger.debug(this, "SITE VISIT DEBUG - %s",
                        iterator.next().toDebugString());
            }
        }
    }

    /**
     * Determines whether the user needs to check-in or not and creates a new SiteVisit record.
     * @param lock
     * @param serverRequiresCheckIns
     * @return True if storage/check-in is successful.
     */
    public boolean lockCheckIn(Lock lock, boolean serverRequiresCheckIns) {
        // When the server does not need check-ins, the lock is only tracked as opened and the
        // caller may go ahead.
        if (!serverRequiresCheckIns) {
            storeLockState(lock);
            return true;
        } else {
            // Not checked in: returns false so the caller stops, and observers are asked to check
            // in only the first time, because userNotified stays true until the next userCheckIn.
            if (!isCheckedIn()) {
                if (!userNotified) {
                    userNotified = true;
                    notifyUserToCheckIn();
                }
                return false;
            } else {
                // Checked in: adds a check-in record for the lock's account, or only tracks the
                // lock if that user already has a record, and reports success.
                checkInSiteVisit(lock);
                return true;
            }
        }
    }

    /**
     * Creates check-out events for the active site visits, clears the local check-in state and
     * then notifies all observing checkIn states.
     */
    public void userCheckOut() {
        // Without an active session no check-out records are made, but the state below is still
        // reset and observers are still told of the check-out.
        if (activeSession) {
            Logger.debug(this, "User is checking out of their active site visits");
            Logger.debug(this, "There are %d site visits in the list", siteVisits.size());
            Iterator<SiteVisit> iterator = siteVisits.iterator();

            synchronized (siteVisits) {
                // If there are no other site visits other than a master record, take extra
                // precautions to remove that check in locally.
                if (siteVisits.size() == 1) {
                    SiteVisit siteVisit = iterator.next();
                    if (siteVisit.getEventType() == EVENT_TYPE_MASTER) {
                        Logger.debug(this,
                                "User is checking out with cache only containing a master " +
                                        "record, removing visit from storage");
                        iterator.remove();
                        deleteSiteVisitFromPersistence(siteVisit);
                    } else {
                        Logger.error(this, "User is checking-out but there site visit has an " +
                                "unexpected event type of : %s", siteVisit.toDebugString());
                    }
                } else {
                    // Create a checkout site visit
                    List<SiteVisit> tempCheckOutNotifications = new ArrayList<SiteVisit>();
                    // Each check-in gets a matching check-out that copies its account, session,
                    // user and server with the current time and location. These are stored now but
                    // gathered in a separate list, because adding to siteVisits during this loop
                    // would throw ConcurrentModificationException.
                    for (SiteVisit siteVisit : siteVisits) {
                        if (siteVisit.getEventType() == EVENT_TYPE_CHECK_IN) {
                            Logger.debug(this, "Creating a check out event for site visit : %s",
                                    siteVisit.toDebugString());
                            SiteVisit checkOutSiteVisit = new SiteVisit.Builder()
                                    .setLockstasyAccount(siteVisit.getLockstasyAccount())
                                    .setSessionUuid(siteVisit.getSessionUuid())
                                    .setUserId(siteVisit.getUserId())
                                    .setLocation(getLocation())
                                    .setServer(siteVisit.getServer())
                                    .setEventTime(new Date().getTime())
                                    .setEventType(EVENT_TYPE_CHECK_OUT)
                                    .build();
                            storeSiteVisit(checkOutSiteVisit);
                            tempCheckOutNotifications.add(checkOutSiteVisit);
                        }
                    }
                    if (!tempCheckOutNotifications.isEmpty()) {
                        Logger.debug(this, "Adding %d checkouts to the list of site visits",
                                tempCheckOutNotifications.size());
                        // Appended after the existing records, so the queue reaches these
                        // check-outs after any unsent check-ins ahead of them.
                        siteVisits.addAll(tempCheckOutNotifications);
                    }
                }
            }
        } else {
            Logger.debug(this, "User is trying to checkout without an active check-in");
        }
        // Check-in records stay in the list until the server confirms a check-out for their user
        // in handleDownload. Observers are notified last, so they see the cleared state.
        activeSession = false;
        mustCheckOut = false;
        deleteMasterRecord();
        sendOutstandingRequests();
        clearOpenedLocks();
        notifyUserCheckedOut();
    }

    /**
     * Sets up a site visit that does not have an associated lock, locksmith, or website.
     * This visit just contains the session, the time, and location.
     * @return The master record.
     */
    private SiteVisit setupMasterRecord() {
        // The master record has no account or user id. The session UUID is random, the time is
        // now, and the location is null when no position is available.
        SiteVisit masterRecord = new SiteVisit.Builder()
                // Mock server values.
                .setServer(MASTER_SERVER)
                // UUID is generated to be sent to Lockstasy.
                .setSessionUuid(UUID.randomUUID().toString())
                .setEventType(EVENT_TYPE_MASTER)
                .setEventTime(new Date().getTime())
                .setLocation(getLocation())
                .build();
        return masterRecord;
    }


    /**
     * Generates a string of Longitude and Latitude to be used in the check in process.
     * @return String of Longitude Latitude separated by a comma.
     */
    private String getLocation() {
        // Returns null before init sets the location manager or when it has no current position.
        if (locationManager != null && locationManager.getCurrentLocation() != null) {
            return Utilities.getLocation(locationManager.getCurrentLocation());
        }
        return null;
    }

    /**
     * Is the user checked in to a site.
     * @return True if user is checked in at a site and otherwise.
     */
    public boolean isCheckedIn() {
        return activeSession;
    }

    /**
     * Creates a new site visit record and stores it. Responsible for:
     * 1. Creating the site visit object.
     * 2. Storing the site visit object in the cache and local database.
     * 3. Sending this new site visit to the server.
     * @param lock
     */
    private void checkInSiteVisit(Lock lock) {
        // A lock without an account is logged and ignored; it is neither checked in nor tracked as
        // opened.
        LockstasyAccount lockstasyAccount = lock.getLockstasyAccount();
        if (lockstasyAccount != null) {
            synchronized (siteVisits) {
                Iterator<SiteVisit> iterator = siteVisits.iterator();
                while (iterator.hasNext()) {
                    SiteVisit currentSiteVisit = iterator.next();
                    // Any record with the same user id counts as an existing check-in, so each
                    // user id gets one check-in per session, while the lock itself is still
                    // tracked as opened.
                    if (currentSiteVisit.getUserId() == lockstasyAccount.getUserId()) {
                        storeLockState(lock);
                        Logger.debug(this, "There is already an active check-in for user: %d " +
                                        "on server: %s",
                                lockstasyAccount.getUserId(), lockstasyAccount.getAccount()
                                .getServerUrl());
                        return;
                    }
                }
            }
            // Every check-in of a session shares the master record's session UUID and location;
            // the master record is set whenever isCheckedIn is true, since only userCheckIn and
            // curateSiteVisits turn the session on and both set it first.
            String sessionUuid = masterRecord.getSessionUuid();
            String location = masterRecord.getLocation();
            long createTime = new Date().getTime();

            int userId = lockstasyAccount.getUserId();
            String server = lockstasyAccount.getAccount().getServerUrl();

            SiteVisit siteVisit = new SiteVisit.Builder()
                    .setSessionUuid(sessionUuid)
                    .setLockstasyAccount(lockstasyAccount)
                    .setLocation(location)
                    .setServer(server)
                    .setUserId(userId)
                    .setEventType(EVENT_TYPE_CHECK_IN)
                    .setEventTime(createTime)
                    .build();
            Logger.debug(this, "Creating a new site visit %s", siteVisit.toDebugString());
            siteVisits.add(siteVisit);
            storeSiteVisit(siteVisit);
            storeLockState(lock);
            // The record is added to the list before the upload, so processQueue can find its
            // position when the reply arrives.
            requestSiteVisit(siteVisit);
        } else {
            Logger.debug(this, "Lockstasy account was null for lock %s", lock.getName());
        }
    }

    /**
     * Locks are matched by hardware id, so a lock already tracked is not added twice; a new entry
     * records the server URL of the lock's account.
     */
    private void storeLockState(Lock lock) {
        boolean storedCheckin = false;
        Iterator<LockState> iterator = openedLocks.iterator();
        while (iterator.hasNext()) {
            LockState currentlyOpenedLock = iterator.next();
            if (currentlyOpenedLock.getHardwareId() == lock.getHardwareId()) {
                storedCheckin = true;
                Logger.debug(this, "Already tracking lock %s as opened", lock.getName());
                break;
            }
        }
        if (!storedCheckin) {
            Logger.debug(this, "Adding lock %s to list of opened locks", lock.getName());
            LockState openedLock = new LockState(lock.getHardwareId(),
                    lock.getLockstasyAccount().getAccount().getServerUrl(), lock.getName(),
                    false, true);
            openedLocks.add(openedLock);
            storeLockStateInPersistence(openedLock);
        }
    }

    /**
     * Marks the site visit as sent and uploads it to the server. On either reply the next
     * queued site visit is processed.
     * @param siteVisit
     */
    private void requestSiteVisit(SiteVisit siteVisit) {
        // The record is marked sent before the request, so sendOutstandingRequests and
        // processQueue skip it while it is in flight; a failed reply clears the mark so a later
        // pass can resend it.
        siteVisit.setSentToServer(true);
        siteVisitRequest.siteVisitRequest(siteVisit, locksmithUuid, new SiteVisitRequest
                .ReplyHandler() {
            @Override
            public void onJsonDownload(JSONObject jsonObject) {
                // The queue is advanced before handleDownload, which may remove this record from
                // the list and with it the position processQueue starts from.
                processQueue(siteVisit);
                handleDownload(jsonObject);
            }

            @Override
            public void onJsonDownloadFail(int responseCode) {
                // Cleared before processQueue so that, on a failed reply, this record can be
                // picked up again on a later pass.
                siteVisit.setSentToServer(false);
                processQueue(siteVisit);
                handleDownloadError(siteVisit, responseCode);
            }
        });
    }

    /**
     * Processes any queued check-ins and checkouts to the server.
     * @param siteVisit
     */
    private void processQueue(SiteVisit siteVisit) {
        // Moves forward from the answered record: the next unsent non-master record is uploaded,
        // and otherwise the search recurses on it until the end of the list. For [master, A sent,
        // B unsent], a reply for A at index 1 gives index 2, so B is sent. A record no longer in
        // the list gives indexOf -1, so the search starts from index 0.
        int index = siteVisits.indexOf(siteVisit) + 1;
        if (index < siteVisits.size()) {
            SiteVisit nextSiteVisit = siteVisits.get(index);
            if (nextSiteVisit.getEventType() != EVENT_TYPE_MASTER &&
                    !nextSiteVisit.wasSentToServer()) {
                requestSiteVisit(nextSiteVisit);
            } else {
                processQueue(nextSiteVisit);
            }
        }
    }

    /**
     * Removes the site visits of the user once the server has received their check out.
     */
    private void handleDownload(JSONObject responseData) {
        // Replies without an event_type are ignored; event_type and user_id arrive as strings and
        // are parsed into ints.
        if (responseData.has("event_type")) {
            try {
                int eventType = Integer.valueOf(responseData.getString("event_type"));
                // Check if success was for a check out.
                if (eventType == EVENT_TYPE_CHECK_OUT) {
                    int userId = Integer.valueOf(responseData.getString("user_id"));
                    Iterator<SiteVisit> iterator = siteVisits.iterator();
                    while (iterator.hasNext()) {
                        SiteVisit siteVisit = iterator.next();
                        // Every record with the confirmed user id, its check-in and its check-out
                        // alike, is removed from the list and from persistence.
                        if (siteVisit.getUserId() == userId) {
                            Logger.debug(this, "Removing site visit after server received it. " +
                                    "Site visit : %s", siteVisit.toDebugString());
                            iterator.remove();
                            deleteSiteVisitFromPersistence(siteVisit);
                        }
                    }
                } else {
                    Logger.error(this, "Received an event type from the server of %d", eventType);
                }
            } catch (JSONException e) {
                Logger.error(this, "Error occurred parsing json response from server");
            }
        }
    }

    /**
     * Removes the error site visit from the cache and local database to not be sent again.
     * @param siteVisit The site visit of the attempted upload to the server.
     * @param responseCode
     */
    private void handleDownloadError(SiteVisit siteVisit, int responseCode) {
        Logger.error(this, "There was an error uploading site visit : %s", siteVisit
                .toDebugString());
        Logger.error(this, "Response code : %d", responseCode);
        // A response code of -1 leaves the record in the list, unsent, for a later retry; any
        // other code drops every record with the same user id from the list and from persistence.
        if (responseCode != -1) {
            Iterator<SiteVisit> iterator = siteVisits.iterator();
            while (iterator.hasNext()) {
                SiteVisit iteratorSiteVisit = iterator.next();
                if (iteratorSiteVisit.getUserId() == siteVisit.getUserId()) {
                    Logger.debug(this, "Removing site visit : %s", siteVisit.toDebugString());
                    iterator.remove();
                    deleteSiteVisitFromPersistence(iteratorSiteVisit);
                }
            }
        }
    }

    /**
     * Removes the master system record from cache and from local database.
     */
    private void deleteMasterRecord() {
        // Removes every master record found, from both persistence and the list.
        synchronized (siteVisits) {
            Iterator<SiteVisit> iterator = siteVisits.iterator();
            while (iterator.hasNext()) {
                SiteVisit siteVisit = iterator.next();
                if (siteVisit.getEventType() == EVENT_TYPE_MASTER) {
                    Logger.debug(this, "Removing master site visit. Site visit : %s",
                            siteVisit.toDebugString());
                    deleteSiteVisitFromPersistence(siteVisit);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Starts at most one upload, the first unsent non-master record; each reply then hands the
     * next one to processQueue.
     */
    private void sendOutstandingRequests() {
        if (!siteVisits.isEmpty()) {
            synchronized (siteVisits) {
                for (SiteVisit siteVisit : siteVisits) {
                    if (siteVisit.getEventType() != EVENT_TYPE_MASTER &&
                            !siteVisit.wasSentToServer()) {
                        requestSiteVisit(siteVisit);
                        // The reply handler continues with the rest of the queue.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes every tracked lock from both the list and persistence.
     */
    private void clearOpenedLocks() {
        synchronized (openedLocks) {
            Iterator<LockState> iterator = openedLocks.iterator();
            while (iterator.hasNext()) {
                LockState lockState = iterator.next();
                iterator.remove();
                deleteLockStateFromPersistence(lockState);
            }
        }
    }

    // Persistence collection object methods.

    /**
     * Updates the site visit in the persistence layer.
     * @param siteVisit The site visit that is being updated.
     */
    private void updateSiteVisit(SiteVisit siteVisit) {
        // Persistence failures in these helpers are logged and swallowed, so the in-memory list
        // and the database can drift apart.
        try {
            persistence.updateSiteVisit(siteVisit);
            Logger.info(this, "Updated site visit %s", siteVisit.toDebugString());
        } catch (PersistenceException e) {
            Logger.error(this, "Error updating site visit to database: %s", e.getMessage());
        }
    }

    /**
     * Stores the site visit in the local device database storage.
     * @param siteVisit The site visit to be stored.
     */
    private void storeSiteVisit(SiteVisit siteVisit) {
        try {
            persistence.storeSiteVisit(siteVisit);
            Logger.info(this, "Added site visit %s", siteVisit.toDebugString());
        } catch (PersistenceException e) {
            Logger.error(this, "Error saving site visit to database: %s", e.getMessage());
        }
    }

    /**
     * Removes the site visit from the persistence layer.
     * @param siteVisit The site visit to be deleted.
     */
    private void deleteSiteVisitFromPersistence(SiteVisit siteVisit) {
        try {
            persistence.removeSiteVisit(siteVisit);
            Logger.info(this, "Deleted site visit %s", siteVisit.toDebugString());
        } catch (PersistenceException e) {
            Logger.error(this, "Error deleting site visit from database: %s", e.getMessage());
        }
    }

    /**
     * Removes the site visit object from cache instance.
     *
     * @param siteVisit The site visit object that has been completed.
     */
    private void removeVisitFromCache(SiteVisit siteVisit) {
        synchronized (siteVisits) {
            Iterator<SiteVisit> iterator = siteVisits.iterator();
            while (iterator.hasNext()) {
                SiteVisit iteratorSiteVisit = iterator.next();
                if (iteratorSiteVisit == siteVisit) {
                    Logger.debug(this, "Removing site visit from cache %s",
                            iteratorSiteVisit.toDebugString());
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Deletes all site visits from persistence. The cache is only cleared if that succeeds.
     */
    public void removeAllSiteVisits() {
        // Because clear runs only after the database delete, a failure leaves memory and storage
        // matching.
        try {
            persistence.removeAllSiteVisits();
            siteVisits.clear();
        } catch (PersistenceException e) {
            Logger.error(this, "Exception occurred trying to delete all site visits from local " +
                    "storage");
            Logger.error(this, "Message : %s", e.getMessage());
        }
    }

    /**
     * A failure is only logged; the lock stays tracked in memory, but it will not be reloaded by
     * init after a restart.
     */
    private void storeLockStateInPersistence(LockState lockState) {
        try {
            persistence.storeLockState(lockState);
            Logger.debug(this, "Stored lockstate of lock %d in persistence",
                    lockState.getHardwareId());
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to store the state of lock %d in persistence",
                    lockState.getHardwareId());
        }
    }

    private void deleteLockStateFromPersistence(LockState lockState) {
        try {
            persistence.removeLockState(lockState);
            Logger.debug(this, "Removed lockstate of lock %d in persistence",
                    lockState.getHardwareId());
        } catch (PersistenceException e) {
            Logger.error(this, "Failed to remove the state of lock %d in persistence",
                    lockState.getHardwareId());
        }
    }

    // UI Helper methods.

    /**
     * Used to provide a list of site visits to UI.
     * @return list of all of the current site_visits.
     */
    public List<SiteVisit> getAllCheckIns() {
        // Returns the live synchronized list rather than a copy, so callers that iterate over it
        // must lock on it themselves.
        return siteVisits;
    }

    /**
     * True while an expired check-in found by curateSiteVisits is waiting for userCheckOut or
     * accountRemoved.
     */
    public boolean userRequiredToCheckout() {
        return mustCheckOut;
    }

    // Provides the check in time to UI components.
    public long getCheckInTime() {
        return checkInTime;
    }

    // Notifies observers that are UI components of check in changes.
    private void notifyUserToCheckOut() {
        // Callbacks run on the caller's thread.
        for (CheckInStatesCallbacks checkInCallbacks : checkInStates) {
            checkInCallbacks.userRequiresCheckOut();
        }
    }

    private void notifyUserToCheckIn() {
        for (CheckInStatesCallbacks checkInCallbacks : checkInStates) {
            checkInCallbacks.userRequiresCheckIn();
        }
    }

    private void notifyUserCheckedIn() {
        for (CheckInStatesCallbacks checkInCallbacks : checkInStates) {
            checkInCallbacks.userCheckedIn();
        }
    }

    private void notifyUserCheckedOut() {
        for (CheckInStatesCallbacks checkInCallbacks : checkInStates) {
            checkInCallbacks.userCheckedOut();
        }
    }

    // Lock update callbacks.

    @Override
    public void lockDiscovered(Lock lock) {

    }

    @Override
    public void lockLost(Lock lock) {
    }

    @Override
    public void lockUpdated(Lock lock) {
        // A tracked lock stops being tracked once its hardware configuration reports it locked;
        // updates for unlocked or untracked locks leave the list unchanged.
        synchronized (openedLocks) {
            Iterator<LockState> iterator = openedLocks.iterator();
            while (iterator.hasNext()) {
                LockState lockState = iterator.next();
                if (lockState.getHardwareId() == lock.getHardwareId() &&
                        lock.getHardwareConfiguration().isLocked()) {
                    Logger.debug(this, "Lock requiring site visit has been locked, removing from " +
                            "list");
                    iterator.remove();
                    deleteLockStateFromPersistence(lockState);
                }
            }
        }
    }


    /**
     * Returns the live synchronized list, not a copy.
     */
    public List<LockState> getOpenedLocks() {
        return openedLocks;
    }

    /**
     * Observer interface for UI components that follow the check-in state.
     */
    public static interface CheckInStatesCallbacks {

        public void userRequiresCheckIn();
        public void userRequiresCheckOut();
        public void userCheckedIn();
        public void userCheckedOut();
    }

    /**
     * Matches on server URL only, so every opened lock on that server is returned whichever
     * account opened it.
     */
    private ArrayList<LockState> findLockState(String server) {
        ArrayList<LockState> lockStateList = new ArrayList<LockState>();
        for (LockState lockState : openedLocks) {
            if (lockState.getServer().equals(server)) {
                lockStateList.add(lockState);
            }
        }
        return lockStateList;
    }

    @Override
    public void accountRemoved(Account account) {
        // The master record has no account and is skipped by the null check below.
        Iterator<SiteVisit> iterator = siteVisits.iterator();
        while (iterator.hasNext()) {
            SiteVisit siteVisit = iterator.next();
            
            if (siteVisit.getLockstasyAccount() == null) {
                continue;
            }

            boolean sameServer = siteVisit.getLockstasyAccount().getAccount()
                    .getServerUrl().equals(account.getServerUrl());
            boolean sameEmail = siteVisit.getLockstasyAccount().getAccount()
                    .getEmail().equals(account.getEmail());
            if (sameEmail && sameServer) {
                Logger.debug(this, "Removing site visit for user %d because they've removed " +
                        "the account from the phone", siteVisit.getUserId());
                iterator.remove();
                deleteSiteVisitFromPersistence(siteVisit);

                // Opened locks are removed by server URL, because a LockState keeps the server but
                // not the account.
                ArrayList<LockState> lockStates = findLockState(siteVisit.getServer());
                if (!lockStates.isEmpty()) {
                    openedLocks.removeAll(lockStates);
                    for (LockState removedLockState : lockStates) {
                        deleteLockStateFromPersistence(removedLockState);
                    }
                }

                // Only the first matching site visit is removed.
                break;
            }
        }

        // With at most one entry left (possibly only the master record), reset back to a
        // clean check-in state.
        if (siteVisits.size() <= 1) {
            Logger.debug(this, "After the account was removed there are %d site visit entries " +
                    "left in the list", siteVisits.size());
            activeSession = false;
            mustCheckOut = false;
            clearOpenedLocks();
            // The last entry, usually the master record, is deleted from persistence as well as
            // from memory, so curateSiteVisits will not restore the session after a restart.
            if (siteVisits.size() == 1) {
                Logger.debug(this, "Removing the last remaining entry in the site visit list");
                deleteSiteVisitFromPersistence(siteVisits.get(0));
                siteVisits.clear();
            }
        }
    }

    /**
     * Disabling, activating, adding or resetting an account leaves site visits and tracked locks
     * unchanged.
     */
    @Override
    public void accountDisabled(Account account) {

    }

    @Override
    public void accountActivated(UserAccountHelper.Result result, AccountActivationData
            accountActivationData) {

    }

    @Override
    public void accountAdded(UserAccountHelper.Result result, Account account) {

    }

    @Override
    public void accountReset(UserAccountHelper.Result result, Account account) {

    }
}
