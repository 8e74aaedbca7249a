package ca.dalvenia.teleporte.service.bluetooth.services;

import android.bluetooth.BluetoothGattCharacteristic;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattRequest;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockTimeReference;
import ca.dalvenia.teleporte.service.utils.LockTimeHelper;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.RealTimeClock;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Date;
import java.util.UUID;

/**
 * Reads and writes the current time from and to the lock.
 * Modes: 1 = read, 2 = write, 4 = confirm.
 */
public class TimeService extends LockService {

	private boolean timeIsTrusted;
	private boolean offlineModeEnabled;
	private final RealTimeClock rtc;
	private final UUID serviceUuid;
	private final UUID readUuid;
	private final UUID writeUuid;
	private boolean writeAcknowledged;
	private boolean timeUpdated;
	private final LockTimeHelper lockTimeHelper;
	/**
	 * init() may narrow this to 1, so getMode() reports the effective mode rather than the
	 * requested one.
	 */
	private int mode;

	public TimeService(Lock lock, Callback serviceCallback, LockTimeHelper lockTimeHelper, int mode) {
		super(lock, serviceCallback);
		this.mode = mode;
		this.lockTimeHelper = lockTimeHelper;
		// The clock may be null; init() treats a null clock as untrusted.
		this.rtc = lockTimeHelper.getRealTimeClock();

		serviceUuid = GattProfile.getServiceUuid(GattProfile.ServiceType.TIME);

		final String UUID_SUFFIX = "0FE2-F5AA-A094-84B8D4F38888";

		final String characteristicUuidReadString = String.format("%s-%s", "89881626", UUID_SUFFIX);
		readUuid = UUID.fromString(characteristicUuidReadString);

		final String characteristicUuidWriteString = String.format("%s-%s", "89881625", UUID_SUFFIX);
		writeUuid = UUID.fromString(characteristicUuidWriteString);
	}

