/*
 * Scans through the BluetoothLeScanner API available from Lollipop. init extends the base check by
 * obtaining the native scanner from the adapter. startScanning and stopScanning then use that
 * scanner with one shared callback and the settings from BleScanSettings. The callback applies the
 * same checks as the older scanner: it rejects results while not scanning and results without a
 * scan record, device or name, then parses the raw bytes and calls reportUpdates. A scan failure
 * clears the scan state unless the platform reports the scan was already started.
 */
package ca.dalvenia.teleporte.service.bluetooth.scanners;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScannerLollipop extends BleScanner
{
    private BluetoothLeScanner nativeScanner = null;

    /**
     * One instance is used for both startScan and stopScan, since the platform identifies the scan
     * to stop by its callback.
     */
    private OwnScanCallback scanCallback = new OwnScanCallback();

    /**
     * Passed as null, so no platform-side filtering is requested; all manufacturer filtering
     * happens in reportUpdates.
     */
    private List<ScanFilter> scanFilters = null;
    /**
     * Chosen once, when the scanner is constructed, by SDK version.
     */
    private ScanSettings scanSettings = BleScanSettings.getSettings();

    @Override
    public boolean init()
    {
        boolean initialized = false;

        if(super.init())
        {
            if(null != bluetoothAdapter)
            {
                // The platform returns null here when Bluetooth is not on, so init reports failure
                // in that case as well.
                nativeScanner = bluetoothAdapter.getBluetoothLeScanner();

                Logger.debug(this, "Initialized Lollipop scanner: " + String.valueOf(nativeScanner != null));

                initialized = nativeScanner != null;
            }
        }

        return initialized;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScanning(int timeout)
    {
        // nativeScanner is set only by a successful init, so init must succeed before this is
        // called.
        if(!isScanning())
        {
            nativeScanner.startScan(scanFilters,
                                    scanSettings,
                                    scanCallback);
            // startScan reports errors only asynchronously. The state is therefore set to true at
            // once, and onScanFailed resets it if the start fails.
            setScanning(true);
            Logger.debug(this, "Started Lollipop scanning");
        }
        else
        {
            Logger.debug(this,"Tried to start Lollipop scanner while already scanning");
        }
    }

    @Override
    public void stopScanning()
    {
        if(isScanning())
        {
            nativeScanner.stopScan(scanCallback);
            setScanning(false);
            Logger.debug(this, "Stopped Lollipop scanning");
        }
        else
        {
            Logger.debug(this,"Tried to stop Lollipop scanner while already stopped");
        }
    }

    @Override
    public boolean isInitialized()
    {
        return super.isInitialized() && nativeScanner != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class OwnScanCallback extends ScanCallback
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Results can still arrive after stopScanning has cleared the state; they are dropped
            // here.
            if(!isScanning())
            {
                Logger.debug(this, "Received scan results while not scanning");
                return;
            }

            super.onScanResult(callbackType, result);

            BleScanRecord ownScanRecord;

            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null)
            {
                Logger.error(this, "No scan record provided in this advertisement");
                return;
            }

            Logger.verbose(this, "Scan record: %s",Utilities.hexStringFromByteArray(scanRecord.getBytes()));

            BluetoothDevice device = result.getDevice();
            if (device == null)
            {
                Logger.error(this, "No device provided in this advertisement");
                return;
            }

            if(null == device.getName() || device.getName().isEmpty())
            {
                Logger.verbose(this, "Scan record did not include a name. Can't trust it.");
                return;
            }

            ExtendedBluetoothDevice ownDevice;
            // Parses the raw advertisement bytes rather than using the platform's parsed
            // ScanRecord, so both scanners feed reportUpdates the same BleScanRecord form.
            ownScanRecord = BleScanRecord.parseFromBytes(scanRecord.getBytes());

            if (ownScanRecord != null)
            {
                ownDevice = new ExtendedBluetoothDevice(device); // copy bluetooth device
                ownDevice.setRssi(result.getRssi());
                reportUpdates(ownDevice, ownScanRecord);
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);
            // The settings never set a report delay, so batched delivery is not expected; results
            // here are only logged.
            Logger.warn(this, "Unexpected batch scan results");
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
            Logger.error(this, "Scanning failed. Reason: " + errorMessage(errorCode));
            // SCAN_FAILED_ALREADY_STARTED means a scan is still running, so the state stays true;
            // any other code means no scan is active.
            if(errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED)
            {
                setScanning(false);
            }
        }

        /**
         * Maps the known ScanCallback error constants to their names for the log; any other code
         * prints as UNKNOWN.
         */
        private String errorMessage(int errorCode)
        {
            switch(errorCode)
            {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    return "SCAN_FAILED_ALREADY_STARTED";
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    return "SCAN_FAILED_FEATURE_UNSUPPORTED";
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    return "SCAN_FAILED_INTERNAL_ERROR";
                default:
                    return "UNKNOWN";

            }
        }
    }
}
