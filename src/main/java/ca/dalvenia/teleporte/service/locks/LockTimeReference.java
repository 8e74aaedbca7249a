/*
 * Pairs a lock's clock reading with the server's and reports how far apart they are in seconds.
 */
package ca.dalvenia.teleporte.service.locks;

import java.util.Date;

public class LockTimeReference {
    private final Date lockTime;
    private final Date serverTime;

    public LockTimeReference(Date lockTime, Date serverTime) {
        this.lockTime = lockTime;
        this.serverTime = serverTime;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    /**
     * Each time is truncated to whole seconds before subtracting, so 10,999 ms and 12,001 ms give
     * |10 − 12| = 2; both dates must be non-null.
     */
    public long difference() {
        return Math.abs((this.lockTime.getTime() / 1000) - (this.serverTime.getTime() / 1000));
    }
}
