/*
 * Keeps the in-memory list of keys for one membership in step with persistent storage, and fills
 * it from server downloads. refresh starts a paged download through update; each page goes through
 * handleDownload and then handleIncomingKey, which discards, stores or replaces each key by id.
 * After the last page, extendLease sends the eligible keys to the server in chunks, one request at
 * a time through extend. The synchronizing flag is set when a sync starts and cleared when the
 * sync ends. Each change to it is pushed to observers through subject. A 401 or 403 reply calls
 * destroy, and the destroyed flag then turns later callbacks into no-ops.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.KeyLeaseExtensionRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.KeyRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.KeyRequestForLockInVicinity;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.Configuration;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.Serializer;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.managers.RealTimeClockManager;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.RealTimeClock;
import ca.dalvenia.teleporte.service.utils.Utilities;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyChain {
    /**
     * A synchronized wrapper only guards single calls, so every iteration and every
     * find-then-modify sequence in this class holds this list's monitor.
     */
    private final List<Key> keys = Collections.synchronizedList(new ArrayList<Key>());
    /**
     * Emits one KeyChainUpdate per call to updateSyncStatus. Observers get it through observe.
     */
    private PublishSubject<KeyChainUpdate> subject = PublishSubject.create();
    private final Persistence persistence;
    private final RequestFactory requestFactory;
    private final RealTimeClockManager rtcManager;
    /**
     * Locks whose vicinity key request failed. Entries are added without duplicates in the failure
     * callback and cleared by removeFailedDownload. The list is not synchronized.
     */
    private List<Lock> failedKeyDownloads;
    /**
     * Rebuilt on each update. handleDownload calls getNextKeys on it, so it always refers to the
     * current paged sync.
     */
    private KeyRequest keyRequest;
    private KeyRequestForLockInVicinity keyRequestForLockInVicinity;
    private KeyLeaseExtensionRequest keyLeaseExtensionRequest;
    private TwsMembership twsMembership;
    private KeyValidator keyValidator;
    /**
     * True from the start of update until a terminal reply. refresh uses it to skip overlapping
     * syncs.
     */
    private boolean synchronizing = false;
    /**
     * Set by destroy and never reset. extend, handleDownload and handleIncomingKey return early
     * once it is set.
     */
    private boolean destroyed = false;

    /**
     * The vicinity and lease-extension requests are created once here with the builder's
     * membership. setTwsMembership does not recreate them, whereas the KEYS request is rebuilt in
     * update with the current membership.
     */
    private KeyChain(Builder builder) {
        twsMembership = builder.twsMembership;
        persistence = builder.persistence;
        requestFactory = builder.requestFactory;
        keyValidator = builder.keyValidator;
        rtcManager = builder.rtcManager;
        // The casts rely on the factory returning the matching request class for each Type; any
        // other class fails here with a ClassCastException.
        keyRequestForLockInVicinity = (KeyRequestForLockInVicinity) requestFactory.create(RequestFactory.Type.VICINITY_KEYS, twsMembership);
        keyLeaseExtensionRequest = (KeyLeaseExtensionRequest) requestFactory.create(RequestFactory.Type.KEY_LEASE_EXTENSION, twsMembership);
        failedKeyDownloads = new ArrayList<>();
    }

    public TwsMembership getTwsMembership() {
        return twsMembership;
    }

    /**
     * Returns a direct reference to the keys.
     */
    public List<Key> getKeys() {
        // Callers that iterate this list must synchronize on it, as the methods in this class do.
        return keys;
    }

    /**
     * Linear scan that returns the first key whose server configuration id equals hardwareId. Keys
     * without a configuration are skipped, and null means no match.
     */
    public Key getKeyForHardwareId(long hardwareId) {
        synchronized (keys) {
            for (Key key : getKeys()) {
                Configuration config = key.getServerConfiguration();

                if (config != null && config.getId() == hardwareId) {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first key that belongs to the lock, is usable now or later, and can configure or
     * unlock the lock. isValid is only logged, so it does not affect the choice.
     */
    public Key getKeyForLock(Lock lock) {
        synchronized (keys) {
            for (Key key : getKeys()) {
                if (keyValidator.belongsToLock(key, lock)) {
                    Logger.debug(this, "Found a key for lock ID: %s - %s - %s",
                            Utilities.decimalToHexString(key.getLockId()),
                            keyValidator.isValid(key) ? "Valid" : "Invalid",
                            (keyValidator.canBeUsedNow(key) ? "Can" : "Cannot") + " be used now");

                    // A key usable only later still qualifies, so a key outside its time window
                    // can be returned.
                    if (keyValidator.canBeUsedNow(key) || keyValidator.canBeUsedLater(key)) {
                        if (keyValidator.canBeUsedToConfigure(key, lock) || keyValidator.canBeUsedToUnlock(key, lock)) {
                            if (!keys.contains(key))
                                Logger.info(this,"Found a valid key for lock ID: %s",
                                        Utilities.decimalToHexString(key.getLockId()));
                            return key;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * An unlocked membership loads its stored keys. A device-locked membership has its stored keys
     * deleted instead. A persistence failure is only printed.
     */
    public void initialize() {
        if (!twsMembership.isDeviceLocked()) {
            restore();
        } else {
            Logger.info(this, "Cannot restore keys for a device locked membership. Membership=%s",
                    twsMembership.getTenantName());
            try {
                persistence.removeAllKeys(twsMembership);
            } catch (PersistenceException e) {
                e.printStackTrace();
            }
        }
    }

    public void setTwsMembership(TwsMembership twsMembership) {
        this.twsMembership = twsMembership;
    }

    /**
     * After the locked, inactive and already-syncing guards, asks for changes since the
     * membership's local update time.
     */
    public void refresh() {
        if (twsMembership.isDeviceLocked()) {
            Logger.info(this, "Cannot refresh keys for a device locked membership. Membership=%s",
                    twsMembership.getTenantName());
            return;
        }

        if (!twsMembership.isActive()) {
            Logger.info(this, "Cannot refresh keys for an inactive membership. Membership=%s",
                    twsMembership.getTenantName());
            return;
        }

        if (isSynchronizing()) {
            Logger.debug(this, "Already synchronizing keys for membership=%s", twsMembership.getTenantName());
            return;
        }

        // This is the time written by updateLastSyncTimestamp, so each refresh resumes from the
        // last finished page or sync.
        String lastUpdate = Utilities.dateToISOString(twsMembership.getLocalUpdateDateTime());
        Logger.debug(this, "Start refreshing key chain for %s. Last updated at %s", twsMembership.getLoggingIdentifier(), lastUpdate);
        update(lastUpdate);
    }

    public boolean isSynchronizing() {
        return synchronizing;
    }

    /**
     * The flag is set under the list lock before clearing, so callbacks still in flight stop
     * touching the keys. Memory is cleared even if the persistence removal fails.
     */
    public void destroy() {
        synchronized (keys) {
            try {
                destroyed = true;
                keys.clear();
                persistence.removeAllKeys(twsMembership);
                Logger.debug(this, "Removing all keys for %s", twsMembership.getLoggingIdentifier());
            } catch (PersistenceException e) {
                Logger.error(this, "Failed to clear persistent keys for membership %s", twsMembership.getLoggingIdentifier());
                Logger.error(this, e.getMessage());
            }
        }
    }

    /**
     * This check only logs and does not stop the load, so the guard in initialize is what keeps
     * device-locked memberships from restoring.
     */
    private void restore() {
        if (twsMembership.isDeviceLocked()) {
            Logger.debug(this, "Cannot restore keys for a device locked membership. mid=%s",
                    twsMembership.getId());
        }

        synchronized (keys) {
            try {
                // Stored keys that should be discarded are deleted from storage while loading. A
                // PersistenceException from removeKey ends the loop, but keys already added stay
                // in memory.
                List<Key> keySet = persistence.getStoredKeys(twsMembership);

                for (Key key : keySet) {
                    if (keyValidator.shouldDiscard(key)) {
                        Logger.debug(this, "Discarding key %s", key.toDebugString());
                        persistence.removeKey(key);
                    } else {
                        keys.add(key);
                    }
                }

                Logger.info(this, "Restored %d key(s) for %s", keys.size(), twsMembership.getLoggingIdentifier());
            } catch (PersistenceException e) {
                Logger.error(this, "Failed to load persistent keys for membership %s: %s",
                        twsMembership.getTenantUserId(), e.getMessage());
            }
        }
    }

    private void update(String lastUpdate) {
        updateSyncStatus(true);

        // Recreates the keyRequest
        keyRequest = (KeyRequest) requestFactory.create(RequestFactory.Type.KEYS, twsMembership);
        // The reply handler drives the rest of the sync; this method returns before any keys
        // arrive.
        keyRequest.getKeys(lastUpdate, new KeyRequest.ReplyHandler() {
            // handleDownload already asks for the next page when thereIsMore is true. Only the
            // final page stamps the sync time and starts the lease extension, which later clears
            // the synchronizing flag.
            @Override
            public void onKeysDownloaded(JSONArray keys, boolean thereIsMore) {
                handleDownload(keys, thereIsMore);

                if (!thereIsMore) {
                    // The final page records the RTC or device time, not the last key's updatedAt.
                    updateLastSyncTimestamp();

                    // Finished downloading full key chain. Extend lease on all eligible keys.
                    extendLease();
                }
            }

            @Override
            public void onKeysDownloadFail(int responseCode) {
                Logger.error(this, "Received a response code of %d when requesting keys for membership %s",
                        responseCode, twsMembership.getLoggingIdentifier());

                // 307 marks the membership as in maintenance, and handleDownload then drops any
                // page that still arrives.
                if (responseCode == 307) {
                    twsMembership.setInMaintenance(true);
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Destroy local keys
                    Logger.error(this, "Destroying keychain for %s", twsMembership.getLoggingIdentifier());
                    KeyChain.this.destroy();
                }

                // Every failure code ends the sync, including 307, 401 and 403.
                updateSyncStatus(false);
            }
        });
    }

    /**
     * Eligible keys are copied under the lock, so the network requests run without holding it.
     */
    private void extendLease() {
        List<Key> keysEligibleForNewLease = new ArrayList<>();
        synchronized (keys) {
            for (Key key : keys) {
                if (keyValidator.isEligibleForLeaseExtension(key)) {
                    keysEligibleForNewLease.add(key);
                }
            }
        }

        Logger.debug(this, "Found %d keys eligible for a new lease for %s",
                keysEligibleForNewLease.size(), twsMembership.getLoggingIdentifier());

        if (keysEligibleForNewLease.size() > 0) {
            // The snapshot and the chunk size 100 go to Utilities.chunckedList. extend then sends
            // the chunks one per request.
            extend(Utilities.chunckedList(keysEligibleForNewLease, 100));
        } else {
            // Since there aren't any keys available for a new lease, reset sync flag
            updateSyncStatus(false);
        }
    }

    /**
     * Sends the first chunk. On success it removes that chunk and calls itself, so requests never
     * overlap. An empty or null list ends the sync. Once destroyed, no further chunks are sent.
     */
    private void extend(final List<List<Key>> keyChunks) {
        if (destroyed)
            return;

        if (keyChunks == null || keyChunks.size() <= 0) {
            Logger.debug(this, "There are no more keys eligible for lease extension on %s", twsMembership.getLoggingIdentifier());

            // Finished with all the extension requests. Reset sync flag
            updateSyncStatus(false);
            // This return is the normal end of a full sync that had keys to extend.
            return;
        }

        // keyChunks is consumed from the front by remove(0) in the success callback, so it must be
        // a modifiable list.
        final List<Key> keySet = keyChunks.get(0);
        List<String> keyIds = new ArrayList<>();
        for (Key key : keySet) {
            // Key ids are sent as decimal strings.
            keyIds.add(String.valueOf(key.getId()));
        }

        keyLeaseExtensionRequest.extendLease(keyIds, new KeyLeaseExtensionRequest.ReplyHandler() {
            @Override
            public void onKeysDownloaded(JSONArray keys) {
                Logger.debug(KeyChain.this, "Obtained new lease for %d keys from %s",
                        keys.length(), twsMembership.getLoggingIdentifier());
                // Passing false means the returned keys replace local copies by id without asking
                // for another page.
                handleDownload(keys, false);
                keyChunks.remove(0);
                extend(keyChunks);
            }

            @Override
            public void onKeysDownloadFail(int responseCode) {
                Logger.error(KeyChain.this, "Failed to extend lease on %s. Error code: %d",
                        twsMembership.getLoggingIdentifier(), responseCode);
                // A failed chunk abandons all remaining chunks and ends the sync.
                updateSyncStatus(false);
            }
        });
    }

    /**
     * Extends the lease of one key outside any sync. It neither checks nor changes the
     * synchronizing flag, and a failure is only logged.
     */
    public void refresh(final Key key) {
        if (key == null)
            return;

        ArrayList<String> keyIds = new ArrayList<>(1);
        keyIds.add(String.valueOf(key.getId()));

        Logger.debug(this, "Refreshing single key %s", key.toDebugString());
        keyLeaseExtensionRequest.extendLease(keyIds, new KeyLeaseExtensionRequest.ReplyHandler() {
            @Override
            public void onKeysDownloaded(JSONArray keys) {
                Logger.debug(KeyChain.this, "Obtained new lease for %d keys from %s",
                        keys.length(), twsMembership.getLoggingIdentifier());
                handleDownload(keys, false);
            }

            @Override
            public void onKeysDownloadFail(int responseCode) {
                Logger.error(KeyChain.this, "Failed to extend lease on %s. Error code: %d",
                        twsMembership.getLoggingIdentifier(), responseCode);
            }
        });
    }

    /**
     * Asynchronous. A key that arrives lands in the list through handleDownload, and the caller
     * finds it on its next getKeyForLock. A failure records the lock so KeyRequestResolver can
     * clear it and ask again.
     */
    public void getKeyForLockInVicinity(final Lock lock) {
        keyRequestForLockInVicinity.getKeysForNearbyLock(lock, new KeyRequestForLockInVicinity.KeysInVicinityReplyHandler() {
            @Override
            public void onKeysDownloaded(JSONArray lockKeys) {
                handleDownload(lockKeys, false);
            }

            @Override
            public void onKeysDownloadFail(int responseCode) {
                Logger.error(this, lock.getHardwareId(), "Received a response code of %d when requesting keys for lock %d",
                        responseCode, lock.getHardwareId());

                // As in update, a 401 or 403 reply destroys the whole chain, not just this lock's
                // request.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    Logger.error(this, "Destroying keychain for %s", twsMembership.getLoggingIdentifier());
                    KeyChain.this.destroy();
                }

                if (!failedKeyDownloads.contains(lock)) {
                    failedKeyDownloads.add(lock);
                }
            }
        });
    }

    /**
     * Parses the downloaded keys and feeds them to the persistence.
     * Can parse data for a single bt key or multiple ones depending on the URL requested.
     *
     * @param keys The downloaded json array to parse
     * @param thereIsMore There are more keys to download
     */
    private void handleDownload(JSONArray keys, boolean thereIsMore) {
        // Holds the last parsed key, whose updatedAt sets the resume point while more pages
        // remain.
        Key lastKey = null;

        if (destroyed)
            return;

        // In maintenance the whole page is dropped, and the next page is not requested even when
        // thereIsMore is true.
        if (twsMembership.inMaintenance()) {
            Logger.error(this, "Membership %s is in maintenance", twsMembership.getTenantName());
            return;
        }

        Logger.debug(this, "Downloaded %d keys for %s", keys.length(), twsMembership.getLoggingIdentifier());

        for (int i = 0; i < keys.length(); i++) {
            // A key that fails to parse is skipped; the last successfully parsed key is kept
            try {
                JSONObject obj = keys.getJSONObject(i);

                // The key fields come from the object, and its lock object is parsed separately
                // into the ServerConfiguration that getKeyForHardwareId matches on. A missing lock
                // entry throws JSONException and skips that key.
                Key key = Serializer.deserialize(obj.toString(), Key.class);
                key.setServerConfiguration(Serializer.deserialize(
                        obj.get("lock").toString(), ServerConfiguration.class));

                // Links the key to this membership by id before it is stored.
                key.setMembershipReference(twsMembership.getId());

                handleIncomingKey(key);
                lastKey = key;
            } catch (JSONException e) {
                Logger.error(this, "Problems occurred while getting keys from response (%s)",
                        twsMembership.getLoggingIdentifier());
                Logger.error(this, e.getMessage());
            }
        }

        // Before the next page is requested, the sync time moves to the last key's updatedAt minus
        // one second, so an interrupted sync resumes near there.
        if (thereIsMore) {
            Logger.debug(this, "Fetching more");

            if (lastKey != null) {
                updateLastSyncTimestamp(lastKey);
            }

            // The reply comes back to the handler registered in update, which calls handleDownload
            // again.
            keyRequest.getNextKeys();
        } else {
            Logger.debug(this, "Done downloading new keys for %s", twsMembership.getLoggingIdentifier());
        }
    }

    private void updateSyncStatus(boolean synchronizing) {
        this.synchronizing = synchronizing;

        Logger.debug(this, "Updating key sync status");

        // isThereMore on the update carries this synchronizing value. An event is emitted even
        // when the value does not change.
        subject.onNext(new KeyChainUpdate(this, synchronizing));
    }

    /**
     * Set the last successful sync timestamp. We use the current time if we don't have access
     * to the RTC or if it is not valid.
     */
    private void updateLastSyncTimestamp() {
        // Defaults to device time. RTC time is used only when the clock exists, is trusted and
        // returns a non-null time.
        RealTimeClock rtc = rtcManager.getRealTimeClock();
        Date lastSyncTimestamp = new Date();

        // Attempt to get the RTC timestamp
        if (rtc != null) {
            if (rtc.isTrusted()) {
                Date rtcTime = rtc.getCurrentTime();

                if (rtcTime != null)
                    lastSyncTimestamp = rtcTime;
            }
        }

        updateLastSyncTimestamp(lastSyncTimestamp);
    }

    /**
     * Dirty calculation, but makes sure we're only getting new keys instead of duplicates. We
     * offset the returned timestamp.
     */
    private void updateLastSyncTimestamp(Key lastKey) {
        // Example: updatedAt 12:00:05 stores 12:00:04, so the next request includes keys updated
        // within that second. Duplicates are then replaced by id. A parse failure leaves the
        // stored time unchanged.
        try {
            Date lastKeyTimestamp = Utilities.dateFromUtcString(lastKey.getUpdatedAt());

            // Offset by 1 second
            lastKeyTimestamp.setTime(lastKeyTimestamp.getTime() - 1000);

            updateLastSyncTimestamp(lastKeyTimestamp);
        } catch (ParseException e) {
            Logger.error(this, "Failed to parse key timestamp: %s", e.getMessage());
        }
    }

    private void updateLastSyncTimestamp(Date timestamp) {
        // The in-memory time is set even when the persistence write fails, and refresh reads that
        // value.
        twsMembership.setLocalUpdateDateTime(timestamp);

        // Update the persistence with the last sync timestamp.
        try {
            persistence.updateTwsMembership(twsMembership);
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the key in the local keychain and in persistence storage.
     *
     * @param incomingKey The incoming key
     */
    private void storeKey(final Key incomingKey) {
        try {
            synchronized (keys) {
                // The list add and the store happen under one lock. If storeKey throws, the key
                // stays in memory but is not persisted.
                keys.add(incomingKey);
                persistence.storeKey(incomingKey);
            }

            Logger.debug(this, incomingKey.getLockId(), "Stored key %s for membership %s",
                    incomingKey.toDebugString(), twsMembership.getLoggingIdentifier());
        } catch (PersistenceException e) {
            Logger.error(this, incomingKey.getLockId(), "Failed to store persistent key: " + e.getMessage());
        }
    }

    /**
     * A key to discard removes the local copy with the same id. An empty list takes a plain
     * append, and otherwise the key replaces by id or appends.
     */
    private void handleIncomingKey(final Key incomingKey) {
        if (destroyed)
            return;

        // Remove new key if it was revoked OR expired
        if (keyValidator.shouldDiscard(incomingKey)) {
            removeLocalCopy(incomingKey);
        } else {
            // There are no local keys, store the key
            if (keys.size() == 0) {
                storeKey(incomingKey);
            } else {
                replaceLocalCopy(incomingKey);
            }
        }
    }

    /**
     * The callers already hold the list's monitor; Java monitors are reentrant, so the nested lock
     * is fine.
     */
    private Key getKeyById(long id) {
        synchronized (keys) {
            for (Key key : getKeys()) {
                if (key.getId() == id) {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * Returns -1 when absent, which getKeyByIndex turns into null.
     */
    private int getIndexOfKeyById(long id) {
        synchronized (keys) {
            for (int i = 0; i < keys.size(); i++) {
                Key key = keys.get(i);
                if (key.getId() == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    private Key getKeyByIndex(int index) {
        synchronized (keys) {
            if (index >= 0 && index < keys.size()) {
                return keys.get(index);
            }
        }
        return null;
    }

    /**
     * Removes a key from persistence and local storage.
     * If the incoming key was revoked, then it is removed from both local and persistence.
     *
     * @param removeKey Indicate which key issued the removal
     */
    private boolean removeLocalCopy(final Key removeKey) {
        // Matches by id, not by instance. Returns false for null, for no local copy, or when the
        // persistence removal fails; in that case the key stays in the list, because storage is
        // removed first.
        if (removeKey == null) {
            Logger.error(this, "Cannot remove null key from local storage");
            return false;
        }

        synchronized (keys) {
            Key localKey = getKeyById(removeKey.getId());

            if (localKey == null)
                return false;

            try {
                // Remove key from persistence
                persistence.removeKey(localKey);
                // Remove local instance of this key
                keys.remove(localKey);

                Logger.debug(this, removeKey.getLockId(), "Removed key %s from %s",
                        localKey.toDebugString(), twsMembership.getLoggingIdentifier());
            } catch (PersistenceException e) {
                Logger.error(this, removeKey.getLockId(), "Failed to remove key from persistent storage: " + e.getMessage());
                return false;
            }
        }

        return true;
    }

    private void replaceLocalCopy(final Key newKey) {
        if (newKey == null) {
            Logger.error(this, "Cannot replace null key from local storage");
            return;
        }

        synchronized (keys) {
            // The index and the fetch run under the same outer lock, so the index stays valid
            // until set.
            int keyIndex = getIndexOfKeyById(newKey.getId());

            Key localKey = getKeyByIndex(keyIndex);

            try {
                // If there is an existing key, remove and store the updated one instead.
                if (localKey != null) {
                    Logger.debug(this, "Found key that needs to be replaced after refresh");
                    Logger.debug(this, "Replacing old key %s", localKey.toDebugString());
                    Logger.debug(this, "With new key %s", newKey.toDebugString());
                    persistence.removeKey(localKey);
                    persistence.storeKey(newKey);

                    // set keeps the key's position in the list. If storeKey throws after
                    // removeKey, memory keeps the old key while storage has neither.
                    keys.set(keyIndex, newKey);
                } else {
                    Logger.warn(this, "Could not find a local key to replace for id %d. Will just append it.", newKey.getId());
                    persistence.storeKey(newKey);
                    // A key with a new id is appended, so the list can grow across replies.
                    keys.add(newKey);
                }
            } catch (PersistenceException e) {
                Logger.error(this, newKey.getLockId(), "Failed to replace key: " + e.getMessage() );
            }
        }
    }

    public void remove(final Key removeKey) {
        // The boolean result is dropped; callers cannot tell whether anything was removed.
        removeLocalCopy(removeKey);
    }

    public List<Lock> getFailedDownloads() {
        // Returns the live list, not a copy.
        return failedKeyDownloads;
    }

    public void removeFailedDownload(Lock lock) {
        // contains and remove rely on Lock.equals to find the entry.
        if (failedKeyDownloads.contains(lock)) {
            failedKeyDownloads.remove(lock);
            Logger.debug(this, lock.getHardwareId(), "Removed %s from the list of failed downloads", lock.getLoggingIdentifier());
        }
    }

    public Observable<KeyChainUpdate> observe() {
        // hide stops subscribers from casting back to the subject and emitting. A PublishSubject
        // delivers only events that occur after subscription.
        return subject.hide();
    }

    public static class KeyChainUpdate {
        private final KeyChain keyChain;
        private final boolean thereIsMore;

        private KeyChainUpdate(KeyChain keyChain, boolean thereIsMore) {
            this.keyChain = keyChain;
            this.thereIsMore = thereIsMore;
        }

        public KeyChain getKeyChain() {
            return keyChain;
        }

        public boolean isThereMore() {
            return thereIsMore;
        }
    }

    /**
     * All five dependencies are required. build hands them to the private constructor, which
     * immediately uses requestFactory and twsMembership to create requests.
     */
    public static class Builder {
        private TwsMembership twsMembership;
        private Persistence persistence;
        private RequestFactory requestFactory;
        private KeyValidator keyValidator;
        private RealTimeClockManager rtcManager;

        public Builder(TwsMembership twsMembership, Persistence persistence, RequestFactory requestFactory, KeyValidator keyValidator, RealTimeClockManager rtcManager) {
            this.twsMembership = twsMembership;
            this.persistence = persistence;
            this.requestFactory = requestFactory;
            this.keyValidator = keyValidator;
            this.rtcManager = rtcManager;
        }

        public KeyChain build() {
            return new KeyChain(this);
        }
    }
}
