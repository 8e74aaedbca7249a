package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockDescriptor;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Valid services that this lock handheld device has to offer to the connection manager
 */
public abstract class LockService {

    /**
     * Call back to indicate whenever some work from this service has been completed or not
     */
    public interface Callback {

        /**
         * Tells the caller that this LockService has finished its work
         * @param lockService the service that finished
         * @param completed whether the operations completed successfully
         */
        void serviceCompleted(LockService lockService, boolean completed);
    }

    /**
     * Enum representing the different types of services this system can provide
     */
    public enum Type {
        AUTH,
        CERT,
        CONFIG,
        CONTROL,
        SESSION,
        TIME,
        LOG,
        DFU,
        SETUP_START,
        SETUP_FINISH,
        BATTERY_SWAP,
        PUBLIC_KEY,
        GET_CERT,
        GET_SIGNATURE
    }


    /**
     * Authorization Level the lock requires the user to have as a minimum in order to perform
     * the action provided by this service
     */
    public enum AuthLevel {
        /**
         * Values are distinct powers of two: 1, 2, 4, 8.
         */
        UNAUTHORIZED(1),
        AUTHORIZED_APP(2),
        AUTHORIZED_USER(4),
        AUTHORIZED_ADMIN(8);

        private int value = 1;

        AuthLevel(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Any value other than exactly 1, 2, 4 or 8, including combined bits such as 3, maps to
         * UNAUTHORIZED.
         */
        public static AuthLevel fromInt(int val) {
            AuthLevel level = UNAUTHORIZED;

            switch (val) {
                case 1:
                    level = UNAUTHORIZED;
                    break;
                case 2:
                    level = AUTHORIZED_APP;
                    break;
                case 4:
                    level = AUTHORIZED_USER;
                    break;
                case 8:
                    level = AUTHORIZED_ADMIN;
                    break;
            }
            return level;
        }
    }

    protected final Lock lock;

    // object used to answer certain queries about our lock if it's ever needed
    protected final LockDescriptor lockDescriptor;

    // list of GattRequests that the services wants to complete
    protected final ArrayList<ServiceRequest> serviceRequests = new ArrayList<>();

    // our callback, used to indicate completion of service
    protected final Callback callback;

    // Last request built
    private GattRequest lastGattRequest;

    public LockService(Lock lock, Callback callback) {
        this.lock = lock;
        this.callback = callback;
        // Built from the lock at construction, so it describes the lock passed here and no other.
        this.lockDescriptor = new LockDescriptor(lock);
    }


    /**
     * Method used to initialize certain properties of the service before it is used
     */
    public abstract void init();

    /**
     * Implement this method if you need to process the data coming from the bluetooth characteristic
     * @param data received from the characteristic
     * @param characteristic the characteristic the data came from
     */
    public abstract boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic);

    /**
     * Implement this if you need to interact with the reply to the write
     */
    public abstract boolean handleWriteReply();

    /**
     * Return the Service type that is performed by this implementation of the LockService
     */
    public abstract LockService.Type getServiceType();

    /**
     * Returns the lock being serviced by this Lock service
     * @return Lock instance
     */
    public Lock getLock() {
        return this.lock;
    }

    /**
     * Grabs the first GattRequest to be executed during the service
     * @param bluetoothGatt
     * @return GattRequest which the bluetooth gatt service will have to execute
     */
    public GattRequest getGattRequest(BluetoothGatt bluetoothGatt) {
        // Stays null when serviceRequests is empty, which tells the caller nothing is left to run.
        GattRequest gattRequest = null;

        // Only the head is served. It stays in the list until a subclass removes it, so repeated
        // calls keep building from the same ServiceRequest.
        if (serviceRequests.size() > 0) {
            ServiceRequest serviceRequest = serviceRequests.get(0);
            gattRequest = serviceRequest.getGattRequest(bluetoothGatt);
            // Stored even when null, so it always reflects the latest build attempt.
            this.lastGattRequest = gattRequest;

            if (gattRequest == null) {
                Logger.error(this, "Could not build a GattRequest");
            }
        }

        return gattRequest;
    }


    /**
     * Call back method to indicate whether the service can handle a characteristic being changed by the
     * Gatt Callback.
     * @param characteristicUuid to check for changed values
     * @return bool depending on whether a pending request uses that characteristic
     */
    public boolean canHandleCharacteristicUpdates(UUID characteristicUuid) {
        // An empty request list returns false.
        boolean canHandle = false;
        for (ServiceRequest serviceRequest : serviceRequests) {
            // compareTo of 0 means the UUIDs are equal. Any pending entry matches, not only the
            // head.
            if (serviceRequest.getCharacteristicUuid().compareTo(characteristicUuid) == 0) {
                canHandle = true;
                break;
            }
        }
        return canHandle;
    }


    /**
     * Indicates whether a certain service needs to have a valid certificate in place before
     * its allowed to perform the desired operation
     * @return boolean if service can be performed without certificated lock
     */
    public boolean requiresCertificate() {
        // Default for all services; subclasses override it to require a certificate.
        return false;
    }

    /**
     * Indicates whether a certain service needs to have a valid session key
     * @return boolean if service can be performed without a session key
     */
    public boolean requiresSessionKey() {
        return false;
    }

    /**
     * Returns the minimum authorization level required to perfom actions of this service
     */
    public AuthLevel getRequiredAuthLevel() {
        // Default minimum that applies when a subclass does not override it.
        return AuthLevel.UNAUTHORIZED;
    }

}
