/*
 * Coordinates per-lock Bluetooth work. The constructor subscribes to the lock manager, and each
 * discovered or updated lock goes through a pipeline: attach its certificate and key, compare
 * hardware and server configuration and log indexes, then schedule services on one GattProfile per
 * lock. For lock updates, a new profile is created only when no profile is active. Scanning pauses
 * when a profile is initiated and resumes when it finishes. Events from a running profile (new log
 * entry, time, configuration, certificate, finish) feed back into these methods. Package-level
 * actions such as unlocking, connecting, provisioning, DFU reboot and battery swap reuse or create
 * the lock's profile the same way.
 */
package ca.dalvenia.teleporte.service;

import android.content.Context;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfileFactory;
import ca.dalvenia.teleporte.service.bluetooth.profiles.ProfileManager;
import ca.dalvenia.teleporte.service.bluetooth.services.AuthorizationService;
import ca.dalvenia.teleporte.service.bluetooth.services.BatterySwapService;
import ca.dalvenia.teleporte.service.bluetooth.services.CertificateService;
import ca.dalvenia.teleporte.service.bluetooth.services.ConfigurationService;
import ca.dalvenia.teleporte.service.bluetooth.services.ControlService;
import ca.dalvenia.teleporte.service.bluetooth.services.LockService;
import ca.dalvenia.teleporte.service.bluetooth.services.LogService;
import ca.dalvenia.teleporte.service.bluetooth.services.ProvisionFinishService;
import ca.dalvenia.teleporte.service.bluetooth.services.ProvisionStartService;
import ca.dalvenia.teleporte.service.bluetooth.services.RebootInDfuService;
import ca.dalvenia.teleporte.service.bluetooth.services.TimeService;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockDescriptor;
import ca.dalvenia.teleporte.service.locks.LockTimeReference;
import ca.dalvenia.teleporte.service.lockstasy.requests.LockDepotUploadLockCertRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.Configuration;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.managers.LocationManager;
import ca.dalvenia.teleporte.service.managers.LockCertificateManager;
import ca.dalvenia.teleporte.service.managers.LockManager;
import ca.dalvenia.teleporte.service.managers.LockSetupManager;
import ca.dalvenia.teleporte.service.managers.LockVisitManager;
import ca.dalvenia.teleporte.service.managers.LogQueueManager;
import ca.dalvenia.teleporte.service.managers.RealTimeClockManager;
import ca.dalvenia.teleporte.service.managers.ResourceManagerException;
import ca.dalvenia.teleporte.service.managers.ResourceManagerFactory;
import ca.dalvenia.teleporte.service.utils.LockTimeHelper;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Locksmith in charge of maintaining locks, managing services that need
 * to collaterally perform services on locks, and listening for updates from
 * and to locks.
 */
public class Locksmith {
    /**
     * Locks already announced. lockDiscovered checks this list to decide whether to log a
     * discovery at info level, and lockLost removes the lost lock from it.
     */
    private final ArrayList<Lock> reportedLocks = new ArrayList<>();

    private final RequestFactory requestFactory;
    private final LocationManager locationManager;
    private final LockManager lockManager;
    private final LockCertificateManager certificateManager;
    private final LogQueueManager logQueueManager;
    private final RealTimeClockManager rtcManager;

    private final ProfileManager profileManager;

    private final LockSetupManager lockSetupManager;
    private final LockVisitManager lockVisitManager;
    private final KeyRequestResolver keyRequestResolver;

    /**
     * Holds the subscription to the lock manager's update stream made in the constructor.
     */
    private CompositeDisposable lockDisposables;
    /**
     * Holds one profile-event subscription per profile that runProfile initiated; monitorProfile
     * adds the entry and onProfileFinished disposes and removes it.
     */
    private HashMap<GattProfile, Disposable> gattProfileDisposables = new HashMap<>();

    private final Context context;
    private final GattProfileFactory gattProfileFactory;

    /**
     * Each manager is pulled from the factory by type and cast, so a factory returning the wrong
     * manager type for a key fails here with a ClassCastException. The declared
     * ResourceManagerException reaches the caller unhandled.
     */
    public Locksmith(ResourceManagerFactory resourceManagerFactory,
                     Context context,
                     GattProfileFactory gattProfileFactory,
                     KeyRequestResolver keyRequestResolver) throws ResourceManagerException {
        // The composite is created first, but the lock manager subscription is only added at the
        // end of the constructor, so every manager field is already assigned before the first
        // update reaches handleLockUpdates, even if the stream delivers one during subscribe.
        lockDisposables = new CompositeDisposable();

        this.context = context;
        this.gattProfileFactory = gattProfileFactory;

        requestFactory = resourceManagerFactory.getRequestFactory();
        this.keyRequestResolver = keyRequestResolver;

        locationManager = (LocationManager) resourceManagerFactory.getManager(
                ResourceManagerFactory.Type.LOCATION);
        lockManager = (LockManager) resourceManagerFactory.getManager(
                ResourceManagerFactory.Type.LOCK);
        certificateManager = (LockCertificateManager) resourceManagerFactory.getManager(
                ResourceManagerFactory.Type.CERTIFICATE);
        logQueueManager = (LogQueueManager) resourceManagerFactory.getManager(
                ResourceManagerFactory.Type.LOG);
        rtcManager = (RealTimeClockManager) resourceManagerFactory.getManager(
                ResourceManagerFactory.Type.RTC);
        lockSetupManager = (LockSetupManager) resourceManagerFactory.getManager(
                ResourceManagerFactory.Type.SETUP);
        lockVisitManager = (LockVisitManager) resourceManagerFactory.getManager(
                ResourceManagerFactory.Type.LOCKVISIT);

        // Created here rather than taken from the factory, so profile bookkeeping belongs to this
        // instance.
        profileManager = new ProfileManager();

        //Disposables
        lockDisposables.add(lockManager.observe().subscribe(this::handleLockUpdates));
    }