	@Override
	public void init() {
		Logger.debug(this, lock.getHardwareId(), "Initialized Time Service with mode: %s", getModeName());

		timeIsTrusted = rtc != null && rtc.isTrusted();
		writeAcknowledged = false;
		timeUpdated = false;
		offlineModeEnabled = lock.getServerConfiguration().supportsOfflineTimeSetting();

		// Without offline setting and without a trusted clock, the time cannot be written, so any
		// mode is downgraded to read only.
		if (!offlineModeEnabled && !timeIsTrusted) {
			// we won't be able to set the time, so just read
			mode = 1;
			Logger.warn(this, lock.getHardwareId(), "Cannot set time on lock");
			Logger.warn(this, lock.getHardwareId(), "Lock supports trusted online time setting only and we don't have one");
			Logger.warn(this, lock.getHardwareId(), "Will read the time at least to see what is the lock set at");
			Logger.warn(this, lock.getHardwareId(), "Restricted mode to: %d", mode);
		}

		// A mode other than 1, 2 or 4 queues nothing.
		if (mode == 1) {
			serviceRequests.add(new ServiceRequest(GattRequest.Type.READ, serviceUuid, readUuid));
		} else if (mode == 2) {
			// The write goes before the read so that the read reports the newly set time.
			serviceRequests.add(new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, writeUuid, getWriteBuffer()));
			serviceRequests.add(new ServiceRequest(GattRequest.Type.READ, serviceUuid, readUuid));
		} else if (mode == 4) {

			// compare current time reference to the lock time reference for this lock
			LockTimeReference lockRef = lock.getLockTimeReference();

			if (lockRef != null) {

				// if we have a reference for this lock, use it to
				// confirm if our real time clock matches the lock
				if (lockTimeHelper.deltaAccepted(lockRef.difference())) {
					// delta is within allowance, so our clocks match
					Logger.debug(this, lock.getHardwareId(), "Time confirmation can be skipped");
					// Nothing is queued, so this service issues no GATT operations.
					serviceRequests.clear();
				} else {

					// if not, lets set the lock time
					Logger.debug(this, lock.getHardwareId(), "Time confirmation will trigger correction");
					serviceRequests.add(new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, writeUuid, getWriteBuffer()));
					serviceRequests.add(new ServiceRequest(GattRequest.Type.READ, serviceUuid, readUuid));
				}
			} else {

				// no reference for this lock yet: read it to see what time it
				// reports and calculate the delta for the lock time reference
				Logger.debug(this, lock.getHardwareId(), "Time reference not available for confirmation, will read first");
				serviceRequests.add(new ServiceRequest(GattRequest.Type.READ, serviceUuid, readUuid));
			}
		}
	}

	@Override
	public AuthLevel getRequiredAuthLevel() {
		return AuthLevel.AUTHORIZED_APP;
	}

	@Override
	public boolean processCharacteristicData(byte[] characteristicData, BluetoothGattCharacteristic characteristic) {
		// Parses the lock's time. On failure the service completes with false and stores no
		// reference.
		final boolean readSuccess = lockTimeHelper.setLockTime(characteristicData);

		if (!readSuccess) {
			// failed to set the lock time, abort
			Logger.error(this, "Failed to set the time on the lock. data = %s", characteristicData == null ? "null" : Utilities.hexStringFromByteArray(characteristicData));
			callback.serviceCompleted(this, false);
			return false;
		}

		final Date lockLocalTime = lockTimeHelper.getLockTime();
		final Date ourTime = lockTimeHelper.getOurTime();
		final LockTimeReference lockRef = new LockTimeReference(lockLocalTime, ourTime);

		final long lockTimeInMs = lockLocalTime.getTime();
		final long ourTimeInMs = ourTime.getTime();

		final long lockTimeInSecs = lockTimeInMs / 1000;
		final long ourTimeInSecs = ourTimeInMs / 1000;

		// make a judgement if an update is required
		final long difference = lockRef.difference();
		boolean requiresUpdate = false;

		// Marks the read as done unless the correction branch below resets it to false.
		timeUpdated = true;

		Logger.debug(this, lock.getHardwareId(), "Read time on lock");
		Logger.debug(this, lock.getHardwareId(), "Raw time: %s", Utilities.hexStringFromByteArray(characteristicData));
		Logger.debug(this, lock.getHardwareId(), "Lock time is: (%d) %s", lockTimeInSecs, lockLocalTime.toString());
		Logger.debug(this, lock.getHardwareId(), "Our time is: (%d) %s", ourTimeInSecs, ourTime.toString());
		Logger.debug(this, lock.getHardwareId(), "Delta: %d seconds", difference);

		if (mode == 4) {
			// Still the reference from before this read, because it is only overwritten at the end
			// of this method.
			if (lock.getLockTimeReference() == null) { // initial time fetch
				if (!lockTimeHelper.deltaAccepted(difference)) {
					requiresUpdate = true;
					Logger.debug(this, "Time correction required");
					if (offlineModeEnabled || timeIsTrusted) {
						// only re-set if we have a way to get a proper time into the lock;
						// replace the pending requests so the write/read happens next
						timeUpdated = false;
						// Replaces the pending requests so that the correction write and its
						// follow-up read come next. timeUpdated is now false and writeAcknowledged
						// is false, so no branch below completes or blocks.
						serviceRequests.clear();

						serviceRequests.add(new ServiceRequest(GattRequest.Type.WRITE, serviceUuid, writeUuid, getWriteBuffer()));

						// read the lock time again so that we can set the time reference
						serviceRequests.add(new ServiceRequest(GattRequest.Type.READ, serviceUuid, readUuid));
					} else {
						Logger.warn(this, "Cannot set lock time");
						Logger.warn(this, "Lock supports offline time mode: %s", offlineModeEnabled);
						Logger.warn(this, "Have trusted time: %s", timeIsTrusted);
						serviceRequests.clear();
						callback.serviceCompleted(this, false);
						return false;
					}
				}
			}
		}

		boolean shouldBlock = false;

		// should only happen in read mode
		if (mode == 1) {
			serviceRequests.clear();
			// In read mode, success means the delta was accepted, not merely that the read worked.
			callback.serviceCompleted(this, lockTimeHelper.deltaAccepted(difference));
		} else if (lock.getLockTimeReference() == null && !requiresUpdate) {
			// should only happen in confirm mode after initial time check
			Logger.debug(this, "No time correction required after initial read");
			serviceRequests.clear();
			callback.serviceCompleted(this, lockTimeHelper.deltaAccepted(difference));
		} else if (timeUpdated && writeAcknowledged) {
			// we are done and successful
			serviceRequests.clear();
			callback.serviceCompleted(this, lockTimeHelper.deltaAccepted(difference));
		} else if (timeUpdated != writeAcknowledged) {
			// either reading or confirming, we are finished but must wait for write confirmation
			// before we report finish
			shouldBlock = true;
		}

		// always store the latest time reference for this lock
		lock.setLockTimeReference(lockRef);

		return shouldBlock;
	}

	@Override
	public boolean handleWriteReply() {
		// Covers both orders. If the read already arrived (timeUpdated is true), the service
		// completes here. Otherwise the write is dropped from the head of the queue, and the later
		// read completes the service because writeAcknowledged is already true.
		writeAcknowledged = true;

		if (timeUpdated) {
			// if the lock time has already had a chance to read
			// from the lock service then we can finish by allowing
			// this method to report success
			serviceRequests.clear();
			callback.serviceCompleted(this, true);
		} else {
			// if not, then we will continue with the read service
			// request in the service request queue

			// wait for the read callback to fire
			if (serviceRequests.size() > 0) {
				// The head is taken to be the write request, which leaves the read next in the
				// queue.
				serviceRequests.remove(0);
			}
		}

		return false;
	}

	public int getMode() {
		return mode;
	}

	@Override
	public Type getServiceType() {
		return Type.TIME;
	}

	public byte[] getWriteBuffer() {
		return lockTimeHelper.getLockWriteTimeByteArray();
	}

	public String getModeName() {
		String modeName = "Unknown";
		switch (mode) {
			case 1:
				modeName = "MODE_READ";
				break;

			case 2:
				modeName = "MODE_WRITE";
				break;

			case 4:
				modeName = "MODE_CONFIRM";
				break;
		}

		return modeName;
	}
}
