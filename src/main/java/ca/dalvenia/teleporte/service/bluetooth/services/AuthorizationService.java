/*
 * Authenticates the app to a lock at a requested authorization level over GATT. init queues a
 * write of a signed credential frame to the auth characteristic, followed by a read from a second
 * characteristic. handleWriteReply drops the write and returns true to wait for more data. The
 * read reply reaches processCharacteristicData, which compares the level byte the lock returns
 * with the requested level and reports the match to the callback. The authLevel field is used as
 * the requested level when the frame is built, then overwritten with the lock's answer, so
 * getActualAuthLevel reflects the lock's reply once the read is processed.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.JniBridge;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.UUID;

public class AuthorizationService extends LockService {
  private AuthLevel authLevel;
  /**
   * Set only when native encryption of the signature returns a negative result, so
   * failedEncryption lets callers tell that case apart from a level mismatch.
   */
  private boolean failedToEncrypt = false;

  public AuthorizationService(AuthLevel authLevel, Lock lock, Callback callback) {
    super(lock, callback);
    this.authLevel = authLevel;
  }

  @Override
  public void init() {
    UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.AUTH);
    UUID uuidAuthWrite = UUID.fromString(String.format("%s-%s", "88881525", "0FE2-F5AA-A094-84B8D4F38888"));
    UUID uuidAuthRead = UUID.fromString(String.format("%s-%s", "88881526", "0FE2-F5AA-A094-84B8D4F38888"));

    // Both handlers remove index 0, so this add order is the order the requests are served: write
    // first, then read. getWriteBuffer runs here, so a missing certificate or encryption failure
    // calls serviceCompleted(false) during init and still queues a write with an empty payload.
    serviceRequests.add(new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, uuidAuthWrite, getWriteBuffer()));
    serviceRequests.add(new ServiceRequest(GattRequest.Type.READ, serviceUuid, uuidAuthRead));

    Logger.debug(this, "1. Initialized service with %s level", authLevel);
  }

  public AuthLevel getActualAuthLevel() {
    return authLevel;
  }


  @Override
  public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
    int expectedAuthLevel = authLevel.toInt();
    // The first reply byte is taken as the granted level; as a signed Java byte, values above 0x7F
    // become negative.
    int actualAuthLevel = (int) data[0];
    Logger.debug(this, "3. Authorization level read");
    Logger.debug(this, "Expected: " + expectedAuthLevel);
    Logger.debug(this, "Actual: " + actualAuthLevel);
    // Overwritten even on mismatch: if ADMIN was requested and the lock answers with the USER
    // value, the callback gets false and authLevel becomes AUTHORIZED_USER.
    authLevel = AuthLevel.fromInt(actualAuthLevel);
    serviceRequests.remove(0);
    callback.serviceCompleted(this, expectedAuthLevel == actualAuthLevel);

    return false;
  }

  @Override
  public boolean handleWriteReply() {
    Logger.debug(this, "2. Authorization written. Waiting for characteristic updates");
    serviceRequests.remove(0);
    return true;
  }

  /**
   * Only replaces the field, which affects the frame only if init runs afterwards and is otherwise
   * used as the expected level in processCharacteristicData.
   */
  public void upgradeAuthLevel(AuthLevel authLevel) {
    this.authLevel = authLevel;
  }

  public boolean failedEncryption() {
    return this.failedToEncrypt;
  }

  @Override
  public Type getServiceType() {
    return Type.AUTH;
  }

  private byte[] getWriteBuffer() {
    if (lock.getCertificate() == null) {
      Logger.error(this, "Failed to process auth service - null certificate");
      callback.serviceCompleted(this, false);
      return new byte[0];
    }

    byte[] checkSum = new byte[0];
    byte[] signature = new byte[0];

    byte[] cert = lock.getCertificate().getValue();

    // For any level other than the three handled here, checksum and signature stay empty, so an
    // empty signature is encrypted and no checksum is sent.
    if (authLevel == AuthLevel.AUTHORIZED_APP) {
      checkSum = Utilities.byteArrayFromHexString(lock.getServerConfiguration().getAppLevelCheckSum());
      signature = Utilities.byteArrayFromHexString(lock.getServerConfiguration().getAppLevelKey());
    } else if (authLevel == AuthLevel.AUTHORIZED_USER ||
        authLevel == AuthLevel.AUTHORIZED_ADMIN) {
      Key key = lock.getCurrentKey();

      if (key != null) {
        checkSum = Utilities.byteArrayFromHexString(key.getCheckSum());
        signature = Utilities.byteArrayFromHexString(key.getSignature());
      } else {
        Logger.error(this, "Lock key is null, won't be able to obtain authorization");
      }
    }

    // The native signature size fixes both the encryption output buffer and the encrypted part of
    // the frame.
    int encLength = JniBridge.getSizeOfSignature();
    byte[] encryptionBuffer = new byte[encLength];
    byte[] sessionKey = lock.getHardwareConfiguration().getSessionKey();
    int result = JniBridge.encryptMessage(signature, cert, sessionKey, encryptionBuffer);

    Logger.debug(this, "--- Lock data prior to Authorization with the lock ---");
    Logger.debug(this, "AUTH - Lock ID             | %d", lock.getHardwareId());
    Logger.debug(this, "AUTH - Certificate         | %s", Utilities.hexStringFromByteArray(cert));
    Logger.debug(this, "AUTH - Encrypted Signature | %s", Utilities.hexStringFromByteArray(encryptionBuffer));
    Logger.debug(this, "AUTH - Checksum            | %s", Utilities.hexStringFromByteArray(checkSum));
    Logger.debug(this, "AUTH - Result Code         | %d", result);

    if (result >= 0) {
      // Frame layout is command byte, length byte, checksum, then encrypted signature; with a
      // 32-byte checksum and a 64-byte signature size the buffer is 98 bytes and the length byte
      // is 96.
      ByteBuffer buffer = ByteBuffer.allocate(encLength + checkSum.length + 2);
      buffer.put((byte) (authLevel == AuthLevel.AUTHORIZED_ADMIN ? 0x8E : 0x0E));
      buffer.put((byte) (encLength + checkSum.length));
      buffer.put(checkSum);
      buffer.put(encryptionBuffer);

      return buffer.array();
    }

    // On a negative native result the flag is set, failure is reported, and an empty payload is
    // still returned to init.
    Logger.error(this, "Failed to encrypt signature");
    failedToEncrypt = true;
    callback.serviceCompleted(this, false);

    return new byte[0];
  }

  @Override
  public boolean requiresCertificate() {
    return true;
  }

  @Override
  public boolean requiresSessionKey() {
    return true;
  }
}