    /**
     * Starts or stops searching for new locks.
     *
     * @param searching true or false if periodic scanning should occur
     */
    void setSearchingForLocks(boolean searching) {
        // Called with false when runProfile initiates a profile and with true when a profile
        // finishes, so in that path scanning and a starting profile do not overlap.
        if (searching) {
            Logger.debug(this, "Started searching for locks");
            lockManager.startLockMonitoring();
        } else {
            Logger.debug(this, "Stopped searching for locks");
            lockManager.stopLockMonitoring();
        }
    }

    /**
     * Top level lock update handler.
     *
     * @param lockUpdate the lock update.
     */
    public void handleLockUpdates(LockManager.LockUpdate lockUpdate) {
        // Dispatches on the update type; any other type falls through the switch and is ignored.
        // Discovery and update both end in the private handleLockUpdates(Lock) overload, while
        // loss only touches reportedLocks.
        switch (lockUpdate.getType()) {
            case DISCOVERED:
                lockDiscovered(lockUpdate.getLock());
                break;
            case UPDATED:
                lockUpdated(lockUpdate.getLock());
                break;
            case LOST:
                lockLost(lockUpdate.getLock());
                break;
        }
    }

    /**
     * Handles discovery of a new lock. This will pair the key and certificates
     * as appropriate. If those pairings exist, we'll handle the lock in some
     * fashion depending on what it's status.
     *
     * @param lock the discovered lock
     */
    public void lockDiscovered(Lock lock) {
        // Locks that need an update or a flash are skipped before any certificate, key or profile
        // work is done.
        if (lock.needsUpdate() || lock.needsFlash()) {
            Logger.debug(this, lock.getHardwareId(), "Lock is uninitialized. Unable to progress with setup");
            return;
        }

        // Only the info-level log depends on this check; the rest of discovery runs whether or not
        // the lock was reported before.
        if (!reportedLocks.contains(lock)) {
            Logger.info(this, lock.getHardwareId(), "Lock discovered: %s", lock.toDebugString(true));
        }

        // Loading the cached certificate first lets determineConfigurationFlags see it, so flag 1
        // and a CertificateService are only scheduled when no certificate is cached for this
        // hardware id.
        setupLockCertificate(lock);
        handleLockUpdates(lock);
    }

    /**
     * Handles updates from the lock as it maybe needing configurations,
     * scheduling log collections or anything else of that like.
     *
     * @param lock lock with recent status change.
     */
    public void lockUpdated(Lock lock) {
        // Same guard as lockDiscovered, but an update does not reload the cached certificate.
        if (lock.needsUpdate() || lock.needsFlash()) {
            Logger.debug(this, lock.getHardwareId(), "Lock is uninitialized. Unable to progress with setup");
            return;
        }

        Logger.debug(this, lock.getHardwareId(), "Handle updated lock: %s", lock.toDebugString(true));
        handleLockUpdates(lock);
    }

    /**
     * Handles a lost lock by removing it from the list of found locks.
     *
     * @param lock lock no longer around.
     */
    public void lockLost(Lock lock) {
        Logger.debug(this, lock.getHardwareId(), "Handle lost lock: %s", lock.toDebugString(true));
        // Only drops the lock from reportedLocks; any profile it has is left in the profile
        // manager.
        reportedLocks.remove(lock);
    }

    /*****************************************************************************************************************
     *
     * gattProfile lifecycle callback(s)
     *
     ****************************************************************************************************************/

    public void onProfileFinished(GattProfile profile, boolean success) {
        // Runs both for a FINISHED event and for an error on the profile's event stream. The
        // success flag is only logged; both outcomes take the same cleanup path.
        Logger.debug(this, profile.getLock().getHardwareId(), "Profile finished with success? %s", String.valueOf(success));

        //Always try to restart scanning on cycle completion
        setSearchingForLocks(true);
        // Drops the finished profile from profile bookkeeping and pushes out the log queue that
        // LogService instances were given during the run.
        profileManager.removeProfile(profile);
        logQueueManager.flush();

        // A profile that never went through monitorProfile has no entry here, and the warning
        // branch also covers an observer that is already disposed. The map entry is removed in
        // every case.
        Disposable disposable = gattProfileDisposables.get(profile);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        } else {
            Logger.warn(this, profile.getLock().getHardwareId(),
                    "Can't dispose a profile observer. Something is not right.");
        }

