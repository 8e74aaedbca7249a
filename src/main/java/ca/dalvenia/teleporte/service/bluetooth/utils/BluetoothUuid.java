/*
 * Turns advertised service UUID bytes of length 2, 4 or 16 into a ParcelUuid. Short forms are
 * placed into the standard Bluetooth base UUID, and any other length or null is rejected with an
 * IllegalArgumentException.
 */
package ca.dalvenia.teleporte.service.bluetooth.utils;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Service UUIDs as advertised: 16- and 32-bit short forms on the Bluetooth base UUID, or a full
 * 128-bit UUID, all little-endian.
 */
public final class BluetoothUuid {

    private static final UUID BASE = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    private BluetoothUuid() {
    }

    public static ParcelUuid parseUuidFrom(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("uuid bytes are null");
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        switch (bytes.length) {
            case 2:
                // The mask stops sign extension: the bytes 0x0F 0x18 read as 0x180F, giving
                // 0000180F-0000-1000-8000-00805F9B34FB. Without the mask, 0xFFFF would become -1.
                return shortUuid(buffer.getShort() & 0xFFFFL);
            case 4:
                return shortUuid(buffer.getInt() & 0xFFFFFFFFL);
            case 16:
                // A little-endian 128-bit UUID holds its high half in the last eight bytes, so the
                // longs are read from offset 8 first and offset 0 second.
                return new ParcelUuid(new UUID(buffer.getLong(8), buffer.getLong(0)));
            default:
                throw new IllegalArgumentException("uuid length " + bytes.length + " is not 2, 4 or 16");
        }
    }

    private static ParcelUuid shortUuid(long value) {
        return new ParcelUuid(new UUID(BASE.getMostSignificantBits() + (value << 32), BASE.getLeastSignificantBits()));
    }
}
