/*
 * Receives Android GATT callbacks for one connection and forwards each outcome to a GattProfile by
 * posting tasks to a Handler on the main looper. Connection changes become connected, disconnected
 * or broken. Service discovery checks the discovered UUIDs against the profile, then finishes or
 * fails its initialization. Characteristic reads, writes and notifications go to
 * handleCharacteristicUpdates tagged with a CharacteristicUpdateType, and descriptor writes signal
 * finishedWriting. Every posted task runs on the same looper, so the profile sees these events one
 * at a time, in the order they were posted.
 */
package ca.dalvenia.teleporte.service.bluetooth.profiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class BleGattCallback extends BluetoothGattCallback
{
    //PUBLIC ---------------------------------------------------------------------
    public BleGattCallback(GattProfile profile)
    {
        // This profile receives all events, and it is also the monitor that the characteristic and
        // descriptor callbacks hold while posting.
        this.profile = profile;
    }

    //BluetoothGattCallback ------------------------------------------------------
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
    {
        super.onConnectionStateChange(gatt, status, newState);

        // The callback thread only builds and posts this task; the profile itself is touched on
        // the main looper.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Only a successful connect counts as connected; a connect with an error status,
                // or a connecting or disconnecting state, falls through and changes nothing.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                {
                    profile.setConnected();
                    Logger.info(this, String.format("%s: Connected", gatt.getDevice().getName()));
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // A disconnect with GATT_SUCCESS is treated as orderly; any other status is
                    // reported as a broken connection.
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        profile.setDisconnected();
                        Logger.info(this, String.format("%s: Disconnected", gatt.getDevice().getName()));
                    }
                    else
                    {
                        profile.setConnectionBroken();
                        Logger.info(this, String.format("%s: Connection broken", gatt.getDevice().getName()));
                    }
                }
            }
        };

        handler.post(runnable);
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
    {
        super.onServicesDiscovered(gatt, status);

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    List<BluetoothGattService> serviceList = gatt.getServices();
                    List<String> identifierList = new ArrayList<String>();
                    for (BluetoothGattService service : serviceList)
                    {
                        // UUIDs are upper-cased because profiles compare them by exact string
                        // equality, for example with List.contains in LockProfile.
                        identifierList.add(service.getUuid().toString().toUpperCase());
                    }

                    Logger.debug(this, "Discovered services: " + identifierList);

                    // The full list is passed, so for LockProfile a device may expose extra
                    // services as long as the four required ones are present.
                    if (profile.supportsServices(identifierList))
                        profile.finishInitialization();
                    else
                    {
                        Logger.warn(this, "Current profile doesn't support this service set");
                        profile.failedToInitialize();
                    }
                }
                else
                    profile.failedToInitialize();
            }
        };
        handler.post(runnable);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
    {
        super.onCharacteristicRead(gatt, characteristic, status);

        Logger.debug(this, String.format("onCharacteristicRead : device=%s, characteristic=%s, status=%d",
                gatt.getDevice().getName(), characteristic.getUuid().toString(), status));

        // Holding the profile's monitor while posting serializes the post with other code that
        // synchronizes on the profile; the task itself runs later without the lock.
        synchronized (profile)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // The status is forwarded as received; unlike service discovery, nothing
                    // checks it for success here.
                    profile.handleCharacteristicUpdates(characteristic, CharacteristicUpdateType.Read, status);
                }
            };

            handler.post(runnable);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
    {
        super.onCharacteristicWrite(gatt, characteristic, status);

        Logger.debug(this, String.format("onCharacteristicWrite : device=%s, characteristic=%s, status=%d",
                gatt.getDevice().getName(), characteristic.getUuid().toString(), status));

        synchronized (profile)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    profile.handleCharacteristicUpdates(characteristic, CharacteristicUpdateType.Write, status);
                }
            };

            handler.post(runnable);
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
    {
        super.onCharacteristicChanged(gatt, characteristic);

        Logger.debug(this, String.format("onCharacteristicChanged : device=%s, characteristic=%s",
                gatt.getDevice().getName(), characteristic.getUuid().toString()));

        // The value is captured now, on the callback thread, because a later notification can
        // replace the characteristic's value before the posted task runs.
        final byte[] value = characteristic.getValue();

        synchronized (profile)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Restore the value this notification carried before handing it on.
                    characteristic.setValue(value);
                    // Notifications carry no status, so success is reported.
                    profile.handleCharacteristicUpdates(characteristic, CharacteristicUpdateType.Changed, BluetoothGatt.GATT_SUCCESS);
                }
            };

            handler.post(runnable);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        super.onDescriptorRead(gatt, descriptor, status);
        // Descriptor reads are only logged; nothing reaches the profile.
        Logger.debug(this, String.format("onDescriptorRead : device=%s, status=%d",
                gatt.getDevice().getName(), status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        super.onDescriptorWrite(gatt, descriptor, status);

        Logger.debug(this, String.format("onDescriptorWrite : device=%s, status=%d",
                gatt.getDevice().getName(), status));

        synchronized (profile)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Every descriptor write tells the profile its write finished, whatever the
                    // status.
                    profile.finishedWriting();
                }
            };

            handler.post(runnable);
        }
    }

    //PRIVATE --------------------------------------------------------------------
    private Handler handler = new Handler(Looper.getMainLooper());
    private final GattProfile profile;

    //INNER CLASS ----------------------------------------------------------------
    public enum CharacteristicUpdateType
    {
        /**
         * Tells handleCharacteristicUpdates which GATT operation produced the update.
         */
        Read,
        Write,
        Changed
    }
}
