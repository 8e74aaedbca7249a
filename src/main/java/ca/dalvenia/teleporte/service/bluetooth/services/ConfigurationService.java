/*
 * Pushes the server's configuration, and a new server key when a public key rotation is pending,
 * to a lock through the control write characteristic. init queues either three writes (plain key,
 * secure key, configuration) or the configuration write alone. Each lock reply goes to
 * processCharacteristicData, which drops the oldest request, checks the status byte, and reports
 * completion once the queue is empty. Secure frames come from getEncryptedBlob, which encrypts a
 * server checksum with the lock certificate and session key through the native bridge.
 * getRequiredAuthLevel, which follows the lock descriptor's secure-configuration support, decides
 * whether the configuration goes out plain or secure.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.JniBridge;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockDescriptor;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ConfigurationService extends LockService {
  /**
   * Built from the lock; used for the pending-rotation flag and for secure-configuration support.
   */
  private LockDescriptor lockDescriptor;

  public ConfigurationService(Lock lock, Callback callback) {
    super(lock, callback);
    this.lockDescriptor = new LockDescriptor(lock);
  }

  @Override
  public void init() {
    UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.CONTROL);
    UUID uuidControlWrite = UUID.fromString(String.format("%s-%s", "8A881725", "0FE2-F5AA-A094-84B8D4F38888"));

    if (lockDescriptor.isPendingPublicKeyRotation()) {
      Logger.info(this, "A key rotation will be performed");
      Logger.info(this, "Key data: %s", lock.getServerConfiguration().getNextServerKeyValue());
      // Queue order is send order: plain key frame, secure key frame, then the configuration
      // write.
      serviceRequests.add(new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, uuidControlWrite, getNewKeyBuffer()));
      serviceRequests.add(new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, uuidControlWrite, getNewKeySecureBuffer()));
    }

    serviceRequests.add(new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, uuidControlWrite, getConfigurationBuffer()));
  }

  private byte[] getConfigurationBuffer() {
    Logger.debug(this, "Get configuration buffer");
    // The plain path is taken when the lock lacks secure-configuration support. Frame: 0x10,
    // length equal to blob length + 2 (counting the two zero bytes), two zero bytes, then the
    // blob; a 10-byte blob gives a 14-byte frame with length byte 12.
    if (getRequiredAuthLevel() == AuthLevel.AUTHORIZED_APP) {
      byte[] configBlob = Utilities.byteArrayFromHexString(lock.getServerConfiguration().getConfigurationBlob());
      ByteBuffer buffer = ByteBuffer.allocate(configBlob.length + 4);
      buffer.put((byte) ConfigCommand.UPDATE_CONFIG.getValue());
      buffer.put((byte) (configBlob.length + 2));
      buffer.put((byte) 0);
      buffer.put((byte) 0);
      buffer.put(configBlob);

      return buffer.array();
    }

    return getEncryptedBlob(ConfigCommand.UPDATE_CONFIG_SECURE, lock.getServerConfiguration().getSecureConfigurationBlob());
  }

  private byte[] getNewKeyBuffer() {
    String key = lock.getServerConfiguration().getNextServerKeyValue();
    byte[] keyBytes = Utilities.byteArrayFromHexString(key);
    // Unlike the configuration frame, the length byte holds the key length alone: a 48-byte key
    // gives a 52-byte frame with length byte 48.
    ByteBuffer buffer = ByteBuffer.allocate(keyBytes.length + 4);
    buffer.put((byte) ConfigCommand.UPDATE_KEY.getValue());
    buffer.put((byte) keyBytes.length);
    buffer.put((byte) 0);
    buffer.put((byte) 0);
    buffer.put(keyBytes);

    Logger.info(this, "New Key Buffer: %s", Utilities.hexStringFromByteArray(buffer.array()));
    return buffer.array();
  }

  private byte[] getNewKeySecureBuffer() {
    Logger.debug(this, "Get new key update buffer");
    return getEncryptedBlob(ConfigCommand.UPDATE_KEY_SECURE, lock.getServerConfiguration().getNextServerKeyChecksum());
  }

  /**
   * Secure frame: command byte, signature length, two config bytes, then the encrypted checksum.
   * The length byte excludes the two config bytes.
   */
  private byte[] getEncryptedBlob(ConfigCommand configCommand, String checksumHex) {
    byte[] sessionKey = lock.getHardwareConfiguration().getSessionKey();
    byte[] cert = lock.getCertificate().getValue();
    byte[] checksum = Utilities.byteArrayFromHexString(checksumHex);
    byte[] signature = new byte[JniBridge.getSizeOfSignature()];
    int result = JniBridge.encryptMessage(checksum, cert, sessionKey, signature);

    if (result >= 0) {
      // The cast to short keeps the low 16 bits. For the secure key frame during a rotation, the
      // next key id is sent in place of the configuration value.
      short config = (short) lock.getServerConfiguration().getConfiguration();

      if (lockDescriptor.isPendingPublicKeyRotation() && configCommand == ConfigCommand.UPDATE_KEY_SECURE) {
        config = (short) lock.getServerConfiguration().getNextServerKeyId();
      }

      ByteBuffer buffer = ByteBuffer.allocate(signature.length + 4);
      buffer.put((byte) configCommand.getValue());
      buffer.put((byte) signature.length);
      // ByteBuffer defaults to big-endian, so a value of 0x0102 is written as 01 then 02.
      buffer.putShort(config);
      buffer.put(signature);

      return buffer.array();
    }

    // The empty payload is still queued as a write, and no failure is reported here, unlike
    // AuthorizationService.
    Logger.error(this, "Failed to encrypt data. Result: %d", result);
    return new byte[0];
  }


  @Override
  public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
    Logger.debug(this, "Configuration service data: %s", Utilities.hexStringFromByteArray(data));
    Logger.debug(this, "Configuration service queue size: %d", serviceRequests.size());
    boolean wasSuccess = false;

    if (serviceRequests.size() > 0) {
      // Each reply is matched to the oldest queued write and removes it, whatever its status.
      serviceRequests.remove(0);

      if (data.length >= 1) {
        byte status = data[0];
        // Status 0 is success; any other value fails, and an empty reply leaves wasSuccess false.
        wasSuccess = (status == 0);

        if (wasSuccess) {
          // Any successful reply, including replies to the key frames, copies the server
          // configuration value into the hardware configuration.
          int config = lock.getServerConfiguration().getConfiguration();
          Logger.debug(this, "Setting lock %s configuration to %d", lock.getLoggingIdentifier(), config);
          lock.getHardwareConfiguration().setConfiguration(config);
        } else {
          Logger.error(this, "The configuration service failed to complete. Status code from lock is : %d", status);
        }
      }

      // Only the reply that empties the queue decides the reported outcome; earlier statuses are
      // only logged.
      if (serviceRequests.size() == 0) {
        callback.serviceCompleted(this, wasSuccess);
      }
    } else {
      Logger.error(this, "ConfigurationService state corrupted. No scheduled operations");
      callback.serviceCompleted(this, wasSuccess);
    }

    return false;
  }

  @Override
  public boolean handleWriteReply() {
    // Requests are removed only in processCharacteristicData, so this returns false only once the
    // queue has already been emptied there.
    boolean requestUpdate = (serviceRequests.size() != 0);
    Logger.debug(this, "Configuration write confirmation received. Waiting for updates from the lock? %s", String.valueOf(requestUpdate));
    return requestUpdate;
  }

  @Override
  public Type getServiceType() {
    return Type.CONFIG;
  }

  @Override
  public AuthLevel getRequiredAuthLevel() {
    // Locks with secure-configuration support need no prior authorization and get the encrypted
    // frame; other locks need AUTHORIZED_APP and get the plain frame.
    if (lockDescriptor.supportsSecureConfigurations()) {
      return AuthLevel.UNAUTHORIZED;
    }

    return AuthLevel.AUTHORIZED_APP;
  }

  @Override
  public boolean requiresCertificate() {
    return true;
  }

  @Override
  public boolean requiresSessionKey() {
    return true;
  }

  /**
   * Command bytes sent first in each frame; each secure variant is its plain command plus one.
   */
  private enum ConfigCommand {
    UPDATE_CONFIG(0x10),
    UPDATE_CONFIG_SECURE(0x11),
    UPDATE_KEY(0x20),
    UPDATE_KEY_SECURE(0x21);

    int value = 0;

    ConfigCommand(int val) {
      this.value = val;
    }

    public int getValue() {
      return value;
    }
  }
}
