/*
 * A Lock built from a Bluetooth device whose debug strings, short or full, are always empty.
 */
package ca.dalvenia.teleporte.service.locks;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;

public class LockDfu extends Lock {

    public LockDfu(ExtendedBluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    @Override
    public String toDebugString() {
        return "";
    }

    @Override
    public String toDebugString(boolean full) {
        return "";
    }

}
