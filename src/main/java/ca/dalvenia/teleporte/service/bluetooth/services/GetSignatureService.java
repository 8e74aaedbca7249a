/*
 * Fetches a key from the lock and stores its hex form on the lock through setServerPublicKey. It
 * writes a one-byte command to an auth-service characteristic, then reads that same
 * characteristic. The write is queued before the read, so the base class sends it first. Each
 * reply removes its own request, and whichever arrives last triggers serviceCompleted. This class
 * keeps no semaphore, and both handlers always return false.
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
 * Reads the lock server public key from the lock and stores it on the lock instance.
 */
public class GetSignatureService extends LockService {

    private ServiceRequest writeServiceRequest;
    private ServiceRequest readServiceRequest;

    public GetSignatureService(Lock lock, Callback callback) {
        super(lock, callback);
    }

    @Override
    public void init() {
        UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.AUTH);
        UUID codeUuid = UUID.fromString(String.format("%s-%s", "88881525", "0FE2-F5AA-A094-84B8D4F38888"));
        writeServiceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, codeUuid, getSignatureBuffer());
        readServiceRequest = new ServiceRequest(GattRequest.Type.READ, serviceUuid, codeUuid);
        serviceRequests.add(writeServiceRequest);
        serviceRequests.add(readServiceRequest);
    }

    @Override
    public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
        Logger.debug(this, "Received %s when processing characteristic data", Utilities.hexStringFromByteArray(data));

        // Replies of four bytes or fewer are not treated as the key. They are only logged, the
        // read request stays queued, and the service does not complete.
        if (data.length > 4) {
            String signature = Utilities.hexStringFromByteArray(data);
            Logger.debug(this, "Lock server public key is: %s", signature);
            this.lock.setServerPublicKey(signature);
            serviceRequests.remove(readServiceRequest);
        }

        // The list is empty only once handleWriteReply has also removed the write request. If the
        // data arrives first, completion is reported from there instead.
        if (serviceRequests.isEmpty()) {
            callback.serviceCompleted(this, true);
        }

        return false;
    }

    @Override
    public boolean handleWriteReply() {
        Logger.debug(this, "GetSignature received reply that the write command completed");
        serviceRequests.remove(writeServiceRequest);

        if (serviceRequests.isEmpty()) {
            callback.serviceCompleted(this, true);
        }

        return false;
    }

    @Override
    public Type getServiceType() {
        return Type.GET_SIGNATURE;
    }

    @Override
    public AuthLevel getRequiredAuthLevel() {
        return AuthLevel.AUTHORIZED_APP;
    }

    private byte[] getSignatureBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 31);
        return buffer.array();
    }

}
