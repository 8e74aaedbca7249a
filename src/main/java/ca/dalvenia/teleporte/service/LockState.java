/*
 * Mutable holder for one lock's last known state: its membership id, hardware id, name and locked
 * flag, each set and read on its own with no validation.
 */
package ca.dalvenia.teleporte.service;

public class LockState {
    private String membershipId;
    private long hardwareId;
    private String lockName;
    private boolean locked;

    public void setMembershipId(String membershipId) { this.membershipId = membershipId; }
    public void setHardwareId(long hardwareId) {
        this.hardwareId = hardwareId;
    }
    public void setLockName(String lockName) {
        this.lockName = lockName;
    }
    /**
     * Setting true marks the lock as locked; a new LockState starts unlocked, with a null name and
     * a null membership.
     */
    public void setIsLocked(boolean locked) {
        this.locked = locked;
    }

    public String getMembershipId() {
        return membershipId;
    }

    public long getHardwareId() {
        return hardwareId;
    }

    public String getLockName() {
        return lockName;
    }

    public boolean isLocked() {
        return locked;
    }
}
