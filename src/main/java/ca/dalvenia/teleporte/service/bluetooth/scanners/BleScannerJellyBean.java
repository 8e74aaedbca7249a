/*
 * Scans through the pre-Lollipop BluetoothAdapter.startLeScan API, acting as its own
 * LeScanCallback. startScanning and stopScanning guard against a null adapter and a repeated call,
 * and record the outcome with setScanning. onLeScan drops unnamed devices and late results, parses
 * the raw record, and passes a copy of the device with its RSSI to reportUpdates.
 */
package ca.dalvenia.teleporte.service.bluetooth.scanners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

public class BleScannerJellyBean extends BleScanner implements BluetoothAdapter.LeScanCallback
{
    @Override
    public void startScanning(int timeout)
    {
        // bluetoothAdapter is set only by init, so init must run first.
        if(null == bluetoothAdapter)
        {
            Logger.error(this, "Won't be able to scan with a null adapter");
            return;
        }

        if(!isScanning())
        {
            Logger.debug(this,"Ble scanner going into scanning mode");
            boolean result = bluetoothAdapter.startLeScan(this);
            Logger.debug(this,"Scanning successfully started? %s",String.valueOf(result));
            // The scan state follows the platform's return value. A refused start leaves
            // isScanning false, so a later call can retry.
            setScanning(result);
        }
        else
        {
            Logger.error(this,"Ble scanner already scanning, no need to start again");
        }
    }

    @Override
    public void stopScanning()
    {
        if(null == bluetoothAdapter)
        {
            Logger.error(this, "Cannot stop scanning when the adapter is null");
            return;
        }

        // When the adapter is not on, this returns without calling stopLeScan and leaves the
        // recorded scan state unchanged.
        if(bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
        {
            Logger.error(this, "Cannot stop scanning when the adapter is not ON");
            return;
        }

        if(isScanning())
        {
            bluetoothAdapter.stopLeScan(this);
            setScanning(false);
        }
        else
        {
            Logger.error(this,"Ble scanner already stopped");
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        Logger.verbose(this, "Scan record: %s", Utilities.hexStringFromByteArray(scanRecord));

        // Only devices that advertise a name are considered
        if(null != device.getName() && !device.getName().isEmpty())
        {
            // Ignore results that arrive after scanning was stopped
            if(isScanning())
            {
                ExtendedBluetoothDevice ownBluetoothDevice;
                BleScanRecord ownScanRecord;
                ownScanRecord = BleScanRecord.parseFromBytes(scanRecord);

                // parseFromBytes returns null only for a null scanRecord. A malformed record still
                // arrives here, and reportUpdates then drops it for lacking a manufacturer id.
                if (null != ownScanRecord)
                {
                    ownBluetoothDevice = new ExtendedBluetoothDevice(device); // copy bluetooth device
                    ownBluetoothDevice.setRssi(rssi);
                    reportUpdates(ownBluetoothDevice, ownScanRecord);
                }
            }
            else
            {
                Logger.debug(this,"Received scan results while not scanning");
            }
        }
        else
        {
            Logger.verbose(this, "Scan record did not include a name. Can't trust it.");
        }
    }
}
