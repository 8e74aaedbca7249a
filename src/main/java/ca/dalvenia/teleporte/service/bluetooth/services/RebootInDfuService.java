/*
 * Queues one write of a single command byte to a characteristic of the control service, then
 * reports the service complete with success as soon as either a write reply or any characteristic
 * data arrives. init must run before the queue is processed so the request exists, and completion
 * never depends on what the lock sends back.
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
 * Initiates sending a command to the lock to reboot into dfu mode so that it can later be dfu'd
 */
public class RebootInDfuService extends LockService {


	public RebootInDfuService(Lock lock, Callback callback) {
		super(lock, callback);
	}

	@Override
	public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
		// Any reply counts as success: the data is only logged, never checked.
		Logger.info(this, "Dfu Service replied: %s", Utilities.hexStringFromByteArray(data));

		callback.serviceCompleted(this, true);
		return false;
	}

	@Override
	public boolean handleWriteReply() {
		Logger.info(this, "DFU service write finished");
		callback.serviceCompleted(this, true);

		return false;
	}

	@Override
	public Type getServiceType() {
		return Type.DFU;
	}

	@Override
	public void init() {
		//Write the command to reboot the lock in DFU mode.
		Logger.debug(this, "init() called on the RebootInDfuService class");
		// The characteristic UUID is the fixed first group joined to the shared suffix with a
		// hyphen, the same pattern the other lock services use.
		final UUID serviceUUID = GattProfile.getServiceUuid(GattProfile.ServiceType.CONTROL);
		final String charUUIDStrEnding = "0FE2-F5AA-A094-84B8D4F38888";
		final String characteristicUUIDStr = String.format("%s-%s", "8A881725", charUUIDStrEnding);
		final UUID guidForCharacteristic = UUID.fromString(characteristicUUIDStr);

		final int blobSize = 1;
		byte[] blob = new byte[blobSize];
		// The blob is copied into a buffer of the same length, so bb.array() yields exactly one
		// byte, 0x88.
		ByteBuffer bb = ByteBuffer.allocate(blob.length);
		final byte command = (byte) 0x88;
		blob[0] = command;
		bb.put(blob);

		final ServiceRequest serviceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUUID, guidForCharacteristic, bb.array());
		Logger.debug(this, "Added write request to reboot into dfu mode");
		serviceRequests.add(serviceRequest);
	}


	@Override
	public AuthLevel getRequiredAuthLevel() {
		// Admin level is required here, stricter than the app level that PublicKeyService and
		// TimeService ask for.
		return AuthLevel.AUTHORIZED_ADMIN;
	}
}
