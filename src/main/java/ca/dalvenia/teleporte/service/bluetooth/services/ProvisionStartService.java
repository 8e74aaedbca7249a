/*
 * Fetches the lock's public key during setup and hands it to LockSetupManager.retrievedPublicKey.
 * A one-byte command is written to an auth-service characteristic, and the same characteristic is
 * then read back for a 48-byte reply. init queues the write before the read, so the base class
 * sends the write first. Each handler removes its own request, and the one that empties the list
 * reports completion. Both handlers always return false.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.LockSetupManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The purpose of this service is to read the public key of the lock and present it to the Lock
 * setup manager.
 */
public class ProvisionStartService extends LockService {

    private ServiceRequest writeServiceRequest;
    private ServiceRequest readServiceRequest;
    /**
     * Set by the constructor and receives the key. It is never reassigned here.
     */
    private LockSetupManager lockSetupManager;

    public ProvisionStartService(Lock lock, Callback callback, LockSetupManager lockSetupManager) {
        super(lock, callback);
        this.lockSetupManager = lockSetupManager;
    }

    @Override
    public void init() {
        UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.AUTH);
        UUID codeUuid = UUID.fromString(String.format("%s-%s", "88881525", "0FE2-F5AA-A094-84B8D4F38888"));
        writeServiceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, codeUuid, getPublicKeyBuffer());
        readServiceRequest = new ServiceRequest(GattRequest.Type.READ, serviceUuid, codeUuid);
        serviceRequests.add(writeServiceRequest);
        serviceRequests.add(readServiceRequest);
    }

    @Override
    public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
        // Exactly 48 bytes is taken as the key. Any other length is logged and leaves the read
        // queued, so completion waits for a later 48-byte read.
        if (data.length != 48) {
            Logger.debug(this, "Received characteristic data we don't care about: %s | length = %d",
                    Utilities.hexStringFromByteArray(data), data.length);
        } else {
            Logger.debug(this, "ProvisionStartService indicates public key was retrieved");
            this.lockSetupManager.retrievedPublicKey(data);
            serviceRequests.remove(readServiceRequest);
        }

        // The list is empty only if handleWriteReply has already removed the write request.
        // Otherwise completion is left to handleWriteReply when the write reply arrives.
        if (serviceRequests.size() == 0) {
            callback.serviceCompleted(this, true);
        }

        return false;
    }

    @Override
    public boolean handleWriteReply() {
        Logger.debug(this, "ProvisionStartService received reply that the write command completed");
        serviceRequests.remove(writeServiceRequest);

        // If the key has not yet been read, the read request remains, and completion waits for
        // processCharacteristicData.
        if (serviceRequests.size() == 0) {
            callback.serviceCompleted(this, true);
        }

        return false;
    }

    @Override
    public Type getServiceType() {
        return Type.SETUP_START;
    }

    private byte[] getPublicKeyBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 10);
        return buffer.array();
    }

}
