/*
 * An immutable record of one GATT operation, built only by the three factories, which pair each
 * type with its value. Readers switch on getType and use getValue only for WRITE.
 */
package ca.dalvenia.teleporte.service.bluetooth.profiles;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One queued GATT operation on a characteristic: a read, a write of a value, or enabling its
 * notifications.
 */
public class GattRequest {

    public enum Type { READ, WRITE, ENABLE_NOTIFICATIONS }

    private final Type type;
    private final BluetoothGattCharacteristic characteristic;
    /**
     * Null for READ and ENABLE_NOTIFICATIONS. For WRITE it is the caller's array, stored as given
     * and returned as the same array by getValue.
     */
    private final byte[] value;

    /**
     * The constructor is private so that the type and value can only come in the combinations the
     * factories make.
     */
    private GattRequest(Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
        this.type = type;
        this.characteristic = characteristic;
        this.value = value;
    }

    public static GattRequest newReadRequest(BluetoothGattCharacteristic characteristic) {
        return new GattRequest(Type.READ, characteristic, null);
    }

    public static GattRequest newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
        return new GattRequest(Type.WRITE, characteristic, value);
    }

    public static GattRequest newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
        return new GattRequest(Type.ENABLE_NOTIFICATIONS, characteristic, null);
    }

    public Type getType() {
        return type;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public byte[] getValue() {
        return value;
    }
}
