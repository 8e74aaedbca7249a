/*
 * Asks the lock for its certificate and logs the reply as hex. It writes a one-byte command to an
 * auth-service characteristic, then reads that same characteristic. init queues the write ahead of
 * the read, and the base class's getGattRequest always takes the head of serviceRequests, so the
 * write goes first. handleWriteReply and processCharacteristicData each drop their own request,
 * and whichever empties the list reports completion. Both handlers also pass through synchronize,
 * which pairs the two events so that the second to arrive returns false.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Retrieves the embedded certificate from the lock and logs it.
 */
public class GetCertificateService extends LockService {

    private ServiceRequest writeServiceRequest;
    private ServiceRequest readServiceRequest;
    /**
     * Counts the write reply and read data as they arrive, guarded by mutex and set back to 0 on
     * every second call.
     */
    private int semaphore = 0;
    private final Object mutex = new Object();

    public GetCertificateService(Lock lock, Callback callback) {
        super(lock, callback);
    }

    @Override
    public void init() {
        semaphore = 0;

        UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.AUTH);
        // The write and the read share this one characteristic UUID, so
        // canHandleCharacteristicUpdates claims updates on it while either request is still
        // pending.
        UUID codeUuid = UUID.fromString(String.format("%s-%s", "88881525", "0FE2-F5AA-A094-84B8D4F38888"));
        writeServiceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, codeUuid, getCertBuffer());
        readServiceRequest = new ServiceRequest(GattRequest.Type.READ, serviceUuid, codeUuid);
        serviceRequests.add(writeServiceRequest);
        serviceRequests.add(readServiceRequest);
    }

    @Override
    public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
        boolean synchronize = synchronize();
        // Only a reply of exactly 100 bytes counts as the certificate. Any other length is ignored
        // and leaves the read pending, but it has still advanced the semaphore.
        if (data.length == 100) {
            Logger.debug(this, "Obtained certificate of size: " + data.length + " for lock: " + lock.getName());
            Logger.debug(this, "Certificate is : %s", Utilities.hexStringFromByteArray(data));
            serviceRequests.remove(readServiceRequest);
        }

        if (serviceRequests.size() == 0) {
            callback.serviceCompleted(this, true);
        }

        return synchronize;
    }

    @Override
    public boolean handleWriteReply() {
        boolean synchronize = synchronize();
        Logger.debug(this, "GetCertificate received reply that the write command completed");
        serviceRequests.remove(writeServiceRequest);

        if (serviceRequests.size() == 0) {
            callback.serviceCompleted(this, true);
        }

        return synchronize;
    }

    @Override
    public Type getServiceType() {
        return Type.GET_CERT;
    }

    @Override
    public AuthLevel getRequiredAuthLevel() {
        return AuthLevel.AUTHORIZED_APP;
    }

    private byte[] getCertBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 15);
        return buffer.array();
    }

    /**
     * Protect operations that are multi-step
     */
    protected boolean synchronize() {
        boolean result = true;
        synchronized(mutex) {
            ++semaphore;
            // The first call after a reset returns true and the second returns false and resets
            // the counter, so results alternate true, false, true.
            if (semaphore == 2) {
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
