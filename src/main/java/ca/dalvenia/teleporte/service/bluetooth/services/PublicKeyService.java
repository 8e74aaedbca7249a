package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.UUID;

/**
 * Public key service writes a public key command to the lock and reads back the
 * lock's public key.
 */
public class PublicKeyService extends LockService {

	private ServiceRequest writeServiceRequest;
	private ServiceRequest readServiceRequest;

	private final Object mutex = new Object();


	/**
	 * Counts calls to synchronize(). Every second call resets it to 0 and returns false; every
	 * other call returns true.
	 */
	private int semaphore = 0;

	public PublicKeyService(Lock lock, Callback callback) {
		super(lock, callback);
	}

	@Override
	public void init() {
		// Resets the count so that an init() on a reused instance starts pairing calls from zero.
		semaphore = 0;
		final UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.AUTH);
		final String UUID_SUFFIX = "0FE2-F5AA-A094-84B8D4F38888";
		final String characteristicUuidString = String.format("%s-%s", "88881525", UUID_SUFFIX);
		final UUID characteristicUuid = UUID.fromString(characteristicUuidString);

		writeServiceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, characteristicUuid, getPublicKeyBuffer());
		readServiceRequest = new ServiceRequest(GattRequest.Type.READ, serviceUuid, characteristicUuid);

		// The write is queued ahead of the read. The service completes only after both have been
		// removed from the queue.
		serviceRequests.add(writeServiceRequest);
		serviceRequests.add(readServiceRequest);

	}

	@Override
	public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
		// Both callbacks share one counter. For example, the first reply of either kind returns
		// true (block), and the second returns false and resets the count.
		boolean shouldBlock = synchronize();
		// Only data of exactly 48 bytes is treated as the lock's public key
		int LOCK_PUBKEY_LENGTH = 48;
		if (data.length != LOCK_PUBKEY_LENGTH) {
			Logger.debug(this, "Received characteristic data we don't care about: %s | length = %d", Utilities.hexStringFromByteArray(data), data.length);
		} else {
			//remove the read service request
			Logger.debug(this, "Lock public key is: %s", Utilities.hexStringFromByteArray(data));
			// A reply of any other length leaves the read request queued, so the service does not
			// complete on it.
			serviceRequests.remove(readServiceRequest);
		}

		if (serviceRequests.size() == 0) {
			callback.serviceCompleted(this, true);
		}

		return shouldBlock;
	}

	@Override
	public boolean handleWriteReply() {
		boolean shouldBlock = synchronize();
		Logger.debug(this, "PublicKeyService received reply that the write command completed");
		serviceRequests.remove(writeServiceRequest);

		if (serviceRequests.size() == 0) {
			callback.serviceCompleted(this, true);
		}

		return shouldBlock;
	}


	@Override
	public Type getServiceType() {
		return Type.PUBLIC_KEY;
	}

	@Override
	public AuthLevel getRequiredAuthLevel() {
		return AuthLevel.AUTHORIZED_APP;
	}

	/**
	 * Builds a one-byte payload holding 0x0A.
	 */
	private byte[] getPublicKeyBuffer() {
		return new byte[]{0x0A};
	}

	/***
	 * Tests the semaphore and returns if it should be blocked or not
	 * resets semaphore if not
	 * @return true while fewer than two calls have been counted
	 */
	protected boolean synchronize() {
		// The increment, test and reset happen as one step under the mutex.
		synchronized (mutex) {
			semaphore += 1;
			boolean shouldBlock = (semaphore != 2);
			if (semaphore == 2) {
				semaphore = 0;
			}

			return shouldBlock;
		}
	}

}
