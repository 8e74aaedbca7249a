/*
 * Pairs an Android Bluetooth device with the last RSSI and GATT connection state recorded for it;
 * callers set both values rather than reading them from the device.
 */
package ca.dalvenia.teleporte.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.Locale;

public class ExtendedBluetoothDevice
{
    private BluetoothDevice bluetoothDevice = null;
    private int rssi = 0;
    /**
     * Starts disconnected; isConnected and isDisconnected can both be false when an intermediate
     * state such as connecting is stored.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;

    public ExtendedBluetoothDevice(BluetoothDevice device)
    {
        bluetoothDevice = device;
    }

    public int getConnectionState()
    {
        return connectionState;
    }

    public void setConnectionState(int connectionState)
    {
        this.connectionState = connectionState;
    }

    public int getRssi()
    {
        return rssi;
    }

    public void setRssi(int rssi)
    {
        this.rssi = rssi;
    }

    public String getName()
    {
        // Falls back to an empty string when there is no device or the device reports no name, so
        // toDebugString never prints null for the name.
        String name = "";
        if (bluetoothDevice != null && bluetoothDevice.getName() != null)
            name = bluetoothDevice.getName();
        return name;
    }

    public boolean isConnected()
    {
        return (connectionState == BluetoothGatt.STATE_CONNECTED);
    }

    public boolean isDisconnected()
    {
        return (connectionState == BluetoothGatt.STATE_DISCONNECTED);
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return bluetoothDevice;
    }

    public String getIdentifier()
    {
        // Needs a non-null device, unlike getName; the hardware address serves as the identifier.
        return bluetoothDevice.getAddress();
    }

    public String toDebugString()
    {
        return String.format(Locale.US,
                "[name=%s][identifier=%s][rssi=%d]",
                getName(), getIdentifier(), getRssi());
    }
}
