/*
 * Sends a raw command to a lock's control characteristic and follows what happens next. init
 * queues the command write, a read back of the write characteristic, and a read of the status
 * characteristic; the write reply removes the write and returns true. processCharacteristicData
 * treats a one-byte reply as the command result and a four-byte reply as a status update. It
 * finishes on error, on auto-relatch, or immediately when the relatch time is zero, and returns
 * true while requests remain. Replies beginning 0x0C or 0x0D also update the lock's count of users
 * still needed to unlock.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class ControlService extends LockService {
  public static final byte[] COMMAND_RELEASE_SHACKLE = new byte[]{0x08, 0x02, 0x00, 0x01};
  public static final byte[] COMMAND_SECURE_SHACKLE = new byte[]{0x02, 0x02, 0x00, 0x01};
  public static final byte[] UNLOCK_COMMAND_RESPONSE = new byte[]{0x00, 0x02, 0x00, 0x08};
  public static final byte[] COMMAND_UNLATCH = new byte[]{0x08};
  /**
   * Held as fields so each request can be removed by identity when its reply arrives, regardless
   * of its position in the queue.
   */
  private ServiceRequest writeRequest = null;
  private ServiceRequest statusRequest = null;
  private ServiceRequest resultRequest = null;
  private byte[] command;
  private UUID readUuid;
  private UUID writeUuid;

  public ControlService(Lock lock, Callback callback, byte[] command) {
    super(lock, callback);
    this.command = command;
  }

  @Override
  public void init() {
    UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.CONTROL);
    this.readUuid = UUID.fromString(String.format("%s-%s", "8A881724", "0FE2-F5AA-A094-84B8D4F38888"));
    this.writeUuid = UUID.fromString(String.format("%s-%s", "8A881725", "0FE2-F5AA-A094-84B8D4F38888"));

    ByteBuffer buffer = ByteBuffer.allocate(command.length);
    buffer.put(command);

    writeRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, writeUuid, buffer.array());
    resultRequest = new ServiceRequest(GattRequest.Type.READ, serviceUuid, writeUuid);
    statusRequest = new ServiceRequest(GattRequest.Type.READ, serviceUuid, readUuid);

    serviceRequests.add(writeRequest);
    serviceRequests.add(resultRequest);
    serviceRequests.add(statusRequest);
  }

  @Override
  public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
    boolean pending = false;
    // Checked before the length dispatch, so a multi-auth reply also goes through the size
    // branches: a one-byte 0x0C reply updates the user count and then takes the error path because
    // it is not 0x00.
    boolean multiAuthIndicator = (data[0] == 0x0C || data[0] == 0x0D);

    if (multiAuthIndicator) {
      int remaining = Utilities.findNumberOfUsers(data);
      Logger.debug(this, "Lock %d indicated that %d users are required to unlock", lock.getHardwareId(), remaining);
      lock.setRemainingUsersToUnlock(remaining);
      lock.notifyMultiAuthUpdated();
    }

    // A one-byte 0x00 removes the result read and leaves the status read queued; any other single
    // byte clears the queue and reports failure.
    if (data.length == 1) {
      if (data[0] == 0x00) {
        Logger.debug(this, "Lock has confirmed the latch was retracted");
        serviceRequests.remove(resultRequest);
      } else {
        Logger.error(this, "There was an error requesting unlatch");
        serviceRequests.clear();
        callback.serviceCompleted(this, false);
      }
    } else if (data.length == 4) {
      Logger.verbose(this, "Lock updated status: %s", Arrays.toString(data));
      // The relatch flag is the bit isBitOn tests at index 1 of the second status byte; the full
      // four bytes are then passed to the lock's hardware configuration.
      boolean relatched = Utilities.isBitOn(data[1], 1);
      lock.updateHardwareConfiguration(data);

      if (relatched) {
        Logger.debug(this, "Lock auto relatched");
        serviceRequests.clear();
        callback.serviceCompleted(this, true);
      } else if (lockDescriptor.getRelatchTime() == 0) {
        Logger.debug(this, "Lock will not auto relatch. Finishing now");
        serviceRequests.clear();
        callback.serviceCompleted(this, true);
      } else {
        Logger.debug(this, "Waiting for auto relatch");
      }
    } else {
      Logger.error(this, "Unexpected data size");
      serviceRequests.clear();
      callback.serviceCompleted(this, false);
    }

    // After any clear this is false. True means more lock data is expected.
    if (serviceRequests.size() > 0) {
      pending = true;
    }

    return pending;
  }

  @Override
  public boolean handleWriteReply() {
    // Returns true because the result and status reads are still queued after the write.
    serviceRequests.remove(writeRequest);
    return true;
  }

  @Override
  public Type getServiceType() {
    return Type.CONTROL;
  }

  @Override
  public AuthLevel getRequiredAuthLevel() {
    return AuthLevel.AUTHORIZED_USER;
  }
}
