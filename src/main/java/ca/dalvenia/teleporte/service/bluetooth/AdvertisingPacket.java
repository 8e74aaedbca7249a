/*
 * Wraps a raw advertising payload with its capture time, so two captures can be matched as one
 * advertisement seen within a time window.
 */
package ca.dalvenia.teleporte.service.bluetooth;

import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Date;

public class AdvertisingPacket
{
    byte[] packet = null;
    long timestamp = 0;
    public AdvertisingPacket(byte[] packet)
    {
        this.packet = packet;
        timestamp = new Date().getTime();
    }

    public boolean isSimilar(AdvertisingPacket otherPacket, long timeDelta)
    {
        if (otherPacket == null)
            return false;

        String packetString = Utilities.hexStringFromByteArray(packet);
        String otherPacketString = Utilities.hexStringFromByteArray(otherPacket.packet);
        if (!otherPacketString.equalsIgnoreCase(packetString))
            return false;
        // Order doesn't matter: captures at 1000 and 1400 ms give 400, which counts as similar
        // when timeDelta is 400 or more.
        long timestampDelta = Math.abs(timestamp - otherPacket.timestamp);
        return (timestampDelta <= timeDelta);
    }
}