        gattProfileDisposables.remove(profile);
    }

    /**
     * Handles a NEW_LOG event whose payload is the lock's new 2-byte log index. A payload other
     * than exactly two bytes, or a lock without hardware configuration, is logged and ignored.
     */
    private void onProfileGeneratedLogEntry(Lock lock, GattProfile profile, byte[] data) {
        if (data == null || data.length != 2) {
            Logger.error(this, lock.getHardwareId(), "Misconfigured log entry generation");
            return;
        }

        HardwareConfiguration currentConfig = lock.getHardwareConfiguration();
        if (currentConfig == null) {
            Logger.error(this, lock.getHardwareId(), "Lock has no hardware configuration.");
            return;
        }

        // The bytes are copied into a buffer sized to the payload, set to little-endian, and
        // flipped so position 0 to limit 2 covers exactly the copied bytes before reading. The
        // Buffer cast binds flip to the base-class signature.
        ByteBuffer buffer = ByteBuffer.allocate(data.length);
        buffer.put(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).flip();

        // getShort is signed, so it is masked to read the index as unsigned: {0xFF, 0xFF} gives 65535.
        int logCid = buffer.getShort() & 0xFFFF;
        // Example: the payload {0x34, 0x12} is read as 0x1234, so 4660 is stored as the hardware
        // log index that determineLockHistoryState compares next.
        currentConfig.setLogCid(logCid);

        // Recomputed after the store so the server or cached index is compared with the index the
        // lock just reported.
        LogRetrieveData historyData = determineLockHistoryState(lock);

        // If the indexes differ, a LogService for the range is scheduled on the same profile.
        // runProfile is then called with wasInitialized true, so an idle profile is started again
        // rather than initiated a second time.
        if (historyData.hasNewHistory()) {
            Logger.debug(this, lock.getHardwareId(),
                    "Has generated new history while connected. cid=%d, eid=%d",
                    historyData.getCid(), historyData.getEid());
            LogService logService = new LogService(logQueueManager, lock, profile);
            logService.setParameters(historyData.getCid(), historyData.getEid());
            profile.scheduleService(logService);
            runProfile(profile, true);
        }
    }

    /**
     * Handles a TIME_UPDATE event with a 4-byte payload; null or any other size is logged (as hex
     * when present) and dropped.
     */
    private void onProfileUpdatedTime(Lock lock, GattProfile profile, byte[] data) {
        if (data == null || data.length != 4) {
            Logger.error(this, "Time data is invalid: %s",
                    data == null ? "null" : Utilities.hexStringFromByteArray(data));
            return;
        }

        Logger.debug(this, lock.getHardwareId(), "Time updated on lock: %s", lock.toDebugString(true));

        LockTimeHelper lockTimeHelper = new LockTimeHelper(rtcManager.getRealTimeClock());
        // The payload goes to LockTimeHelper, which decides whether it is usable. Only then is the
        // gap to our clock computed, and that gap is only logged; nothing is stored on the lock
        // here.
        if (lockTimeHelper.setLockTime(data)) {
            Date lockDate = lockTimeHelper.getLockTime();
            Date currentDate = lockTimeHelper.getOurTime();
            // Each time is truncated to whole seconds before subtracting, and the absolute value
            // removes the sign. For example, 100500 ms against 103200 ms gives |100 - 103| = 3
            // seconds.
            long deltaBetweenSeconds = Math.abs((lockDate.getTime() / 1000) - (currentDate.getTime() / 1000));
            Logger.debug(this, lock.getHardwareId(), "Time on the lock %s:", lockDate.toString());
            Logger.debug(this, lock.getHardwareId(), "Our time is: %s", currentDate.toString());
            Logger.debug(this, lock.getHardwareId(), "Difference is %d seconds", deltaBetweenSeconds);
        }
    }

    /**
     * A CONFIG_UPDATE only reruns key resolution for the lock; no services are scheduled from
     * here.
     */
    private void onProfileUpdatedConfiguration(Lock lock) {
        Logger.debug(this, lock.getHardwareId(), "Attempting to set the key for lock after configuration update");
        setupLockKey(lock);
    }

    /**
     * A CERT_DOWNLOADED event triggers the upload, which reads the certificate back from the
     * certificate manager rather than from the event payload.
     */
    private void onProfileDownloadedCert(Lock lock) {
        // Attempt Upload to LockDepot after a successful certificate download
        uploadCertToLockDepotIfAvailable(lock);
    }

    /**
     * Central per-lock pipeline. Any error state drops the update. Otherwise the key, server
     * configuration fallback, lock visit, lock timer and observer notification are refreshed, and
     * a profile is picked. Services are then scheduled from the configuration flags and history
     * state, and the profile is either run or discarded.
     */
    private void handleLockUpdates(Lock lock) {
        if (lock.getErrorState() != Lock.ErrorState.NONE) {
            Logger.error(this, lock.getHardwareId(), "Lock is in error state %s. Dropping this update", lock.getErrorState().toString());
            return;
        }

        // Read before anything can create a profile, because getLockProfile and createLockProfile
        // register one. The value later decides between initiate and start in runProfile, and
        // whether an empty profile may be removed.
        boolean hasPreviousProfile = hasScheduledProfile(lock);

        // Key resolution runs before setDefaultServerConfigs because the fallback server
        // configuration is taken from the current key.
        setupLockKey(lock);
        setDefaultServerConfigs(lock);
        createLockVisit(lock);

        lockManager.setupLockTimer(lock);

        // Notify observers
        lock.notifyObservers();

        GattProfile gattProfile;
        // A lock that already has a profile gets new services added to it. Otherwise, if some
        // profile is active, this update is dropped, and only when nothing is active is a fresh
        // profile created.
        if (hasPreviousProfile) {
            Logger.debug(this, lock.getHardwareId(), "Lock already has a scheduled profile");
            gattProfile = getLockProfile(lock);
        } else if (isRunningAProfile()) {
            Logger.debug(this, lock.getHardwareId(), "Lock has to be handled later as we're busy with another lock. Dropping this update");
            return;
        } else {
            Logger.debug(this, lock.getHardwareId(), "Creating a profile for lock");
            gattProfile = createLockProfile(lock);
        }

        // Example: time not set, server configuration 5 against hardware 3 with no pending key
        // rotation, and a certificate present gives flags 2 | 4 = 6. That takes the flag-4 branch
        // below, which schedules a TimeService followed by a ConfigurationService.
        long configurationFlags = determineConfigurationFlags(lock);
        LogRetrieveData historyData = determineLockHistoryState(lock);
        // One helper built on the current real-time clock is shared by every TimeService scheduled
        // in this pass.
        LockTimeHelper lockTimeHelper = new LockTimeHelper(rtcManager.getRealTimeClock());

        // flag 1: certificate missing
        if (configurationRequired(configurationFlags, 1L)) {
            // The certificate service is scheduled before any configuration or time service.
            Logger.debug(this, lock.getHardwareId(), "Missing certificate. Will attempt to obtain one.");
            gattProfile.scheduleService(new CertificateService(lock, gattProfile, certificateManager, 0));
        }

        // flag 8: key rotation pending
        if (configurationRequired(configurationFlags, 8L)) {
            // Flag 8 is only set together with flag 4, so this branch takes precedence and the
            // else-if for flag 4 does not also run.
            Logger.debug(this, lock.getHardwareId(), "Server key rotation detected");
            gattProfile.scheduleService(new ConfigurationService(lock, gattProfile));

            // flag 2: time not set on the lock
            if (configurationRequired(configurationFlags, 2L)) {
                // Here the TimeService is scheduled after the ConfigurationService, whereas the
                // flag-4 branch schedules it before.
                Logger.debug(this, lock.getHardwareId(), "Lock requires time set as well. Scheduling before configuration (*)");
                gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 2));
            }
        } else if (configurationRequired(configurationFlags, 4L)) {
            // flag 4: newer server configuration
            Logger.debug(this, lock.getHardwareId(), "New configuration detected for");

            //If the new configuration requires updating the lock's time as well
            if (configurationRequired(configurationFlags, 2L)) {
                // With both 4 and 2 set, the TimeService goes in first. With only 4 set, a time
                // confirmation is added only when there is no new history, since the history
                // branch below can add its own.
                Logger.debug(this, lock.getHardwareId(), "Lock requires time set as well. Scheduling before configuration");
                gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 2));
            }
            // Only schedule a time confirmation here when the lock has no new history
            else if (!historyData.hasNewHistory()) {
                Logger.debug(this, lock.getHardwareId(), "Scheduling time confirmation since lock has no history");
                gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 4));
            }

            // The ConfigurationService follows any time service scheduled in this branch.
            gattProfile.scheduleService(new ConfigurationService(lock, gattProfile));
        } else if (configurationRequired(configurationFlags, 2L)) {
            // Flag 2 alone schedules only the time write, with no configuration service.
            Logger.debug(this, lock.getHardwareId(), "Lock requires time set");
            gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 2));
        }

        // Log retrieval needs the lock's membership; without it nothing is scheduled here. If no
        // flags are set either, runProfile then finds no services and removes the profile.
        if (historyData.hasNewHistory()) {
            Logger.debug(this, lock.getHardwareId(), "Lock has new history. cid=%d, eid=%d",
                    historyData.getCid(), historyData.getEid());

            if (lock.getTwsMembership() != null) {
                LogService logService = new LogService(logQueueManager, lock, gattProfile);
                logService.setParameters(historyData.getCid(), historyData.getEid());

                // A time read is added only when no time service is already scheduled and the lock
                // has no time reference yet, and it goes in ahead of the LogService.
                if (!gattProfile.hasServiceOfType(LockService.Type.TIME) && lockRequiresTimeRead(lock)) {
                    gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 1));
                }

                gattProfile.scheduleService(logService);

                // Trigger a time confirmation if time is not within tolerance
                if (lockRequiresTimeConfirmation(lock)) {
                    // The confirmation is scheduled after the logs whenever the time reference is
                    // missing or its stored difference is outside the helper's accepted delta.
                    gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 4));
                }
            } else {
                Logger.error(this, lock.getHardwareId(), "Membership on the lock is null");
            }
        } else {
            Logger.debug(this, lock.getHardwareId(), "Lock has no new history. cid=%d, eid=%d",
                    historyData.getCid(), historyData.getEid());
        }

        // With nothing to do, a profile created in this call is removed again, while a
        // pre-existing one is kept because it still holds earlier services.
        if (!historyData.hasNewHistory() && configurationFlags == 0) {
            Logger.debug(this, lock.getHardwareId(), "No updates detected=%d", configurationFlags);
            if (!hasPreviousProfile) {
                removeLockProfile(gattProfile);
            } else {
                Logger.debug(this, lock.getHardwareId(), "Still waiting to handle previous updates");
            }
        } else {
            //Run the profile. If there is a configuration update, log update or cert then it always go ahead
            Logger.debug(this, lock.getHardwareId(), "Lock updates detected=%d", configurationFlags);
            // hasPreviousProfile doubles as wasInitialized: a profile created in this call is
            // initiated, and an existing idle one is started.
            runProfile(gattProfile, hasPreviousProfile);
        }
    }

    /**
     * Builds a bit set: 1 = certificate missing, 2 = time not set, 4 = server configuration newer
     * than hardware, 8 = a pending public-key rotation on top of 4. It also copies the key's
     * server configuration onto the lock when none is set. Missing hardware or server
     * configuration returns 0 before any bit is set, so even a missing certificate is not reported
     * then.
     */
    private long determineConfigurationFlags(Lock lock) {
        if (lock.getServerConfiguration() == null && lock.getCurrentKey() != null) {
            lock.setServerConfiguration(lock.getCurrentKey().getServerConfiguration());
        }

        HardwareConfiguration hwConfig = lock.getHardwareConfiguration();
        Configuration srvConfig = lock.getServerConfiguration();
        long config = 0;

        if (hwConfig == null) {
            Logger.error(this, lock.getHardwareId(), "This is a BUG. We cannot have null hardware configurations");
            return config;
        }

        if (srvConfig == null) {
            Logger.warn(this, lock.getHardwareId(), "Lock cannot be configured since we're missing server configurations");
            return config;
        }

        LockDescriptor descriptor = new LockDescriptor(lock);

        if (!hwConfig.isTimeSet()) {
            //We have to set the time, no matter what since the time is not set on the lock.
            config = 2L;
        }

        Logger.debug(this, lock.getHardwareId(), "Hardware configuration=%d. Server configuration=%d",
                hwConfig.getConfiguration(), srvConfig.getConfiguration());

        // Equal versions set nothing, and a lower server version only logs. Example: server 7,
        // hardware 7, time set and a certificate present yields 0.
        if (srvConfig.getConfiguration() > hwConfig.getConfiguration()) {
            config = config | 4L;

            if (descriptor.isPendingPublicKeyRotation()) {
                config = config | 8L;
            }
        } else if (srvConfig.getConfiguration() < hwConfig.getConfiguration()) {
            Logger.error(this, lock.getHardwareId(), "The hardware configuration is greater than server configuration");
        }

        if (lock.getCertificate() == null) {
            Logger.debug(this, lock.getHardwareId(), "Lock needs a new certificate.");
            config = config | 1L;
        }

        return config;
    }

    /**
     * Returns the server (or cached) log index as cid and the lock's index as eid when they
     * differ, otherwise (0, 0), which hasNewHistory reads as nothing to fetch. Pending remote
     * configurations, or a missing hardware or server configuration, also yield (0, 0).
     */
    private LogRetrieveData determineLockHistoryState(Lock lock) {
        if (lock.isPendingRemoteConfigurations()) {
            Logger.debug(this, lock.getHardwareId(), "The lock hasn't received up to date configs from the server. Deferring log collection until we get those...");
            return new LogRetrieveData(0, 0);
        }

        HardwareConfiguration hwConfig = lock.getHardwareConfiguration();
        Configuration srvConfig = lock.getServerConfiguration();

        if (hwConfig == null) {
            Logger.error(this, lock.getHardwareId(), "This is a BUG. We cannot have null hardware configurations to get logs");
            return new LogRetrieveData(0, 0);
        }

        if (srvConfig == null) {
            Logger.warn(this, lock.getHardwareId(), "Can't get logs without server configurations");
            return new LogRetrieveData(0, 0);
        }

        long cid = hwConfig.getLogCid();
        long sid = srvConfig.getLogCid();
        // A non-zero synced index from the log queue replaces the server index, so retrieval is
        // measured from the locally synced point. Example: hardware 120, server 100 and cached 0
        // give (100, 120). With cached 120 the indexes match and (0, 0) is returned.
        long cacheId = logQueueManager.syncedCid(lock.getHardwareId());

        if (cacheId != 0) {
            Logger.debug(this, lock.getHardwareId(), "The local log cache has more logs than the server");
            Logger.debug(this, lock.getHardwareId(), "CID=%d SID=%d", sid, cacheId);

            // prefer the cached log index over the server one
            sid = cacheId;
        }

        Logger.debug(this, lock.getHardwareId(), "Lock history state: Hardware log_id=%d. Server log_id=%d, Cached log_id=%d", cid, sid, cacheId);

        // Any difference counts as new history, including a server or cached index above the
        // hardware one.
        return sid != cid ? new LogRetrieveData(sid, cid) : new LogRetrieveData(0, 0);
    }

    /**
     * True only when every bit of option is set in flags. Flags 6 with option 4 gives 4 == 4,
     * which is true; with option 1 it gives 0, which is false. An option of 0 is always true.
     */
    boolean configurationRequired(long flags, long option) {
        return (flags & option) == option;
    }

    /*****************************************************************************************************************
     *
     * GattProfile management and operation(s)
     *
     ****************************************************************************************************************/

    private GattProfile getLockProfile(Lock lock) {
        // Never returns null: a lock without a profile gets one created and registered, which is
        // why callers read hasScheduledProfile before calling this.
        GattProfile gattProfile = profileManager.getProfile(lock);

        if (gattProfile == null) {
            gattProfile = createLockProfile(lock);
        }

        return gattProfile;
    }

    private GattProfile createLockProfile(Lock lock) {
        GattProfile gattProfile = gattProfileFactory.createGattProfile(lock);
        profileManager.addProfile(gattProfile);

        return gattProfile;
    }

    private void removeLockProfile(GattProfile gattProfile) {
        profileManager.removeProfile(gattProfile);
    }

    private boolean hasScheduledProfile(Lock lock) {
        return profileManager.hasProfile(lock);
    }

    private boolean isRunningAProfile() {
        return profileManager.hasActiveProfile();
    }

    /**
     * wasInitialized false means the profile has not been initiated: scanning stops, the event
     * observer is attached, then initiate runs with the context. True means it was set up earlier,
     * and it is only started if idle; a busy profile just gets an error log.
     */
    private void runProfile(GattProfile gattProfile, boolean wasInitialized) {
        Lock lock = gattProfile.getLock();

        if (gattProfile.hasScheduledServices()) {
            Logger.debug(this, lock.getHardwareId(), "Running profile on %s", lock.getName());

            if (!wasInitialized) {
                Logger.debug(this, lock.getHardwareId(), "The profile wasn't initialized, initiating it now");

                setSearchingForLocks(false);
                // The observer is attached before initiate, so events emitted once the profile
                // begins reach monitorProfile's handlers.
                monitorProfile(gattProfile);
                gattProfile.initiate(context);
            } else if (gattProfile.isIdle()) {
                Logger.debug(this, lock.getHardwareId(), "The profile was initialized, starting it now");
                gattProfile.start();
            } else {
                Logger.error(this, lock.getHardwareId(), "Unexpected state when running profile. Lock operation state %s",
                        lock.getOperationState().toString());
            }
        } else {
            // A profile with nothing scheduled is removed instead of being run.
            Logger.debug(this, lock.getHardwareId(), "Profile %s has no scheduled services");
            profileManager.removeProfile(gattProfile);
        }
    }

    /*****************************************************************************************************************
     *
     * GattProfile event observation
     *
     ****************************************************************************************************************/

    private void monitorProfile(GattProfile gattProfile) {
        // Routes each profile event type to its handler; types outside these five are ignored. An
        // error on the stream is treated as a failed finish, so scanning resumes and the profile
        // is removed just as for FINISHED.
        Disposable stateObserver = gattProfile.observe().subscribe(
                profileEvent -> {
                    Lock lock = gattProfile.getLock();
                    byte[] data = profileEvent.getData();
                    boolean isError = profileEvent.isError();

                    Logger.debug(this, lock.getHardwareId(), "Handle profile update %s", profileEvent.getType().toString());
                    switch (profileEvent.getType()) {
                        case FINISHED:
                            onProfileFinished(gattProfile, !isError);
                            break;

                        case NEW_LOG:
                            onProfileGeneratedLogEntry(lock, gattProfile, data);
                            break;

                        case TIME_UPDATE:
                            onProfileUpdatedTime(lock, gattProfile, data);
                            break;

                        case CONFIG_UPDATE:
                            onProfileUpdatedConfiguration(lock);
                            break;

                        case CERT_DOWNLOADED:
                            onProfileDownloadedCert(lock);
                            break;
                    }
                },
                throwable -> {
                    Logger.error(this, gattProfile.getLock().getHardwareId(), "An error occurred within the running profile %s", throwable.getMessage());
                    onProfileFinished(gattProfile, false);
                }
        );

        gattProfileDisposables.put(gattProfile, stateObserver);
    }

    /*****************************************************************************************************************
     *
     * Lock actions
     *
     ****************************************************************************************************************/

    void unlockLock(Lock lock) {
        // The three actions differ only in the ControlService command constant passed to
        // sendLockCommand.
        sendLockCommand(lock, ControlService.COMMAND_UNLATCH);
    }

    void releaseShackle(Lock lock) {
        sendLockCommand(lock, ControlService.COMMAND_RELEASE_SHACKLE);
    }

    void secureShackle(Lock lock) {
        sendLockCommand(lock, ControlService.COMMAND_SECURE_SHACKLE);
    }

    /**
     * Send a lock control command.
     *
     * @param lock    Lock to send command to.
     * @param command command to send.
     */
    private void sendLockCommand(Lock lock, byte[] command) {
        // A null lock, or one without a current key, is rejected before any profile is touched.
        if (lock == null) {
            Logger.error(this, "Cannot unlock null lock");
            return;
        }

        Logger.debug(this, lock.getHardwareId(), "Sending lock command %s", Utilities.hexStringFromByteArray(command));

        if (!canUnlockLock(lock)) {
            Logger.error(this, lock.getHardwareId(), "Cannot send lock commands. Cannot be unlocked.");
            return;
        }

        // Read before getLockProfile so a profile created here can be told apart from one the lock
        // already had.
        boolean hasScheduledProfile = hasScheduledProfile(lock);
        GattProfile gattProfile = getLockProfile(lock);

        // Below AUTHORIZED_USER the lock is disconnected, and the profile is discarded only if
        // this call created it, so services scheduled by earlier calls are kept. connectLock
        // schedules an AuthorizationService at AUTHORIZED_USER.
        if (gattProfile.getAuthLevel().toInt() < LockService.AuthLevel.AUTHORIZED_USER.toInt()) {
            Logger.error(this, lock.getHardwareId(), "No sufficient authorization obtained to send lock command");
            disconnectLock(lock);
            if (!hasScheduledProfile) {
                removeLockProfile(gattProfile);
            }
            return;
        }

        // Confirm the lock's time before an authorized command if it is out of tolerance
        if (lockRequiresTimeConfirmation(lock)) {
            // The time confirmation is scheduled ahead of the control command.
            LockTimeHelper lockTimeHelper = new LockTimeHelper(rtcManager.getRealTimeClock());
            gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 4));
        }

        gattProfile.scheduleService(new ControlService(lock, gattProfile, command));
        runProfile(gattProfile, hasScheduledProfile);

    }

    // A lock can be unlocked if there is a current key being used to unlock it
    private boolean canUnlockLock(Lock lock) {
        // Only checks that the lock exists and has a current key; sendLockCommand checks the
        // authorization level separately.
        if (lock == null) {
            Logger.error(this, "Cannot unlock null lock");
            return false;
        }

        Logger.debug(this, lock.getHardwareId(), "Unlocking lock %s", lock.toDebugString());

        if (lock.getCurrentKey() == null) {
            Logger.error(this, lock.getHardwareId(), "Cannot unlock lock due to null key");
            return false;
        }

        return true;
    }

    void connectLock(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot connect to null lock");
            return;
        }

        Logger.debug(this, lock.getHardwareId(), "Connecting to lock %s", lock.toDebugString());

        // Connecting needs a current key, as unlocking does.
        if (lock.getCurrentKey() == null) {
            Logger.error(this, lock.getHardwareId(), "Cannot connect to lock due to null key");
            return;
        }

        boolean hasScheduledProfile = hasScheduledProfile(lock);
        GattProfile gattProfile = getLockProfile(lock);

        // A time read is scheduled only for a lock with no time reference yet, and it goes in
        // before the authorization service.
        if (lockRequiresTimeRead(lock)) {
            LockTimeHelper lockTimeHelper = new LockTimeHelper(rtcManager.getRealTimeClock());
            gattProfile.scheduleService(new TimeService(lock, gattProfile, lockTimeHelper, 1));
        }

        gattProfile.scheduleService(new AuthorizationService(LockService.AuthLevel.AUTHORIZED_USER, lock, gattProfile));
        // Auto-disconnect is turned off here and in startLockProvisioning, while
        // finishLockProvisioning, rebootInDfu and batterySwap turn it on.
        gattProfile.setAutoDisconnect(false);
        runProfile(gattProfile, hasScheduledProfile);
    }

    void disconnectLock(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot disconnect from null lock");
            return;
        }
        Logger.info(this, lock.getHardwareId(), "Requesting disconnect from lock %s", lock.toDebugString());

        // Uses getProfile directly rather than getLockProfile, so disconnecting never creates a
        // profile.
        GattProfile gattProfile = profileManager.getProfile(lock);

        if (gattProfile != null) {
            gattProfile.disconnect(false);
        } else {
            Logger.warn(this, lock.getHardwareId(), "There is no active profile for lock to disconnect from");
        }
    }

    /*****************************************************************************************************************
     *
     * Bluetooth Provisioning
     *
     ****************************************************************************************************************/

    void startLockProvisioning(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot start provisioning null lock");
            return;
        }

        // Read before getLockProfile so runProfile initiates a profile created here and only
        // starts one that already existed.
        boolean hasScheduledProfile = hasScheduledProfile(lock);

        Logger.debug(this, lock.getHardwareId(), "Lock has a previously scheduled profile in startLockProvisioning : %s", hasScheduledProfile);
        GattProfile gattProfile = getLockProfile(lock);
        gattProfile.scheduleService(new ProvisionStartService(lock, gattProfile, lockSetupManager));
        gattProfile.setAutoDisconnect(false);
        runProfile(gattProfile, hasScheduledProfile);
    }

    void finishLockProvisioning(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot finish provisioning null lock");
            return;
        }

        boolean hasScheduledProfile = hasScheduledProfile(lock);
        GattProfile gattProfile = getLockProfile(lock);

        // The setup manager's server certificate is a hex string and is turned into bytes for
        // createCertificate.
        byte[] lockCert = Utilities.byteArrayFromHexString(lockSetupManager.getServerCertificate());
        long lockHwId = lockSetupManager.getHardwareId();

        // -1 from the setup manager is the no-hardware-id case; nothing is removed or created
        // then.
        if (lockHwId == -1) {
            // no hardware id from the setup state, so force a disconnect
            Logger.error(this, lock.getHardwareId(), "Failed to remove and create certificate, cannot complete lock setup");
            disconnectLock(lock);
            return;
        }

        // Any cached certificate for that hardware id is removed first. A new one is then created
        // from the server bytes and set on the lock before ProvisionFinishService is scheduled
        // with that lock.
        certificateManager.removeLockCertificate(lockHwId);
        LockCertificate lockCertificate = certificateManager.createCertificate(lockCert, lockHwId);

        Logger.debug(this, lock.getHardwareId(), "Setting new cert for before finalizing provisioning");
        lock.setCertificate(lockCertificate);
        gattProfile.scheduleService(new ProvisionFinishService(lock, gattProfile, lockSetupManager));
        gattProfile.setAutoDisconnect(true);
        runProfile(gattProfile, hasScheduledProfile);
    }

    /**
     * Reuses or creates the lock's profile, enables auto-disconnect, schedules a single service
     * and runs it, with no key or authorization check.
     */
    void rebootInDfu(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot reboot null lock");
            return;
        }

        Logger.info(this, lock.getHardwareId(), "Rebooting lock: %s", lock.toDebugString());

        boolean hasScheduledProfile = hasScheduledProfile(lock);
        Logger.debug(this, lock.getHardwareId(), "Lock already has a scheduled profile? %s", hasScheduledProfile);

        GattProfile gattProfile = getLockProfile(lock);

        Logger.debug(this, lock.getHardwareId(), "Creating a new RebootInDfuService");
        final RebootInDfuService rebootInDfuService = new RebootInDfuService(lock, gattProfile);

        gattProfile.setAutoDisconnect(true);

        Logger.debug(this, lock.getHardwareId(), "Scheduling the dfu service in the GattProfile");
        gattProfile.scheduleService(rebootInDfuService);

        Logger.debug(this, lock.getHardwareId(), "Running the GattProfile");
        runProfile(gattProfile, hasScheduledProfile);
    }

    /**
     * Same flow as rebootInDfu, differing only in the service scheduled.
     */
    void batterySwap(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot perform battery swap on null lock");
            return;
        }

        Logger.info(this, lock.getHardwareId(), "Starting battery swap mode on lock");

        boolean hasScheduledProfile = hasScheduledProfile(lock);
        Logger.debug(this, lock.getHardwareId(), "Lock already has a scheduled profile? %s", hasScheduledProfile);

        GattProfile gattProfile = getLockProfile(lock);

        Logger.debug(this, lock.getHardwareId(), "Creating a new BatterySwapService");
        final BatterySwapService batterySwapService = new BatterySwapService(lock, gattProfile);

        gattProfile.setAutoDisconnect(true);

        Logger.debug(this, lock.getHardwareId(), "Scheduling the battery swap service in the GattProfile");
        gattProfile.scheduleService(batterySwapService);

        Logger.debug(this, lock.getHardwareId(), "Running the GattProfile");
        runProfile(gattProfile, hasScheduledProfile);
    }

    /**
     * Resets the locksmith by disconnecting existing locks and clearing
     * out the lock manager.
     */
    void reset() {
        Logger.info(this, "Resetting locksmith");

        // Iterates over a copy of the lock list, so the loop is unaffected if the manager's list
        // changes while profiles disconnect.
        for (Lock lock : new ArrayList<>(lockManager.getLocks())) {
            GattProfile gattProfile = profileManager.getProfile(lock);

            if (gattProfile != null) {
                gattProfile.disconnect(true);
            } else {
                Logger.warn(this, lock.getHardwareId(), "There is no active profile for lock to disconnect");
            }
        }

        // Locks are cleared only after every profile found has been asked to disconnect;
        // reportedLocks and the profile manager are not cleared here.
        lockManager.clear();
    }

    /*****************************************************************************************************************
     *
     * Helper and utility method(s)
     *
     ****************************************************************************************************************/

    /**
     * Setup the lock's certificate if available
     *
     * @param lock the lock to update
     */
    private void setupLockCertificate(Lock lock) {
        // do not do anything is we already have a certificate
        if (lock.getCertificate() != null) {
            return;
        }

        // Looks the certificate up by hardware id; a miss leaves the lock without one, which later
        // sets flag 1 in determineConfigurationFlags.
        LockCertificate lockCert = certificateManager.getCertificate(lock.getHardwareId());

        // in case we could not get a certificate we leave the lock as is
        if (lockCert != null) {
            lock.setCertificate(lockCert);
        }
    }

    /**
     * Also called from onProfileDownloadedCert. Sends the cached certificate string and the lock's
     * Bluetooth address as JSON, through a request built for the lock's membership. Only a
     * JSONException from building the parameters is caught.
     */
    public void uploadCertToLockDepotIfAvailable(Lock lock) {
        LockCertificate certificate = certificateManager.getCertificate(lock.getHardwareId());
        if (certificate != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("certificate", certificate.getStringValue());
                params.put("hardware_address", lock.getEBD().getBluetoothDevice().getAddress());

                LockDepotUploadLockCertRequest request = (LockDepotUploadLockCertRequest) requestFactory.create(RequestFactory.Type.LOCK_DEPOT_UPLOAD_CERT, lock.getTwsMembership());
                request.postTwsCert(lock.getHardwareId(), params);

                Logger.info(this, lock.getHardwareId(), "LockDepot-Missing-Cert: Certificate String: %s", certificate.getStringValue());
                Logger.info(this, lock.getHardwareId(), "LockDepot-Missing-Cert: Hardware Address: %s", lock.getEBD().getBluetoothDevice().getAddress());

            } catch (JSONException e) {
                Logger.error(this, e.getMessage());
            }
        } else {
            Logger.info(this, lock.getHardwareId(), "Can't upload certificate for lock to lockdepot - don't have it cached");
        }
    }

    /**
     * Finds the associated key for the lock and loads it, prior to setting the key onto
     * the lock.
     *
     * @param lock lock to update
     */
    private void setupLockKey(Lock lock) {
        // With no membership, a key chain is looked up by hardware id. A match supplies the
        // membership; no match returns without setting a key. With a membership already present,
        // the key is set directly.
        if (lock.getTwsMembership() == null) {
            Logger.info(this, lock.getHardwareId(),
                    "Lock cannot be associated with any of the user's membership. Trying brute force match");

            KeyChain keyChain = keyRequestResolver.getKeyChainForLock(lock.getHardwareId());

            if (keyChain == null) {
                Logger.debug(this, lock.getHardwareId(), "Brute force match didn't succeed");
                return;
            }

            TwsMembership membership = keyChain.getTwsMembership();
            lock.setTwsMembership(membership);

            Logger.info(this, lock.getHardwareId(), "Brute force matched to %s",
                    membership.getLoggingIdentifier());
        }

        keyRequestResolver.setLockKey(lock);
    }

    /**
     * Falls back to the current key's server configuration only when the lock has none; an
     * existing one is never replaced.
     */
    private void setDefaultServerConfigs(Lock lock) {
        ServerConfiguration derivedServerConfig = lock.getServerConfiguration();
        Key currentKey = lock.getCurrentKey();

        // in case we have no effective server configuration (from server response)
        // and we have some configuration from the key chain use that instead
        if (derivedServerConfig == null && currentKey != null) {
            Logger.info(this, lock.getHardwareId(),
                    "The lock doesn't have server configurations resolved. Falling back to what we have in the key chain.");

            derivedServerConfig = currentKey.getServerConfiguration();

            // save server configuration that we have configured locally
            lock.setServerConfiguration(derivedServerConfig);
        }
    }

    /**
     * Records a visit each time handleLockUpdates runs for the lock, with an empty location string
     * when no current location is known.
     */
    private void createLockVisit(Lock lock) {
        if (lockVisitManager != null) {
            String location = locationManager.getCurrentLocation() != null ?
                    Utilities.getLocation(locationManager.getCurrentLocation()) : "";

            LockVisit visit = new LockVisit(lock, location);
            lockVisitManager.newLockVisit(visit);
        }
    }

    /**
     * True when the lock has no time reference; otherwise true only when the helper rejects the
     * stored difference.
     */
    private boolean lockRequiresTimeConfirmation(Lock lock) {
        boolean confirmationRequired = true;
        LockTimeReference lockTimeReference = lock.getLockTimeReference();

        if (lockTimeReference != null) {
            confirmationRequired = !(new LockTimeHelper(rtcManager.getRealTimeClock())
                    .deltaAccepted(lockTimeReference.difference()));
        }

        Logger.debug(this, lock.getHardwareId(), "Requires time confirmation? %s", confirmationRequired);

        return confirmationRequired;
    }

    /**
     * True only when no time reference is stored on the lock.
     */
    private boolean lockRequiresTimeRead(Lock lock) {
        boolean shouldReadTime = true;

        // If the lock has previously had the time read from it, don't re-read here
        if (lock.getLockTimeReference() != null) {
            shouldReadTime = false;
        }

        Logger.debug(this, lock.getHardwareId(), "Requires time read? %s", shouldReadTime);

        return shouldReadTime;
    }

    /**
     * Log range to fetch: cid is the server or cached index and eid the lock's own index. Equal
     * values, including (0, 0), mean there is nothing to fetch.
     */
    private static class LogRetrieveData {
        private final long cid;
        private final long eid;

        LogRetrieveData(long cid, long eid) {
            this.cid = cid;
            this.eid = eid;
        }

        public boolean hasNewHistory() {
            return eid != cid;
        }

        public long getCid() {
            return cid;
        }

        public long getEid() {
            return eid;
        }
    }
}
