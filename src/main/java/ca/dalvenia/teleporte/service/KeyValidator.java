/*
 * Decides whether a Lockstasy key is active, inside its time window, and fit for a given lock. Key
 * times are seconds scaled by 1000 and compared against a millisecond clock. That clock comes from
 * the real-time clock manager, or from system time before the manager has a clock. validTill
 * limits use, the later validTillActual limits when a key is discarded, and the gap between them
 * drives lease-extension eligibility.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.resources.Configuration;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.managers.RealTimeClockManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.RealTimeClock;

/**
 * KeyValidator provides validation logic for Lockstasy keys.
 *
 * Single responsibility: key eligibility and validity checks.
 */
public class KeyValidator {
    private final RealTimeClockManager rtcManager;

    public KeyValidator(RealTimeClockManager rtcManager) {
        this.rtcManager = rtcManager;
    }

    public boolean isExpired(Key key) {
        // A null key counts as expired. Example: validTill 1000 s becomes 1,000,000 ms, so a clock
        // at 1,000,001 ms reports expired while exactly 1,000,000 does not.
        return key == null || getCurrentTimeMillis() > key.getValidTill() * 1000L;
    }

    public boolean isActuallyExpired(Key key) {
        // Same test against validTillActual, the outer limit used by shouldDiscard.
        return key == null || getCurrentTimeMillis() > key.getValidTillActual() * 1000L;
    }

    public boolean isValid(Key key) {
        // Only the ACTIVE status code (0) passes; DELETED and EXPIRED codes and null keys fail.
        return key != null && key.getActiveStatus() == KeyStatus.ACTIVE.toInt();
    }

    public boolean shouldDiscard(Key key) {
        // A key that is past validTill but not past validTillActual is kept, which leaves room for
        // a lease extension.
        return !isValid(key) || isActuallyExpired(key);
    }

    public boolean canBeUsedNow(Key key) {
        if (key == null) return false;
        // Reaching validFrom exactly counts as started, because the comparison is strict.
        boolean isInFuture = getCurrentTimeMillis() < key.getValidFrom() * 1000L;
        return isValid(key) && !isExpired(key) && !isInFuture;
    }

    public boolean canBeUsedLater(Key key) {
        if (key == null) return false;
        boolean isInFuture = getCurrentTimeMillis() < key.getValidFrom() * 1000L;
        return isValid(key) && !isExpired(key) && isInFuture;
    }

    public boolean canBeUsedToUnlock(Key key, Lock lock) {
        if (key == null || lock == null) return false;
        ServerConfiguration serverConfiguration = key.getServerConfiguration();
        HardwareConfiguration hardwareConfiguration = lock.getHardwareConfiguration();
        if (serverConfiguration == null || hardwareConfiguration == null) return false;
        // Ownership is checked before configuration, so a key for another lock returns false
        // without logging a mismatch warning.
        if (!belongsToLock(key, lock)) return false;
        return matchesConfiguration(key, lock);
    }

    public boolean canBeUsedToConfigure(Key key, Lock lock) {
        if (key == null || lock == null) return false;
        Configuration serverConfiguration = key.getServerConfiguration();
        Configuration hardwareConfiguration = lock.getHardwareConfiguration();
        if (serverConfiguration == null || hardwareConfiguration == null) return false;
        if (!belongsToLock(key, lock)) return false;
        // A key with a newer or equal configuration number may configure the lock, whereas
        // unlocking needs an exact match.
        return (serverConfiguration.getConfiguration() >= hardwareConfiguration.getConfiguration());
    }

    public boolean belongsToLock(Key key, Lock lock) {
        if (lock == null || key == null) return false;
        Configuration serverConfiguration = key.getServerConfiguration();
        // Compared with ==, so the server configuration id and the lock hardware id must be
        // identical numbers.
        return serverConfiguration != null && (serverConfiguration.getId() == lock.getHardwareId());
    }

    /**
     * Determines if a key is eligible for lease extension: its valid_till_actual date must be
     * later than its valid_till date, and the current time must be within 24 hours of (or past)
     * the valid_till date.
     *
     * @param key The Lockstasy key to check
     * @return true if the key should be in eligible for lease extension state
     */
    public boolean isEligibleForLeaseExtension(Key key) {
        if (key == null) return false;
        if (key.getValidTillActual() <= key.getValidTill()) return false;

        long nowUnix = (getCurrentTimeMillis() / 1000L);

        // Example: validTill 100000 and validTillActual 200000 give 100000 - 86400 = 13600, so any
        // now of 13600 or later is eligible, including a now already past validTill.
        return key.getValidTill() - 24 * 60 * 60 <= nowUnix;
    }

    private boolean matchesConfiguration(Key key, Lock lock) {
        if (key == null || lock == null) return false;

        Configuration serverConfiguration = key.getServerConfiguration();
        Configuration hardwareConfiguration = lock.getHardwareConfiguration();

        if (serverConfiguration == null || hardwareConfiguration == null) return false;

        if (serverConfiguration.getConfiguration() != hardwareConfiguration.getConfiguration()) {
            Logger.warn(this, "Key configuration doesn't match. Lock=%d Key=%d",
                    hardwareConfiguration.getConfiguration(),
                    serverConfiguration.getConfiguration());
            return false;
        }

        return true;
    }

    private long getCurrentTimeMillis() {
        RealTimeClock realTimeClock = rtcManager.getRealTimeClock();
        if (realTimeClock != null) {
            return realTimeClock.getCurrentTime().getTime();
        }

        // Reached while the manager has no clock yet, so results then depend on the device's
        // system time.
        Logger.debug(this, "RTCManager not fully initialized yet - using system time for key validation");
        return System.currentTimeMillis();
    }

    private enum KeyStatus {
        ACTIVE(0),
        DELETED(1),
        EXPIRED(2);

        private int value = 0;

        KeyStatus(int value) { this.value = value; }
        public int toInt() { return value; }
    }
}
