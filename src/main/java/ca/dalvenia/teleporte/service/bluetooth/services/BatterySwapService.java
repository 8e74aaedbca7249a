/*
 * Puts a lock into battery-swap mode by queuing one write of the single byte 97 to the control
 * write characteristic, and requires admin authorization first. Success is reported to the
 * callback both when the write is acknowledged and when characteristic data arrives. Neither
 * handler removes the queued request, and both return false, so no further data is awaited.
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

public class BatterySwapService extends LockService {
  public BatterySwapService(Lock lock, Callback callback) {
    super(lock, callback);
  }

  @Override
  public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
    Logger.info(this, "Dfu Service replied: %s", Utilities.hexStringFromByteArray(data));
    callback.serviceCompleted(this, true);
    return false;
  }

  @Override
  public boolean handleWriteReply() {
    Logger.info(this, "Battery swap service service write finished");
    callback.serviceCompleted(this, true);
    // Returning false signals that no characteristic reply is awaited after this write.
    return false;
  }

  @Override
  public Type getServiceType() {
    return Type.BATTERY_SWAP;
  }

  @Override
  public void init() {
    Logger.debug(this, "init() called on the BatterySwapService class");
    
    UUID serviceId = GattProfile.getServiceUuid(GattProfile.ServiceType.CONTROL);
    UUID uuidControlWrite = UUID.fromString(String.format("%s-%s", "8A881725", "0FE2-F5AA-A094-84B8D4F38888"));
    ByteBuffer batteryModeBuffer = ByteBuffer.allocate(1);
    batteryModeBuffer.put((byte) 97);
    ServiceRequest serviceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceId, uuidControlWrite, batteryModeBuffer.array());
    Logger.debug(this, "Added write request to battery swap service mode");
    serviceRequests.add(serviceRequest);
  }
  
  @Override
  public AuthLevel getRequiredAuthLevel() {
    return AuthLevel.AUTHORIZED_ADMIN;
  }
}
