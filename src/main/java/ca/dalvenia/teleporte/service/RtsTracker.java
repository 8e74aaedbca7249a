/*
 * Keeps the latest status of one lock and turns it into a RealTimeStatus on demand. update()
 * replaces the lock, status type, hex data and fingerprints and marks the tracker dirty. It also
 * refreshes the trusted time, but only when the clock manager has a trusted clock. The dirty flag
 * and pushedAt change only through their setters, and toRts() reads the current state without
 * changing it.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.RealTimeClockManager;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Locale;

public class RtsTracker {

    private int eventType;
    private boolean dirty;
    private String data;
    private TeleporteFingerprints fingerprints;
    private long trustedTime;
    private long pushedAt;
    private Lock lock;
    private RealTimeClockManager realTimeClockManager;

    public RtsTracker(Lock lock, RealTimeClockManager clockMgr) {
        this.lock = lock;
        realTimeClockManager = clockMgr;
        // -1 marks a tracker that has not been pushed. toDebugString shows "unavail" for any value
        // of 0 or less.
        pushedAt = -1;
        fingerprints = lock.getTeleporteFingerprints();
        // A new tracker starts at status type 1 with the lock's current data, and it is not dirty.
        eventType = 1;
        data = lock.getHexMgfData();
    }

    public RealTimeStatus toRts() {
        RealTimeStatus.Builder builder = new RealTimeStatus.Builder();

        builder.setHardwareId(this.lock.getHardwareId());
        builder.setStatusType(this.eventType);
        builder.setRawData(this.data);
        // The lock must have a membership, since its id is read without a null check.
        builder.setMembershipId(this.lock.getTwsMembership().getId());
        // The fingerprint bytes are sent as hex text.
        builder.setFingerprints(Utilities.hexStringFromByteArray(fingerprints.getFingerprintData()));

        RealTimeStatus rts = builder.build();

        // Only a positive trusted time is copied. Otherwise the report keeps 0, as it also does
        // for createdAt and updatedAt, which are never set here.
        if (this.trustedTime > 0) {
            rts.setTrustedTime(this.trustedTime);
        }

        // drop the leading 4 hex characters of a 30-character payload
        if (rts.getRawData().length() == 30) {
            // Raw data of any other length, such as 26 characters, passes through unchanged.
            rts.setRawData(rts.getRawData().substring(4));
        }

        return rts;
    }

    //////////////////////////////////////////////////////
    // Getters
    //////////////////////////////////////////////////////

    public int getEventType() {
        return eventType;
    }

    public String getData() {
        return data;
    }

    public Lock getLock() {
        return lock;
    }

    /////////////////////////////////////////////////////////////
    // Setters
    /////////////////////////////////////////////////////////////

    public void setIsDirty(boolean isDirty) {
        dirty = isDirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setPushedAt(long pushedAt) {
        this.pushedAt = pushedAt;
    }

    public long getPushedAt() {
        return pushedAt;
    }

    public void update(Lock lockInfo, int status) {
        lock = lockInfo;
        eventType = status;
        data = lockInfo.getHexMgfData();
        fingerprints = lockInfo.getTeleporteFingerprints();
        dirty = true;
        // If there is no clock or it is not trusted, the previous trustedTime remains, so a later
        // report can carry an older trusted time.
        if (realTimeClockManager.getRealTimeClock() != null) {
            if (realTimeClockManager.getRealTimeClock().isTrusted()) {
                trustedTime = realTimeClockManager.getRealTimeClock().getCurrentTime().getTime();
            }
        }
    }

    public String toDebugString() {
        // pushedAt and trustedTime are in milliseconds and are divided by 1000 before formatting.
        return String.format(Locale.US, "[type=%d] [dirty=%s] [pushedAt=%s] [trustedTime=%s]",
                eventType,
                dirty,
                pushedAt > 0 ? Utilities.longTimeToString(pushedAt / 1000) : "unavail",
                trustedTime > 0 ? Utilities.longTimeToString(trustedTime / 1000) : "unavail"
        );
    }
}
