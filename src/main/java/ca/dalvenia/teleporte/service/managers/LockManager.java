/*
 * Keeps a live list of locks built from Bluetooth LE advertisements. It publishes DISCOVERED,
 * UPDATED and LOST events to subscribers of observe(), and a once-a-second curator drops locks
 * that have gone quiet. init subscribes to scanner endpoint updates and factory server configs,
 * and startLockMonitoring then starts the scan and the curator timer. onEndpointUpdated routes
 * each advertisement to one of four paths: binding a waiting DFU lock, handling an initial-setup
 * bootloader lock, refreshing a known lock by hardware id, or asking the factory for a new lock.
 * The shared locks list is guarded by synchronized(locks) blocks. init must run before any notify
 * method, because those methods read locationManager and serviceUuid.
 */
package ca.dalvenia.teleporte.service.managers;

import android.os.Handler;
import android.os.Looper;

import ca.dalvenia.teleporte.service.KeyValidator;
import ca.dalvenia.teleporte.service.LockFactory;
import ca.dalvenia.teleporte.service.LockVisit;
import ca.dalvenia.teleporte.service.TeleporteFingerprints;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanRecord;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanner;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockDescriptor;
import ca.dalvenia.teleporte.service.locks.LockV1;
import ca.dalvenia.teleporte.service.lockstasy.resources.Configuration;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockManager implements ResourceManager {
  /**
   * Iteration works on a snapshot, so the curator and scan callbacks can walk the list while other
   * code adds or removes. The synchronized(locks) blocks also make check-then-add sequences, such
   * as a lookup followed by an add, run as one step.
   */
  private final CopyOnWriteArrayList<Lock> locks = new CopyOnWriteArrayList<>();

  /**
   * Emptied by clear() while holding the locks monitor, together with the lock list.
   */
  private final ArrayList<String> pendingFactoryRequests = new ArrayList<>();
  private final BleScanner bleScanner;
  private final LockFactory lockFactory;
  private final User user;
  private final KeyValidator keyValidator;

  /**
   * Empty until init supplies it. It is copied into every TeleporteFingerprints that the
   * discovered and updated notifications build.
   */
  private String serviceUuid = "";
  private LockListCurator lockListCurator = null;
  private LockVisitManager lockVisitManager = null;
  private LocationManager locationManager = null;
  private PacketManager packetManager = null;
  private CompositeDisposable disposables = new CompositeDisposable();
  /**
   * observe() hands out a hidden view of this subject, so subscribers can receive events but
   * cannot push them.
   */
  private PublishSubject<LockUpdate> subject = PublishSubject.create();

  /**
   * PacketManager is created here so it already exists when init purges it and when
   * startLockMonitoring hands it to the scanner.
   */
  LockManager(BleScanner bleScanner, LockFactory lockFactory, User user, KeyValidator keyValidator) {
    this.bleScanner = bleScanner;
    this.lockFactory = lockFactory;
    this.user = user;
    this.keyValidator = keyValidator;
    packetManager = new PacketManager();
  }

  /**
   * Each call adds two more subscriptions to disposables and does not remove earlier ones. It must
   * precede scanning, because createLockVisit needs lockVisitManager and the notify methods need
   * locationManager.
   */
  public void init(
      final LocationManager locationManager,
      final LockVisitManager lockVisitManager,
      final String serviceUuid
  ) {
    Logger.debug(this, "Initializing...");
    this.locationManager = locationManager;
    this.lockVisitManager = lockVisitManager;
    this.serviceUuid = serviceUuid;

    // Drops packets left from an earlier session before new endpoint updates start arriving.
    packetManager.purge();
    disposables.add(bleScanner.observeEndpointUpdates().subscribe(
        update -> onEndpointUpdated(update.device, update.scanRecord)
    ));
    // Server configs pushed by the factory become UPDATED events, which also refresh the lock's
    // last-seen time and fingerprints.
    disposables.add(lockFactory.observeServerConfigs().subscribe(
        lock -> notifyLockUpdated(lock)
    ));
  }

  public Observable<LockUpdate> observe() {
    return subject.hide();
  }

  /**
   * If startScanning throws SecurityException because permissions are missing, the timestamp reset
   * and the curator are skipped, so nothing is curated.
   */
  public void startLockMonitoring() {
    if (bleScanner != null) {
      try {
        Logger.debug(this, "Start monitoring for locks");
        // The scanner gets the packet manager before scanning starts, so packets are routed from
        // the first result on.
        bleScanner.setPacketManager(packetManager);
        bleScanner.startScanning(0);

        // Making sure all the last-seen timestamps are reset
        for (final Lock lock : locks) {
          lock.setLastSeen(new Date());
        }

        // The argument is the period in seconds. start() multiplies it by 1000, so 1 gives a first
        // run after 1000 ms and another every 1000 ms.
        lockListCurator = new LockListCurator(1);
        lockListCurator.start();
      } catch (SecurityException e) {
        Logger.error(this, "Attempted to start scanning when permissions are missing");
        Logger.error(this, e.getMessage());
      }
    } else {
      Logger.error(this, "Cannot monitor for locks, the scanner is null");
    }
  }

  /**
   * If stopScanning throws, the purge and the curator stop are skipped. The curator is nulled
   * because a TimerTask cannot be scheduled again, so the next start builds a new one.
   */
  public void stopLockMonitoring() {
    Logger.debug(this, "Stopping monitoring for locks");
    if (bleScanner != null) {
      try {
        bleScanner.stopScanning();
        packetManager.purge();
        if (lockListCurator != null) {
          lockListCurator.stop();
          lockListCurator = null;
        }
      } catch (SecurityException e) {
        Logger.error(this, "Attempted to stop scanning when permissions are missing");
        Logger.error(this, e.getMessage());
      }
    } else {
      Logger.error(this, "Can't stop lock monitoring if bleScanner is null");
    }
  }

  /**
   * Returns the live list itself rather than a copy. The synchronized block covers only the read
   * of the reference.
   */
  public List<Lock> getLocks() {
    synchronized (locks) {
      return locks;
    }
  }

  /**
   * A null or empty filter returns the live list. Any other filter builds a new list of matches.
   * The filter is used as given, so only lower-case letters in it can match.
   */
  public List<Lock> getFilteredLocks(String filter) {
    if (filter == null || filter.isEmpty()) {
      return locks;
    } else {
      List<Lock> filteredLocks = new ArrayList<>();
      synchronized (locks) {
        for (Lock lock : locks) {
          if (lockMatchesFilter(lock, filter)) {
            filteredLocks.add(lock);
          }
        }
        return filteredLocks;
      }
    }
  }

  /**
   * Compares against the lower-cased name and the lower-cased hex form of the hardware id. For
   * example, a lock named "Front Door" matches "door" but not "Door".
   */
  public boolean lockMatchesFilter(Lock lock, String filter) {
    String lockName = lock.getName().toLowerCase();
    String lockHwId = Utilities.decimalToHexString(lock.getHardwareId()).toLowerCase();

    return lockName.contains(filter) || lockHwId.contains(filter);
  }

  /**
   * Walks from the end so each removal leaves the indexes of the unvisited locks unchanged. Each
   * lock gets a LOST event, which also clears its packets, before it is removed.
   */
  public void clear() {
    Logger.info(this, "Clearing LockManager");
    synchronized (locks) {
      for (int i = locks.size() - 1; i >= 0; i--) {
        final Lock lock = locks.get(i);

        notifyLockLost(lock);
        locks.remove(lock);
      }

      pendingFactoryRequests.clear();
    }
  }


  public void onEndpointUpdated(ExtendedBluetoothDevice device, BleScanRecord scanRecord) {
    if (device != null && scanRecord != null) {
      Logger.debug(this, scanRecord.getHardwareId(), "New scan record on device %s:", device.getName());
      Logger.debug(this, scanRecord.getHardwareId(), scanRecord.toString());

      // The bootloader checks come first and short-circuit. An advertisement that binds a DFU lock
      // or comes from an initial-setup bootloader is recorded as a lock visit and never reaches
      // the hardware-id lookup.
      if (dfuLockWaitingForBTDevice(device, scanRecord)
          || lockRunningInInitialSetupBootloader(device, scanRecord)) {
        createLockVisit(device, scanRecord);
        return;
      }

      synchronized (locks) {
        // The lookup and the add share one synchronized block, so two updates for the same
        // hardware id cannot both add a lock through this path.
        final Lock knownLock = getLockByHardwareId(scanRecord.getHardwareId());

        if (knownLock != null) {
          // The hardware configuration is rebuilt from every advertisement, using the name the
          // device advertises.
          HardwareConfiguration.Builder hardwareConfigurationBuilder = new HardwareConfiguration.Builder(scanRecord);
          hardwareConfigurationBuilder.setName(device.getName());
          knownLock.setHardwareConfiguration(hardwareConfigurationBuilder.build());
          // A lock marked WAS_SUCCESSFULLY_FLASHED by finishDfu goes back to NORMAL at its first
          // advertisement under its hardware id. It is then bound to this device, whose address
          // may differ after flashing.
          if (knownLock.getDfuState() == Lock.DfuState.WAS_SUCCESSFULLY_FLASHED) {
            knownLock.setDfuState(Lock.DfuState.NORMAL);
            knownLock.setEBD(device);
          }
          notifyLockUpdated(knownLock);
        } else {
          //This lock is not known, time to ask the factory to make a new one.
          Lock newLock = lockFactory.requestLock(device, scanRecord, user);

          locks.add(newLock);
          notifyLockDiscovered(newLock);
        }
      }
    } else {
      Logger.error(
          this,
          "Endpoint update error. device is null? %s; scanRecord is null? %s",
          String.valueOf(device == null), String.valueOf(scanRecord == null)
      );
    }
  }

  /**
   * It is possible that there is a lock advertising in a special lock bootloader mode that allows
   * DFU of the application MCU. If the device is such a lock and exactly one lock in the list is
   * waiting for DFU, that lock is bound to the device and this returns true.
   */
  private boolean dfuLockWaitingForBTDevice(ExtendedBluetoothDevice device, BleScanRecord scanRecord) {
    synchronized (locks) {
      if (lockRunningInBootloader(device)) {
        Logger.debug(this, "Found a lock advertising SERA4. Lock is running in the bootloader");
        Logger.debug(this, "Device debug string: %s", device.toDebugString());
        Logger.debug(this, "Scan record debug string: %s", scanRecord.toString());
        Lock dfuLock = null;

        Logger.debug(this, "Iterating through list of locks to check dfu state");
        // Any lock whose state is not NORMAL counts as waiting. Example: with two such locks the
        // count reaches 2, an error is logged, no lock is bound and false is returned. The
        // advertisement then goes on to the setup check and the hardware-id lookup.
        int numLocksNotInNormalDfuState = 0;
        for (Lock lock : locks) {
          Logger.debug(this, "Lock %s has a dfu state of %s", lock.getLoggingIdentifier(), lock.getDfuState());
          if (lock.getDfuState() != Lock.DfuState.NORMAL) {
            numLocksNotInNormalDfuState += 1;
            Logger.debug(this, "Found a lock in the list with a DFU state of %s", lock.getDfuState());
            dfuLock = lock;
          }
          Logger.debug(this, "Current number of locks waiting for upgrade is %d", numLocksNotInNormalDfuState);
        }
        if (numLocksNotInNormalDfuState == 0) {
          Logger.info(this, "No SERA4 dfu locks in the list. No big deal");
        } else if (numLocksNotInNormalDfuState == 1) {
          Logger.info(this, "Found exactly one SERA4 dfu lock in the list. Can proceed with flashing");
          // The single waiting lock moves to IS_IN_DFU and takes this bootloader device as its
          // Bluetooth device.
          dfuLock.setDfuState(Lock.DfuState.IS_IN_DFU);
          dfuLock.setEBD(device);
          notifyLockUpdated(dfuLock);
          return true;
        } else {
          Logger.error(this, "More than one SERA4 dfu lock is waiting for a BT device in DFU mode. Cannot proceed with flashing");
          Logger.error(this, "There are %d locks in the dfu", numLocksNotInNormalDfuState);
        }
      }
      return false;
    }
  }

  /**
   * Compares the advertised device name with two fixed bootloader names. A null name would throw
   * here.
   */
  private static boolean lockRunningInBootloader(ExtendedBluetoothDevice device) {
    return device.getName().equals("SERA4") || device.getName().equals("SERA4_X");
  }

  private boolean lockRunningInInitialSetupBootloader(
      ExtendedBluetoothDevice device,
      BleScanRecord scanRecord
  ) {
    // Returns true for every initial-setup advertisement, whether the lock was new or already
    // known. That makes onEndpointUpdated record a visit and skip the normal path.
    synchronized (locks) {
      boolean foundLockInSet = false;

      // Check if we got a scan advertisement for a lock that is running in the bootloader. This
      // is how locks that have no firmware running on them advertise themselves
      if (isUnregisteredLock(scanRecord)) {
        Logger.debug(this, "Received scan record for unregistered lock %s", device.getIdentifier());
        for (Lock lock : locks) {
          // Matches by Bluetooth identifier rather than hardware id, because all such bootloader
          // devices advertise the same id.
          if (lock.getEBD().getIdentifier().equals(device.getIdentifier())) {
            // We have discovered this lock already
            Logger.debug(this, lock.getHardwareId(), "Unregistered lock already exists in list");
            Logger.debug(this, lock.getHardwareId(), "Mac address = %s", lock.getEBD().getIdentifier());
            HardwareConfiguration.Builder hardwareConfigurationBuilder = new HardwareConfiguration.Builder(scanRecord);
            hardwareConfigurationBuilder.setName(device.getName());
            lock.setHardwareConfiguration(hardwareConfigurationBuilder.build());
            notifyLockUpdated(lock);
            foundLockInSet = true;
            break;
          }
        }

        if (!foundLockInSet) {
          Logger.debug(this, scanRecord.getHardwareId(), "Unregistered lock for hwId %d doesn't exist in list, adding now", scanRecord.getHardwareId());
          // An initial-setup lock is built directly as a LockV1 marked UNINITIALIZED, without the
          // factory. notifyLockDiscovered then stamps its last-seen time again.
          final Lock newUnregisteredLock = new LockV1(device);
          newUnregisteredLock.setSetupState(Lock.SetupState.UNINITIALIZED);
          HardwareConfiguration.Builder hardwareConfigurationBuilder = new HardwareConfiguration.Builder(scanRecord);
          hardwareConfigurationBuilder.setName(device.getName());
          newUnregisteredLock.setHardwareConfiguration(hardwareConfigurationBuilder.build());
          newUnregisteredLock.setLastSeen(new Date());
          locks.add(newUnregisteredLock);
          notifyLockDiscovered(newUnregisteredLock);
        }
        // Set even when a new lock was just added, so every initial-setup advertisement reports
        // true.
        foundLockInSet = true;
      }
      return foundLockInSet;
    }
  }

  private boolean isUnregisteredLock(BleScanRecord scanRecord) {
    // The null check comes first, so equals is only called on a non-null name.
    return (scanRecord.getDeviceName() != null)
        && (scanRecord.getHardwareId() == 4294967293L) // Bootloader devices advertise this as ID
        && scanRecord.getDeviceName().equals("LOCK-INIT");
  }

  private void createLockVisit(ExtendedBluetoothDevice device, BleScanRecord scanRecord) {
    // Does nothing until init has set lockVisitManager. With no current location, the visit gets
    // an empty location string.
    if (lockVisitManager != null) {
      String location = "";

      if (locationManager.getCurrentLocation() != null) {
        location = Utilities.getLocation(locationManager.getCurrentLocation());
      }
      LockVisit visit = new LockVisit(device, scanRecord, location);

      lockVisitManager.newLockVisit(visit);
    }
  }

  /**
   * Removes every lock that is lost and not upgrading, that we are disconnected from and whose
   * descriptor allows curating it with respect to a delayed open.
   */
  public void curate() {
    // The expired flag starts as lost and not upgrading. It is cleared when the lock is still
    // connected and cleared again when the descriptor forbids curating a delayed open, while the
    // secured check only logs. Example: a lost, disconnected lock whose canCurateDelayedOpen is
    // false is kept.
    synchronized (locks) {
      // Walks backwards so removing a lock does not shift the indexes still to be visited.
      for (int i = locks.size() - 1; i >= 0; i--) {
        final Lock lock = locks.get(i);

        final LockDescriptor lockDescriptor = new LockDescriptor(lock);
        boolean expired = lockDescriptor.isLost() && !lock.isUpgrading();

        if (expired) {
          Logger.verbose(this, lock.getHardwareId(), "Lock stopped advertising: " + lock.toDebugString());
          Logger.verbose(this, lock.getHardwareId(), "Last seen at: " + lockDescriptor.getLastSeenTimestamp().toString());
          Logger.verbose(this, lock.getHardwareId(), "We didn't see the lock for more than %d seconds", lockDescriptor.aliveTimeInSeconds());
        }

        if (expired && lock.isDisconnected()) {
          Logger.verbose(this, lock.getHardwareId(), "We are disconnected from this lock");
        } else if (expired) {
          expired = false;
          Logger.verbose(this, lock.getHardwareId(), "We are not disconnected from this lock");
          Logger.verbose(this, lock.getHardwareId(), "Most likely we didn't hear from it because it cannot advertise when connected");
        }

        if (expired && lockDescriptor.isSecured()) {
          Logger.verbose(this, lock.getHardwareId(), "Lock is secured");
        } else if (expired) {
          Logger.verbose(this, lock.getHardwareId(), "Lock is not secured. Clearing for now until we decide later on the concept of SITE access");
        }

        if (expired && !lockDescriptor.canCurateDelayedOpen()) {
          expired = false;
        }

        if (expired) {
            notifyLockLost(lock);
            locks.remove(lock);
        }
      }
    }
  }

  /**
   * With a positive open delay, a timer is created only if none exists, so an existing timer is
   * kept even if the delay has changed. With zero or a negative delay, an existing timer is
   * deleted. Example: openDelay 30 and no timer lead to createLockOpenTimer(30).
   */
  public void setupLockTimer(Lock lock) {
    if (lock.getServerConfiguration() == null) {
      Logger.verbose(this, "Cannot create a timer for a lock with null server configs");
      return;
    }

    int openDelay = lock.getServerConfiguration().getOpenDelay();
    if (openDelay > 0) {
      if (lock.getLockOpenTimer() != null) {
        return;
      }
      Logger.debug(this, "Creating a timer for lock %d with a delay of %d seconds", lock.getHardwareId(), openDelay);
      lock.createLockOpenTimer(lock.getServerConfiguration().getOpenDelay());
    } else if (lock.getLockOpenTimer() != null) {
      lock.deleteLockOpenTimer();
      Logger.debug(this, "Lock %d is not configured for a delayed open", lock.getHardwareId());
    } else {
      Logger.debug(this, "Lock %d is not configured for a delayed open", lock.getHardwareId());
    }
  }

  /**
   * Discovered and updated events both refresh the last-seen time and the fingerprints before
   * emitting, so subscribers see current values.
   */
  private void notifyLockDiscovered(Lock lock) {
    lock.setLastSeen(new Date());
    lock.setTeleporteFingerprints(new TeleporteFingerprints(locationManager.getCurrentLocation(), serviceUuid));
    subject.onNext(new LockUpdate(LockUpdate.Type.DISCOVERED, lock));
  }

  private void notifyLockUpdated(Lock lock) {
    lock.setLastSeen(new Date());
    lock.setTeleporteFingerprints(new TeleporteFingerprints(locationManager.getCurrentLocation(), serviceUuid));
    subject.onNext(new LockUpdate(LockUpdate.Type.UPDATED, lock));
  }

  /**
   * Clears the lock's buffered packets before emitting. Unlike the other notifications, it leaves
   * the last-seen time and fingerprints untouched.
   */
  private void notifyLockLost(Lock lock) {
    packetManager.clear(lock);
    subject.onNext(new LockUpdate(LockUpdate.Type.LOST, lock));
  }

  /**
   * Builds one JSON object per tracked lock under the locks monitor. Where there is no current key
   * or no server configuration, an empty string stands in for that object. Any failed put raises
   * JSONException to the caller.
   */
  public JSONArray getReport() throws JSONException {
    synchronized (locks) {
      final JSONArray lockReport = new JSONArray();
      for (Lock lock : locks) {
        final LockDescriptor lockDescriptor = new LockDescriptor(lock);
        final JSONObject partialLockReport = new JSONObject();
        // The hardware id is reported both in decimal and in the hex form that the filter matches
        // against.
        partialLockReport.put("lock_id_decimal", lock.getHardwareId());
        partialLockReport.put("lock_id_hex", Utilities.decimalToHexString(lock.getHardwareId()));
        partialLockReport.put("lock_name", lock.getName());
        partialLockReport.put("last_seen", lockDescriptor.getLastSeenTimestamp());
        partialLockReport.put("configuration", lock.getHardwareConfiguration().getConfiguration());
        partialLockReport.put("version", lock.getHardwareConfiguration().getFirmwareVersionCurrent());
        partialLockReport.put("log_id", lock.getHardwareConfiguration().getLogCid());
        partialLockReport.put("power_source", lock.getHardwareConfiguration().getPowerSource().name());

        final Key currentKey = lock.getCurrentKey();
        if (currentKey != null) {
          final JSONObject partialKeyReport = new JSONObject();
          partialKeyReport.put("key_id", currentKey.getId());
          partialKeyReport.put("configuration", currentKey.getServerConfiguration().getConfiguration());
          partialKeyReport.put("log_id", currentKey.getServerConfiguration().getLogCid());
          partialKeyReport.put("lock_type", currentKey.getServerConfiguration().getLockTypeId());
          partialKeyReport.put("valid_from", Utilities.longTimeToString(currentKey.getValidFrom()));
          partialKeyReport.put("valid_till", Utilities.longTimeToString(currentKey.getValidTill()));
          // Evaluated at report time, so the value reflects the moment the report is built.
          partialKeyReport.put("can_be_used", keyValidator.canBeUsedNow(currentKey));
          partialLockReport.put("current_key", partialKeyReport);
        } else {
          partialLockReport.put("current_key:", "");
        }

        final Configuration serverConfiguration = lock.getServerConfiguration();
        if (serverConfiguration != null) {
          final JSONObject partialConfigReport = new JSONObject();
          partialConfigReport.put("configuration", serverConfiguration.getConfiguration());
          partialConfigReport.put("log_id", serverConfiguration.getLogCid());
          partialConfigReport.put("lock_type", serverConfiguration.getLockTypeId());
          partialLockReport.put("server_configuration", partialConfigReport);
        } else {
          partialLockReport.put("server_configuration", "");
        }

        lockReport.put(partialLockReport);
      }
      return lockReport;
    }
  }

  /**
   * Removes every lock that matches either address or the hardware id. Removing inside the
   * for-each works because the copy-on-write iterator walks a snapshot, so each match gets exactly
   * one LOST event.
   */
  public void dropDfuLock(String preFlashAddress, String postFlashAddress, long hardwareId) {
    synchronized (locks) {
      for (Lock lock : locks) {
        if (lock.getEBD().getIdentifier().equals(preFlashAddress) ||
            lock.getEBD().getIdentifier().equals(postFlashAddress) ||
            lock.getHardwareId() == hardwareId) {

          Logger.debug(this, hardwareId, "Removing lock running in bootloader because it has been successfully flashed. %s", lock.toDebugString());
          notifyLockLost(lock);
          locks.remove(lock);
        }
      }
    }
  }

  /**
   * Marks every lock with this hardware id and refreshes its last-seen time. onEndpointUpdated
   * reads the mark at the lock's next advertisement under that id.
   */
  public void finishDfu(long hardwareId) {
    synchronized (locks) {
      for (Lock lock : locks) {
        if (lock.getHardwareId() == hardwareId) {
          lock.setLastSeen(new Date());
          // The lock is still in the bootloader but it is flashed with the latest application.
          // I.e at this point it should boot into the app
          lock.setDfuState(Lock.DfuState.WAS_SUCCESSFULLY_FLASHED);
          Logger.debug(this, hardwareId, "Set lock: %s, mac address = %s to DfuState = WAS_SUCCESSFULLY_FLASHED", lock.getEBD().getIdentifier(), lock.getEBD().getIdentifier());
        }
      }
    }
  }

  /**
   * Returns the first lock with the id, or null if there is none. The monitor is re-entrant, so
   * calling this from inside onEndpointUpdated's block is allowed.
   */
  private Lock getLockByHardwareId(long hardwareId) {
    synchronized (locks) {
      for (final Lock lock : locks) {
        if (lock.getHardwareId() == hardwareId) {
          return lock;
        }
      }
      return null;
    }
  }

  /**
   * An immutable pair of event type and lock, emitted through observe().
   */
  public static class LockUpdate {
    private final Type type;
    private final Lock lock;

    public LockUpdate(Type type, Lock lock) {
      this.type = type;
      this.lock = lock;
    }

    public Type getType() {
      return type;
    }

    public Lock getLock() {
      return lock;
    }

    public enum Type {
      DISCOVERED,
      UPDATED,
      LOST
    }
  }

  /**
   * Runs on its own named Timer thread. Each tick posts curate to the main looper, so curation
   * runs on the main thread. The instance is single-use because a cancelled timer cannot be
   * restarted.
   */
  private class LockListCurator extends TimerTask {
    private Timer timer = null;
    private int delay = 1;

    LockListCurator(int delay) {
      this.delay = delay;
      this.timer = new Timer(LockListCurator.class.getSimpleName());
    }

    @Override
    public void run() {
      new Handler(Looper.getMainLooper()).post(LockManager.this::curate);
    }

    public void start() {
      // Converts seconds to milliseconds for both the first delay and the period. For example, a
      // delay of 1 gives 1000 and 1000.
      timer.schedule(this, delay * 1000, delay * 1000);
    }

    /**
     * Stops future ticks. A curate call already posted to the main looper still runs.
     */
    public void stop() {
      timer.cancel();
    }
  }
}
