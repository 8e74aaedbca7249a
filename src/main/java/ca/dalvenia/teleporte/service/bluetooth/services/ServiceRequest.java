/*
 * Holds the service UUID, characteristic UUID, request type and optional payload of one GATT
 * operation, and resolves them against a connected BluetoothGatt only when getGattRequest is
 * called. Lock services create these in init and queue them for later processing. Resolution
 * returns null whenever the gatt, service, characteristic or request type can't be used, so
 * callers must handle null.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.UUID;

/**
 * Describes a read or write of a characteristic within a GATT service and builds the matching GattRequest
 */
public class ServiceRequest {

	private final UUID serviceUuid;
	private final UUID characteristicUuid;
	private final GattRequest.Type type;
	/**
	 * Null for reads built through the three-argument constructor; passed unchanged into the write
	 * request.
	 */
	private final byte[] data;

	public ServiceRequest(GattRequest.Type type, UUID serviceUuid, UUID characteristicUuid) {
		this(type, serviceUuid, characteristicUuid, null);
	}

	public ServiceRequest(GattRequest.Type type, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		this.type = type;
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
		this.data = data;
	}

	public UUID getCharacteristicUuid() {
		return characteristicUuid;
	}

	public GattRequest getGattRequest(BluetoothGatt bluetoothGatt) {

		GattRequest gattRequest = null;

		if (bluetoothGatt == null) {
			Logger.error(this, "null bluetoothGatt object");
			return gattRequest;
		}

		// Lookups fail softly: a missing service or characteristic is logged and yields null
		// rather than an exception.
		final BluetoothGattService bluetoothGattService = bluetoothGatt.getService(serviceUuid);
		if (bluetoothGattService == null) {
			Logger.error(this, "Failed to create GattRequest");
			Logger.error(this, "Cannot find service with UUID: " + serviceUuid.toString());
			return gattRequest;
		}

		final BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(characteristicUuid);
		if (characteristic == null) {
			Logger.error(this, "Failed to create GattRequest");
			Logger.error(this, "Cannot find characteristic with UUID: " + characteristicUuid.toString());
			return gattRequest;
		}

		/***
		 * Use a write without response when the characteristic allows it.
		 */
		if (GattRequest.Type.WRITE == type) {
			boolean noResponseSupported;
			// Masking the properties with the no-response flag equals the flag only when that bit
			// is set; for example properties 0x0C (write plus write-no-response) masked with 0x04
			// gives 0x04, so no-response is chosen.
			noResponseSupported = (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
					== (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));

			if (noResponseSupported) {
				// The write type is set on the characteristic object itself, before the write
				// request is built from it.
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			} else {
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}
		}

		switch (type) {
			case READ:
				gattRequest = GattRequest.newReadRequest(characteristic);
				break;
			case WRITE:
				gattRequest = GattRequest.newWriteRequest(characteristic, this.data);
				break;
			// Any other type leaves gattRequest null, so the caller receives null here as well.
			default:
				Logger.warn(this, "Cannot create request of type: " + type);

		}

		return gattRequest;
	}
}
