/*
 * Answers capability and timing questions about one Lock from its configurations, last-seen time
 * and open timer. Version thresholds use String.compareTo, comparing text character by character:
 * "3.4" passes "3.38" since '4' > '3'. A missing configuration or version becomes "", which fails
 * every "at least" check.
 */
package ca.dalvenia.teleporte.service.locks;

import ca.dalvenia.teleporte.service.enums.LockType;
import ca.dalvenia.teleporte.service.lockstasy.resources.Configuration;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.timers.LockOpenTimer;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.Date;

public class LockDescriptor {


    private final Lock lock;
    /**
     * A null lock is only logged; most methods then dereference it.
     */
    public LockDescriptor(Lock lock) {
        if ( lock == null) {
            Logger.error(this, "LockDescriptor not properly configured");
        }
        this.lock = lock;
    }

    public boolean supportsFingerPrinting() {
        String version = getFirmwareVersion();
        if ( version.compareTo("5.0") >= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Gives 100 when the firmware text is at least "5.0", otherwise 15.
     */
    public int getElogMaxSize() {
        String version = getFirmwareVersion();
        if (version.compareTo("5.0") >= 0 ) {
            return 100;
        }
        return 15;
    }

    /**
     * Returns "" when the configuration or its version is null.
     */
    private String getFirmwareVersion() {
        Configuration configuration = lock.getHardwareConfiguration();
        if (configuration != null ) {
            String version = configuration.getFirmwareVersionCurrent();
            if ( version != null) {
                return version;
            }
        } else {
            Logger.error(this, "Invalid configuration object");
        }
        return "";
    }

    /**
     * True once over 20000 ms have passed since lastSeen, which must be set: seen 25 s ago gives
     * true, exactly 20 s gives false.
     */
    public boolean isLost() {
        long twentySeconds = 20000;
        long ms = new Date().getTime() - getLastSeenTimestamp().getTime();
        return (twentySeconds < ms );
    }

    public Date getLastSeenTimestamp() {
        return lock.getLastSeen();
    }

    /**
     * Requires a server configuration; padlocks get 5, other types 7.
     */
    public int getRelatchTime() {
        if ( lock.getServerConfiguration().getLockType() == LockType.PADLOCK ) {
            return 5;
        }
        return 7;
    }

    /**
     * Any positive unlatch-by-default value means true; no server configuration means false.
     */
    public boolean unlatchByDefault() {
        ServerConfiguration config = lock.getServerConfiguration();
        if ( config != null ) {
            return config.getUnlatchByDefault() > 0 ? true : false;
        }
        return false;
    }

    public boolean supportsSecureConfigurations() {
        String version = getFirmwareVersion();
        if ( version.compareTo("3.38") >= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Pending when the next server key value is non-null and non-empty.
     */
    public boolean isPendingPublicKeyRotation() {
        ServerConfiguration config = lock.getServerConfiguration();
        return ( config != null && config.
                    getNextServerKeyValue() != null &&
                    !config.
                    getNextServerKeyValue().
                    isEmpty());
    }

    public boolean isSecured() {
        if (lock == null) {
            return false;
        }

        HardwareConfiguration hwc = lock.getHardwareConfiguration();
        if ( hwc == null ) {
            return  false;
        }
        String version = getFirmwareVersion();
        // Textual comparison: "" and "3.20" itself take the latch-only branch.
        if ( version.compareTo("3.20") <= 0) {
            // Older firmware only reports the latch state
            return hwc.isLatched();
        }
        return hwc.isLocked() && hwc.isLatched();
    }

    public boolean isAutoAdvertising() {
        if (lock.getServerConfiguration() == null ) {
            return false;
        }
        // Only padlocks whose hardware configuration reports auto-advertising qualify.
        return ((lock.getServerConfiguration().getLockType() == LockType.PADLOCK) && (lock.getHardwareConfiguration() != null) && (lock.getHardwareConfiguration().isAutoAdvertising()));
    }

    /**
     * Always true without an open timer; otherwise over 3600000 ms (one hour) must have passed
     * since last seen.
     */
    public boolean canCurateDelayedOpen() {
        LockOpenTimer timer = lock.getLockOpenTimer();
        if ( timer == null) {
            return true;
        }
        long hour = 3600000 /*ms*/;
        long ms = new Date().getTime() - getLastSeenTimestamp().getTime();
        return hour < ms;
    }

    /**
     * Fixed 20 seconds, the span isLost uses as 20000 ms.
     */
    public int aliveTimeInSeconds() {
        return 20;
    }

}
