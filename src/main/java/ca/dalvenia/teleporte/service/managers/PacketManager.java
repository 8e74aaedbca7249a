package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.bluetooth.AdvertisingPacket;
import ca.dalvenia.teleporte.service.locks.Lock;

import java.util.HashMap;
import java.util.Map;

/**
 * Packet manager is used to store packet data and to check if it's too soon to push a new advertising packet update
 * to the current lock's component.
 */
public class PacketManager {
    /**
     * Plain HashMap with no locking, so calls must not run concurrently.
     */
    private HashMap<String, AdvertisingPacket> packets;
    // Throttle rate being in milliseconds
    private int throttleRate;

    public PacketManager() {
        this.packets = new HashMap<>();
        // Passed to AdvertisingPacket.isSimilar as a window in milliseconds.
        this.throttleRate = 1000;
    }

    /**
     * Receives a lock's ebd and byte array corresponding to the latest packet broadcasted.
     * It then compares the packet to what is already stored in this manager to check whether or not
     * the packet is too similar to what we already stored as per the throttle rate
     * @param lockIdentifier : The ebd's identifier used to find the packet locally
     * @param rawData : The byte array broadcasted with the advertising packet
     * @return whether or not the new packet is significantly different to the old packet
     */
    public boolean shouldPassThrough(String lockIdentifier, byte[] rawData) {
        AdvertisingPacket compared = new AdvertisingPacket(rawData);
        // The lookup ignores case, but put and remove use the exact key. Identifiers differing
        // only in case can both be stored, and this returns whichever matches first.
        AdvertisingPacket old = getPreviousAdvertisingPacket(lockIdentifier);
        // old is null for the first packet from a lock.
        boolean isSimilarPacket = compared.isSimilar(old, throttleRate);
        // If we decide to store the new packet, update the hashmap entry for that key
        if (!isSimilarPacket) {
            // Only passed-through packets are stored, so later packets are compared with the last
            // one passed, not the last one received.
            packets.put(lockIdentifier, compared);
        }

        return !isSimilarPacket;
    }

    /**
     * Once we have disconnected the lock and no longer need to compare its packets, we are
     * required to delete its value from the hashmap
     * @param lock : Lock to delete packet from
     */
    public void clear(Lock lock) {
        packets.remove(lock.getEBD().getIdentifier());
    }

    /**
     * Removes all packets from the hashmap
     */
    public void purge() {
        packets.clear();
    }

    /**
     * Find the previous advertising packet related to the identifier. If it cannot find any,
     * it will return null.
     * @param lockIdentifier : String identifier found in an ebd
     * @return AdvertisingPacket that was already stored locally.
     */
    private AdvertisingPacket getPreviousAdvertisingPacket(String lockIdentifier) {
        for (Map.Entry<String, AdvertisingPacket> entry: packets.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(lockIdentifier)) {
                return packets.get(entry.getKey());
            }
        }

        return null;
    }
}
