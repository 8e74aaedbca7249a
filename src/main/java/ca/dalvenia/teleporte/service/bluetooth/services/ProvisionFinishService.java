/*
 * Completes lock provisioning by writing a command frame to a control-service characteristic, then
 * reading that characteristic for the lock's status reply. The frame carries a user id and the
 * server certificate taken from LockSetupManager. The write is queued ahead of the read, so the
 * base class's getGattRequest sends it first. A four-byte reply is decoded by its first byte into
 * a success flag for certificateWritten, and the read request is dropped. handleWriteReply drops
 * the write request, and whichever handler leaves the list empty reports completion.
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
 * Finish the provision of the lock by writing the server certificate to it
 */
public class ProvisionFinishService extends LockService {

    private ServiceRequest writeServiceRequest;
    private ServiceRequest readServiceRequest;
    /**
     * Counts only processCharacteristicData calls, since handleWriteReply never calls synchronize.
     * init resets it to 0.
     */
    private int semaphore;
    private final Object mutex = new Object();
    private final LockSetupManager lockSetupManager;

    public ProvisionFinishService(Lock lock, Callback callback, LockSetupManager setupManager) {
        super(lock, callback);
        this.lockSetupManager = setupManager;
    }

    @Override
    public void init() {
        this.semaphore = 0;

        UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.CONTROL);
        UUID codeUuid = UUID.fromString(String.format("%s-%s", "8A881725", "0FE2-F5AA-A094-84B8D4F38888"));
        writeServiceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, codeUuid, getCertificateBuffer());
        readServiceRequest = new ServiceRequest(GattRequest.Type.READ, serviceUuid, codeUuid);
        serviceRequests.add(writeServiceRequest);
        serviceRequests.add(readServiceRequest);
    }

    @Override
    public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
        boolean synchronize = synchronize();

        // Only a four-byte reply is taken as the status. Other lengths are logged and leave the
        // read request pending.
        if (data.length == 4) {

            Logger.debug(this, "Provision finish lock responded with data %s indicating:", Utilities.hexStringFromByteArray(data));
            Logger.debug(this, "Lock data = %s", lock.toDebugString());
            Logger.debug(this, "Mac = %s", lock.getEBD().getIdentifier());
            boolean result = false;

            // Only status 0 yields true. Statuses 1, 8, 10, 11 and any other value get different
            // log messages, but all report false to the setup manager.
            if (data[0] == 0) {
                Logger.debug(this, "Successfully initialized lock");
                result = true;
            } else if (data[0] == 1) {
                Logger.error(this, "Failed to update lock");
            } else if (data[0] == 8) {
                Logger.error(this, "Certificate is not valid");
            } else if (data[0] == 10) {
                Logger.error(this, "Data written is too large");
            } else if (data[0] == 11) {
                Logger.error(this, "Attempting to write certificate to an already registered lock");
            } else {
                Logger.error(this, "Received unrecognized certificate write response from lock of: %d", data[0]);
            }

            // Notify that the lock had either writen or not the certificate
            this.lockSetupManager.certificateWritten(result);
            serviceRequests.remove(readServiceRequest);
        } else {
            Logger.debug(this, "Received characteristic data we don't care about: %s | length = %d",
                    Utilities.hexStringFromByteArray(data), data.length);
        }

        if (serviceRequests.size() == 0) {
            callback.serviceCompleted(this, true);
        }

        return synchronize;
    }

    @Override
    public boolean handleWriteReply() {
        Logger.debug(this, "ProvisionFinishService received reply that the write command completed");
        serviceRequests.remove(writeServiceRequest);

        if (serviceRequests.size() == 0) {
            callback.serviceCompleted(this, true);
        }

        // This always returns true, unlike processCharacteristicData, whose return value
        // alternates through synchronize.
        return true;
    }

    @Override
    public Type getServiceType() {
        return Type.SETUP_FINISH;
    }

    private byte[] getCertificateBuffer() {
        byte[] bytesCert = Utilities.byteArrayFromHexString(this.lockSetupManager.getServerCertificate());

        // 2-byte user ID field; only the lowest byte of the user ID is written into it
        short shortUserId = (short)this.lockSetupManager.getUserId();
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.put((byte)shortUserId);

        // The frame holds two fixed command bytes (34, 102), then the two-byte user id field, then
        // the raw certificate bytes. A 128-character hex certificate decodes to 64 bytes, giving a
        // 68-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(bytesCert.length + 4);
        buffer.put((byte) 34);
        buffer.put((byte) 102);
        // The whole two-byte backing array of byteBuffer is written, so the second byte stays 0.
        // For user id 0x1234 the field is 0x34, 0x00.
        buffer.put(byteBuffer.array());
        buffer.put(bytesCert);

        return buffer.array();
    }

    /**
     * Protect operations that are multi-step
     */
    protected boolean synchronize() {
        boolean result = true;
        synchronized(mutex) {
            ++semaphore;
            if (semaphore == 2) {
                // The first call after a reset returns true and the second returns false and
                // resets the counter to 0. Successive reads here therefore alternate true, false.
                result = false;
            }

            // Both steps have arrived, start over
            if (semaphore == 2) {
                semaphore = 0;
            }
        }

        return result;
    }

}
