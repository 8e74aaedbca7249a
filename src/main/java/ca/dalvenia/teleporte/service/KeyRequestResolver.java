package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.managers.KeyChainManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class "resolves" lock references to key references
 */

public class KeyRequestResolver {
    /**
     * Maps locks to keys and tracks locks with a pending vicinity request, so each lock triggers
     * at most one server request until a key arrives or the download fails.
     */
    private final KeyValidator keyValidator;
    private final KeyChainManager keyChainManager;
    /**
     * A plain list that is not synchronized.
     */
    private List<Lock> serverRequests;

    public KeyRequestResolver(KeyChainManager keyChainManager) {
        serverRequests = new ArrayList<Lock>();
        this.keyChainManager = keyChainManager;
        this.keyValidator = keyChainManager.getKeyValidator();
    }

    /**
     * Returns the key and sets the currentKey variable if found. Makes a request to the server if
     * we couldn't find the key.
     *
     * @return the key found for the lock, or null
     */
    public Key setLockKey(Lock lock) {
        // Without a keychain, the lock loses both its key and its membership, and its observers
        // are notified.
        TwsMembership twsMembership = lock.getTwsMembership();
        KeyChain keyChain = keyChainManager.getKeyChain(twsMembership);

        if (keyChain == null) {
            Logger.error(this, lock.getHardwareId(),
                    "Failed to obtain keychain for account: %s",
                    twsMembership == null ? null : twsMembership.getLoggingIdentifier());
            lock.setCurrentKey(null);
            lock.setTwsMembership(null);
            lock.notifyObservers();
            return null;
        }

        Key lockKey = keyChain.getKeyForLock(lock);

        if (lockKey == null) {
            // Attempt to recover from a failed download by clearing it so a new request can be made.
            if (keyChain.getFailedDownloads().contains(lock)) {
                removeServerRequest(lock);
                keyChain.removeFailedDownload(lock);
            }

            // Request the key if there isn't already a pending request for it.
            if (!isRequestExisting(lock)) {
                addServerRequest(lock);
                Logger.debug(this, lock.getHardwareId(), "Requesting key from server for lock %s", lock.getLoggingIdentifier());
                keyChain.getKeyForLockInVicinity(lock);
            } else {
                Logger.debug(this, lock.getHardwareId(), "There is already a pending request to the server for lock %s", lock.getLoggingIdentifier());
            }
        } else {
            // A key was found, so any pending server request for this lock is no longer needed.
            if (serverRequests.size() > 0)
                removeServerRequest(lock);
        }

        lock.setCurrentKey(lockKey);

        if (lockKey == null) {
            Logger.info(this, lock.getHardwareId(), "No valid key found for lock %s", lock.getLoggingIdentifier());
            return null;
        }

        // A key that can configure but not unlock leaves the lock without a current key but with
        // the key's server configuration. A key that can do neither is removed and the chain
        // updated. Both cases still return the key.
        if (!keyValidator.canBeUsedToUnlock(lockKey, lock)) {
            Logger.warn(this, lock.getHardwareId(), "Key %s cannot be used on lock %s", lockKey.toDebugString(), lock.getLoggingIdentifier());

            lock.setCurrentKey(null);

            if (keyValidator.canBeUsedToConfigure(lockKey, lock)) {
                Logger.info(this, lock.getHardwareId(), "This key indicates we'll need to configure lock %s before we can use it",
                        lock.getLoggingIdentifier());
                lock.setServerConfiguration(lockKey.getServerConfiguration());
            } else {
                Logger.error(this, lock.getHardwareId(), "The key cannot be used to configure either");

                // Ask the keychain to discard that key.
                keyChain.remove(lockKey);
                keyChainManager.updateKeyChain();
            }
        }

        return lockKey;
    }

    /**
     * Adds the lock to a list of lock to which we made key requests.
     */
    private void addServerRequest(Lock lock) {
        if (!serverRequests.contains(lock)) {
            serverRequests.add(lock);
            Logger.debug(this, lock.getHardwareId(), "Added lock %s to pending server requests", lock.getLoggingIdentifier());
        }
    }

    private void removeServerRequest(Lock lock) {
        if (serverRequests.contains(lock)) {
            serverRequests.remove(lock);
            Logger.debug(this, lock.getHardwareId(), "Removed lock %s from pending server requests", lock.getLoggingIdentifier());
        }
    }

    /**
     * Looks up the chain by lock hardware id instead of by membership.
     */
    public KeyChain getKeyChainForLock(long hardwareId) {
        return keyChainManager.getKeyChain(hardwareId);
    }

    public boolean isRequestExisting(Lock lock) {
        return serverRequests.contains(lock);
    }
}
