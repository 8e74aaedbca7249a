/*
 * Shared base for BLE scanning. A lazily created singleton picks the Lollipop or JellyBean
 * subclass by SDK version, init obtains the default adapter, and the subclass starts and stops the
 * platform scan. Platform callbacks in the subclasses hand each parsed advertisement to
 * reportUpdates. It filters by manufacturer id, scan state and the optional PacketManager before
 * publishing an EndpointUpdate to observers. Scan state lives in a BehaviorSubject so isScanning
 * always has a current value, and the radio watcher clears it when Bluetooth is turned off.
 */
package ca.dalvenia.teleporte.service.bluetooth.scanners;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.managers.PacketManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

public abstract class BleScanner
{
    /**
     * Created on the first getScanner call and reused afterwards.
     */
    private static BleScanner bleScanner = null;

    protected BluetoothAdapter bluetoothAdapter = null;

    /**
     * Starts at false so isScanning can unbox a value before any scan has run.
     */
    private BehaviorSubject<Boolean> scanSubject = BehaviorSubject.createDefault(false);
    /**
     * Delivers each update only to subscribers present at that moment; earlier updates are not
     * replayed.
     */
    private PublishSubject<EndpointUpdate> endpointSubject = PublishSubject.create();

    private PacketManager packetManager = null;

    public static BleScanner getScanner()
    {
        if(bleScanner == null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                bleScanner = new BleScannerLollipop();
            }
            else
            {
                bleScanner = new BleScannerJellyBean();
            }
        }

        return bleScanner;
    }

    /**
     * Initialize scanner
     */
    public boolean init()
    {
        // Get a reference to the bluetooth adapter.
        if(null == bluetoothAdapter)
        {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        Logger.debug("Bluetooth adapter set: %s and enabled: %s",
                String.valueOf(bluetoothAdapter != null),
                (bluetoothAdapter != null && bluetoothAdapter.isEnabled()));

        // Returns true only when an adapter exists and is enabled. A present but disabled adapter
        // is kept, so a later call can succeed once the radio is on.
        return (null != bluetoothAdapter && bluetoothAdapter.isEnabled());
    }

    public abstract void startScanning(int timeout);
    public abstract void stopScanning();

    /**
     * Main method of conveying updates from the scanner. Filters out unneeded manufacturers IDs
     */
    public void reportUpdates(ExtendedBluetoothDevice device, BleScanRecord scanRecord)
    {
        // A record from a failed parse has no manufacturer ids and is dropped by the length check
        // below.
        int[] manufacturerIds = scanRecord.getManufacturerIds();

        int[] profileManufacturerIds = GattProfile.getManufacturerIds();


        boolean foundMatch = false;
        // Exactly one manufacturer field is required; packets with none or with several return
        // without logging.
        if(manufacturerIds.length == 1)
        {
            int scanRecordManufacturerId = manufacturerIds[0];
            for(int profileManufacturerId : profileManufacturerIds)
            {
                if(scanRecordManufacturerId == profileManufacturerId)
                {
                    foundMatch = true;
                    break;
                }
            }

            if(!foundMatch)
            {
                Logger.verbose(this, "Some other bluetooth device found that we don't care about");
                return;
            }
        }
        else
        {
            return;
        }

        // Checked after the manufacturer filter, so unrelated devices never produce the
        // not-scanning log.
        if(!isScanning())
        {
            Logger.debug(this, "Device: %s tried to update the endpoint while not scanning",
                    device.getName());
            return;
        }

        if(null != packetManager)
        {
            // When a PacketManager is set, it decides from the device identifier and the raw bytes
            // whether this packet passes. Without one, every matching packet is published.
            if(packetManager.shouldPassThrough(device.getIdentifier(), scanRecord.getBytes()))
            {
                endpointSubject.onNext(new EndpointUpdate(device, scanRecord));
            }
            else
            {
                Logger.debug(this, "Similar packet for %s received too fast. Ignoring as noise...", device.getName());
            }
        }
        else
        {
            endpointSubject.onNext(new EndpointUpdate(device, scanRecord));
        }
    }

    /**
     * A discovered device together with its parsed scan record.
     */
    public static class EndpointUpdate
    {
        public final ExtendedBluetoothDevice device;
        public final BleScanRecord scanRecord;

        public EndpointUpdate(ExtendedBluetoothDevice device, BleScanRecord scanRecord)
        {
            this.device = device;
            this.scanRecord = scanRecord;
        }
    }

    /**
     * Listen to any changes in the Bluetooth radio itself.
     */
    public void monitorBtRadio(Context context)
    {
        // Each call registers a new receiver on the given context.
        BtWatcher btWatcher = new BtWatcher();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(btWatcher, intentFilter);
    }

    private class BtWatcher extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(null != action && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Logger.info(this, "BT adapter state changed: %d", adapterState);

                // Only STATE_OFF changes the scan state; turning the radio back on does not
                // restart scanning.
                if(adapterState == BluetoothAdapter.STATE_OFF)
                {
                    BleScanner.this.setScanning(false);
                }
            }
        }
    }

    public void setPacketManager(PacketManager packetManager)
    {
        this.packetManager = packetManager;
    }

    /*****
     ** Convenience / Facilitation methods
     *****/

    public void setScanning(boolean scanning)
    {
        // Emits only on an actual change, so repeated calls with the same value neither notify
        // subscribers nor log.
        if (scanSubject.getValue() != scanning)
        {
            scanSubject.onNext(scanning);

            Logger.debug(this, "BleScanner scan state changed to :  " + isScanning());
        }
    }

    public boolean isScanning()
    {
        return scanSubject.getValue();
    }

    public boolean isInitialized()
    {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public Observable<EndpointUpdate> observeEndpointUpdates()
    {
        // hide() keeps callers from casting the result back to the subject and pushing updates
        // themselves.
        return endpointSubject.hide();
    }
}
