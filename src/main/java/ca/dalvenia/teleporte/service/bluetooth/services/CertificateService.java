/*
 * Fetches the lock's certificate from the auth characteristic, checks it, and stores it. In mode
 * 1, init first queues a one-byte 0x0F write to that characteristic and then a read; in any other
 * mode it queues only the read. processCharacteristicData validates the returned bytes with the
 * certificate manager against a fixed public key and the lock's hardware id. On success it
 * replaces the stored certificate for that id, attaches the new one to the lock, and reports the
 * outcome. handleWriteReply's return value alternates between true and false across calls, driven
 * by a counter guarded by a mutex.
 */
package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.LockCertificate;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.LockCertificateManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CertificateService extends LockService {
  private final LockCertificateManager certificateManager;
  /**
   * Only the value 1 changes behaviour, adding the write before the read.
   */
  private int mode;
  private final Object mutex = new Object();
  private int semaphore = 0;
  /**
   * Kept so handleWriteReply can remove this exact request by identity rather than by position.
   */
  private ServiceRequest writeServiceRequest;

  public CertificateService(Lock lock, Callback callback, LockCertificateManager certificateManager, int mode) {
    super(lock, callback);
    this.certificateManager = certificateManager;
    this.mode = mode;
  }

  @Override
  public void init() {
    UUID serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.AUTH);
    // Both the write and the read use this characteristic, which is the same one
    // AuthorizationService writes its credential frame to.
    UUID certCharacteristic = UUID.fromString(String.format("%s-%s", "88881525", "0FE2-F5AA-A094-84B8D4F38888"));

    if (mode == 1) {
      writeServiceRequest = new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, certCharacteristic, getWriteCommand());
      serviceRequests.add(writeServiceRequest);
    }

    serviceRequests.add(new ServiceRequest(GattRequest.Type.READ, serviceUuid, certCharacteristic));
  }

  @Override
  public boolean processCharacteristicData(byte[] data, BluetoothGattCharacteristic characteristic) {
    Logger.debug(this, "Obtained certificate of size: " + data.length + " for lock: " + lock.getName());
    Logger.debug(this, "Certificate data is : %s", Utilities.hexStringFromByteArray(data));

    byte[] publicKey = Utilities.byteArrayFromHexString("b55a87d8bcca3d936e1cd3414e893ce98b5aad8a057943ee57884a1d3d73824054c3edc5df944eeaf33565138989e6f8");
    // A negative result means validation failed; any non-negative value counts as success and is
    // logged.
    int result = certificateManager.validateCertificate(data, publicKey, lock.getHardwareId());
    boolean success = result >= 0;

    if (success) {
      Logger.info(this, "Certificate validated. Validation result=%d", result);
      // The old entry for this hardware id is removed before createCertificate, and the returned
      // certificate is then set on the lock.
      certificateManager.removeLockCertificate(lock.getHardwareId());
      LockCertificate cert = certificateManager.createCertificate(data, lock.getHardwareId());
      Logger.info(this, "Created a new certificate for lock: %s", lock.getName());
      lock.setCertificate(cert);
    } else {
      Logger.error(this, "Certificate validation failed: " + result);
    }

    // remove(0) on an empty list would throw, so the head is dropped only if something is still
    // queued.
    if (serviceRequests.size() > 0) {
      serviceRequests.remove(0);
    }

    callback.serviceCompleted(this, success);
    return false;
  }

  private byte[] getWriteCommand() {
    ByteBuffer buffer = ByteBuffer.allocate(1);
    buffer.put((byte) 0x0F);
    return buffer.array();
  }

  @Override
  public boolean handleWriteReply() {
    // Called first so every write reply advances the counter: the first reply returns true, the
    // second false, the third true again.
    boolean handleRead = this.synchronize();

    Logger.debug(this, "GetCertificate received reply that the write command completed");

    if (this.mode == 1) {
      serviceRequests.remove(writeServiceRequest);
    }

    // In mode 1 the read is still queued after the write is removed, so completion is reported
    // here only if that read has already been consumed.
    if (serviceRequests.size() == 0) {
      callback.serviceCompleted(this, true);
    }

    return handleRead;
  }

  protected boolean synchronize() {
    synchronized (mutex) {
      boolean retval = true;
      semaphore += 1;
      // Every second call returns false and resets the counter
      if (semaphore == 2) {
        retval = false;
      }
      if (semaphore == 2) {
        semaphore = 0;
      }
      return retval;
    }
  }

  @Override
  public Type getServiceType() {
    return Type.CERT;
  }
}
