/*
 * Listener for a BLE scanner: it is told when scanning starts or stops, and when a device arrives
 * with its advertisement record.
 */
package ca.dalvenia.teleporte.service.bluetooth.scanners;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;

public interface BleScanCallbacks {
    void onScanStateChanged(boolean active);
    void onEndpointUpdated(ExtendedBluetoothDevice device, BleScanRecord scanRecord);
}
