/*
 * Reads the lock's session key from one characteristic of the auth service and, when the lock
 * supports fingerprinting, then writes a framed fingerprint payload to a second characteristic.
 * init queues the read first and the optional write second, and each callback only consumes the
 * request at the head of the queue, so replies must arrive in that order. The key is stored on the
 * lock's hardware configuration, and completion is reported once the queue empties, with success
 * meaning only that a non-empty key was read.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.TeleporteFingerprints;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads the session within the lock characteristic that is used to encrypt communication
 */
public class SessionService extends LockService {

	/**
	 * Set by the read callback and reported as the result by whichever callback empties the queue;
	 * the write's outcome doesn't change it.
	 */
	private boolean sessionRead = false;

	private ServiceRequest readSessionRequest = null;
	/**
	 * Stays null when the lock lacks fingerprinting; handleWriteReply checks that to reject write
	 * replies.
	 */
	private ServiceRequest writeSessionRequest = null;

	public SessionService(Lock lock, Callback serviceCallback) {
		super(lock, serviceCallback);
	}

	@Override
	public void init() {
		UUID authServiceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.AUTH);

		final String UUID_SUFFIX = "0FE2-F5AA-A094-84B8D4F38888";
		final String characteristicUuidReadString = String.format("%s-%s", "88881527", UUID_SUFFIX);
		UUID readSessionUuid = UUID.fromString(characteristicUuidReadString);

		final String characteristicUuidWriteString = String.format("%s-%s", "88881525", UUID_SUFFIX);
		UUID publicKeyUUID = UUID.fromString(characteristicUuidWriteString);

		readSessionRequest = new ServiceRequest(
				GattRequest.Type.READ,
				authServiceUuid,
				readSessionUuid
		);
		serviceRequests.add(readSessionRequest);

		// Without fingerprinting only the read is queued, so the service completes right after the
		// session key arrives.
		if (lockDescriptor.supportsFingerPrinting()) {
			writeSessionRequest = new ServiceRequest(
					GattRequest.Type.WRITE,
					authServiceUuid,
					publicKeyUUID,
					getWriteData()
			);
			serviceRequests.add(writeSessionRequest);
		} else {
			Logger.info(this, "Lock doesn't support fingerprinting");
		}
	}

	@Override
	public boolean processCharacteristicData(byte[] characteristicData, BluetoothGattCharacteristic characteristic) {
		// Identity comparison: the data is accepted only while the read request is at the head of
		// the queue; otherwise it is logged and dropped, leaving the queue unchanged.
		if (serviceRequests.get(0) == readSessionRequest) {
			serviceRequests.remove(0);
			Logger.debug(this, "Read session key. Size=%s", characteristicData != null ? String.valueOf(characteristicData.length) : "null");

			// set the session key
			lock.getHardwareConfiguration().setSessionKey(characteristicData);
			sessionRead = (characteristicData != null && characteristicData.length > 0);

		} else {
			Logger.error(this, "Not expecting characteristic data at this time. Data received: %s", Arrays.toString(characteristicData));
		}

		if (serviceRequests.size() == 0) {
			callback.serviceCompleted(this, sessionRead);
		}

		return false;
	}

	@Override
	public boolean handleWriteReply() {
		if (writeSessionRequest == null) {
			// Thrown when init built no write request, that is when the lock doesn't support
			// fingerprinting.
			throw new UnsupportedOperationException();
		}

		if (serviceRequests.get(0) == writeSessionRequest) {
			serviceRequests.remove(0);
			Logger.debug(this, "Fingerprints have been sent to the lock");
		} else {
			Logger.error(this, "Not expecting a write callback at this time");
		}

		if (serviceRequests.size() == 0) {
			// Reports the earlier session read result, not whether this write succeeded.
			callback.serviceCompleted(this, sessionRead);
		}

		return false;
	}

	@Override
	public Type getServiceType() {
		return Type.SESSION;
	}

	/**
	 * Payload layout: delimiter 0x1C, one length byte, the fingerprint bytes, then zero bytes
	 * filling the rest of the allocation; with 8 fingerprint bytes the array is 12 long: 0x1C,
	 * 0x08, 8 data bytes, 2 zero bytes.
	 */
	private byte[] getWriteData() {
		byte[] fingerprintData;
		TeleporteFingerprints teleporteFingerprints = lock.getTeleporteFingerprints();

		if (teleporteFingerprints != null) {
			fingerprintData = teleporteFingerprints.getFingerprintData();
			Logger.debug(this, "Teleporte Fingerprints: %s", Utilities.hexStringFromByteArray(fingerprintData));
		} else {
			Logger.error(this, "Teleporte Fingerprints not available");
			// Missing fingerprints still produce a payload, which with no data is 0x1C, 0x00,
			// 0x00, 0x00.
			fingerprintData = new byte[0];
		}

		final int SIZE = 4;
		ByteBuffer bb = ByteBuffer.allocate(fingerprintData.length + SIZE);

		byte delimiter = 0x1C;
		// The cast keeps only the low 8 bits, so a length of 200 is written as 0xC8 and 300 as
		// 0x2C.
		byte dataLength = (byte) fingerprintData.length;

		bb.put(delimiter);
		bb.put(dataLength);

		if (fingerprintData.length > 0) {
			bb.put(fingerprintData);
		}

		// array() returns the whole backing array, including the trailing zero bytes never written
		// by put.
		return bb.array();
	}
}
