package ca.dalvenia.teleporte.service;

/**
 * Pairs a lock's MAC address with its hardware id.
 */
public class LockRegistration {
    private String macAddress; // The MAC address of the lock represented by this registration
    private long hardwareId;

    /**
     * Leaves the MAC address null and the hardware id 0.
     */
    public LockRegistration() {};

    /**
     * Associates a lock's MAC address with its hardware ID.
     *
     * @param macAddress The unique identifier of the lock
     * @param hardwareId The hardware ID of the lock
     */
    public LockRegistration(String macAddress, long hardwareId) {
        this.macAddress = macAddress;
        this.hardwareId = hardwareId;
    }

    public String getMacAddress() { return macAddress; }
    public long getHardwareId() {
        return hardwareId;
    }
    public void setPersistentId(long persistentId) {  }
}
