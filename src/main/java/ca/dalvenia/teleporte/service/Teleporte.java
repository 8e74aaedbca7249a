/*
 * Sets up and fronts the lock-access SDK as one process-wide instance. The instance becomes
 * reachable only once init has stored a context and configuration. initialize builds persistence,
 * the request factory, the lock factory, the BLE scanner and the user, then takes every resource
 * manager from one shared factory and subscribes to the user, key chain and lock streams. User
 * session events start or tear down the managers. Key chain update events and Bluetooth adapter
 * broadcasts are republished as Event values on one subject. Lock operations go to a Locksmith
 * that startLockDiscovery creates on first use. The class also zips a support package of JSON
 * summary and log files on a background thread, and walks the user through system service
 * permission prompts.
 */
package ca.dalvenia.teleporte.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import ca.dalvenia.teleporte.LocalPreferences;
import ca.dalvenia.teleporte.MainApplication;
import ca.dalvenia.teleporte.R;
import ca.dalvenia.teleporte.SystemService;
import ca.dalvenia.teleporte.activities.SystemServicesActivity;
import ca.dalvenia.teleporte.dialogs.SystemServiceDialog;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogListener;
import ca.dalvenia.teleporte.dialogs.TeleporteDialogResult;
import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfileFactory;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanner;
import ca.dalvenia.teleporte.service.interfaces.ApplicationLogsCallbacks;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.ColumboRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.managers.AccessSolicitationsManager;
import ca.dalvenia.teleporte.service.managers.KeyChainManager;
import ca.dalvenia.teleporte.service.managers.LocationManager;
import ca.dalvenia.teleporte.service.managers.LockCertificateManager;
import ca.dalvenia.teleporte.service.managers.LockFirmwareManager;
import ca.dalvenia.teleporte.service.managers.LockManager;
import ca.dalvenia.teleporte.service.managers.LockNotesManager;
import ca.dalvenia.teleporte.service.managers.LockSetupManager;
import ca.dalvenia.teleporte.service.managers.LockVisitManager;
import ca.dalvenia.teleporte.service.managers.LogQueueManager;
import ca.dalvenia.teleporte.service.managers.RealTimeClockManager;
import ca.dalvenia.teleporte.service.managers.RealTimeStatusManager;
import ca.dalvenia.teleporte.service.managers.ResourceManagerException;
import ca.dalvenia.teleporte.service.managers.ResourceManagerFactory;
import ca.dalvenia.teleporte.service.managers.SystemServiceManager;
import ca.dalvenia.teleporte.service.managers.WorkSessionManager;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.PhoneVitals;
import ca.dalvenia.teleporte.service.utils.Utilities;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * If initialize throws partway, init still leaves the context set, so getInstance succeeds while
 * the manager fields after the failing step stay null; many public methods check for null for this
 * reason.
 */
public class Teleporte {
    private KeyChainManager              keyChainManager      = null;
    private Context                      context              = null;
    private User                         user                 = null;
    private TeleporteConfigurations      configurations       = null;
    private TeleporteEnvironment         teleporteEnvironment = null;
    /**
     * Collects the subscriptions to the user, key chain and lock manager streams made in
     * initialize.
     */
    private CompositeDisposable           disposables          = new CompositeDisposable();
    /**
     * Receives the SDK-level events from the key chain handler, from startLockDiscovery and from
     * the Bluetooth receiver; as a PublishSubject it replays nothing, so a subscriber sees only
     * events emitted after it subscribes.
     */
    private final PublishSubject<Event>  subject              = PublishSubject.create();

    private Persistence                  persistence                = null;
    private RequestFactory               requestFactory             = null;
    private ResourceManagerFactory       resourceManagerFactory     = null;
    private AccessSolicitationsManager   accessSolicitationsManager = null;
    private LockManager                  lockManager                = null;
    private LockFirmwareManager          lockFirmwareManager        = null;
    private LockVisitManager             lockVisitManager           = null;
    private LockSetupManager             lockSetupManager           = null;
    private LockNotesManager             lockNotesManager           = null;
    private LocationManager              locationManager            = null;
    private WorkSessionManager           workSessionManager         = null;
    private SystemServiceManager         systemServiceManager       = null;
    private LogQueueManager              logQueueManager            = null;
    private RealTimeClockManager         rtcManager                 = null;
    private KeyValidator                 keyValidator               = null;
    private LockFactory                  lockFactory                = null;
    private RealTimeStatusManager        realTimeStatusManager      = null;
    private BleScanner                   bleScanner                 = null;
    private Locksmith                    locksmith                  = null;
    private KeyRequestResolver           keyRequestResolver         = null;
    /**
     * Set true only once a locksmith exists and has been told to search, and reset by
     * stopLockDiscovery; getStatus reports it as is.
     */
    private boolean                      scanning                   = false;

    private ApplicationStatus            currentStatus = new ApplicationStatus();
    /**
     * Given to the LockFactory before keyChainManager is assigned; the field is read at call time,
     * so lookups work once initialize has fetched the key chain manager. Returns null when there
     * is no manager or no chain for the hardware id.
     */
    private LockFactory.LockAccountResolution accountResolution    = new LockFactory.LockAccountResolution() {
        @Override
        public TwsMembership getAssociatedMembership(final long hardwareId) {
            if (keyChainManager == null) {
                Logger.error(this, "KeyChainManager is null. Cannot obtain associated account for hardware id %d", hardwareId);
                return null;
            }

            // The membership returned is the one currently linked to the chain, which
            // handleNewSessionEvent replaces on session extension.
            KeyChain chain = keyChainManager.getKeyChain(hardwareId);
            if (chain != null) {
                return chain.getTwsMembership();
            }

            return null;
        }
    };

    /**
     * Registered for adapter state broadcasts in initialize; it also carries the power-cycle state
     * used by resetBt.
     */
    private final BtWatcher              btWatcher = new BtWatcher();

    /**
     * Holder idiom: the JVM creates INSTANCE once, lazily and thread-safely, the first time this
     * nested class is touched.
     */
    private static class TeleporteHolder {
        static final Teleporte INSTANCE = new Teleporte();
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private Teleporte() { }

    /**
     * Published through observe(); the two Bluetooth values come from the adapter receiver and
     * from startLockDiscovery, and the key sync values mirror the key chain manager's update start
     * and finish.
     */
    public enum Event {
        BT_POWERED_OFF,
        BT_POWERED_ON,
        MEMBERSHIP_MAINTENANCE,
        KEYS_SYNC_STARTED,
        KEYS_SYNC_STOPPED
    }

    /**
     * The context field doubles as the "initialized" flag; calling before init throws
     * AssertionError, an Error rather than a checked exception.
     */
    public static Teleporte getInstance() {
        if (TeleporteHolder.INSTANCE.context == null)
            throw new AssertionError("Teleporte must be first initialized via Teleporte.init(Context, TeleporteConfigurations) method");

        return TeleporteHolder.INSTANCE;
    }

    /**
     * @param context
     * @param configs
     *
     * Initializes SDK object, needs to be called during app init
     */
    public static void init(Context context, TeleporteConfigurations configs) {
        // A second init throws even when the first one failed inside initialize, because the
        // context is set before initialize runs.
        if (TeleporteHolder.INSTANCE.context != null)
            throw new AssertionError("Teleporte already initialized");

        // Both fields are assigned before initialize, which reads them through the instance.
        TeleporteHolder.INSTANCE.context = context;
        TeleporteHolder.INSTANCE.configurations = configs;
        try {
            Logger.info(Teleporte.class, "Initializing Teleporte...");
            TeleporteHolder.INSTANCE.initialize();

        } catch (PersistenceException | ResourceManagerException e) {
            // The failure is only logged and init returns normally, so callers cannot tell from
            // init alone that managers are missing.
            Logger.error(Teleporte.class, "FATAL exception: %s", e.getMessage());
        }

        Logger.info(Teleporte.class, "Teleporte initialized with service id '%s'", configs.getServiceUuid());
    }

    /**
     * Order matters: cryptography comes first, persistence and the environment feed the request
     * factory, and the request factory feeds the lock factory, user and manager factory. Any step
     * that throws stops all later assignments.
     */
    private void initialize() throws PersistenceException, ResourceManagerException {
        JniBridge.initializeCryptography();

        persistence = new Persistence(context);

        teleporteEnvironment = new TeleporteEnvironment(configurations.getServiceUuid(), context);
        requestFactory = new RequestFactory(context, configurations, teleporteEnvironment);

        lockFactory = new LockFactory(requestFactory, accountResolution);
        bleScanner = BleScanner.getScanner();
        // Lets the scanner follow the radio state on its own, apart from the BtWatcher receiver
        // registered further down.
        bleScanner.monitorBtRadio(context);

        user = new User(persistence, teleporteEnvironment, new UserAccountHelper(requestFactory));

        // Every manager built by this factory shares the same user, request factory, persistence,
        // scanner, lock factory and service id.
        ResourceManagerFactory.Builder builder = new ResourceManagerFactory.Builder();
        builder.setUser(user);
        builder.setRequestFactory(requestFactory);
        builder.setContext(context);
        builder.setPersistence(persistence);
        builder.setBleScanner(bleScanner);
        builder.setLockFactory(lockFactory);
        builder.setServiceUuid(configurations.getServiceUuid());
        resourceManagerFactory = builder.build();

        // The clock manager is fetched first because the KeyValidator is built on it. The
        // validator is handed to the factory before the remaining managers are requested.
        rtcManager = (RealTimeClockManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.RTC);
        keyValidator = new KeyValidator(rtcManager);
        resourceManagerFactory.setKeyValidator(keyValidator);

        keyChainManager = (KeyChainManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.KEY);
        logQueueManager = (LogQueueManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOG);
        locationManager = (LocationManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOCATION);
        lockManager = (LockManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOCK);
        lockSetupManager = (LockSetupManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.SETUP);
        LockCertificateManager lcm = (LockCertificateManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.CERTIFICATE);
        accessSolicitationsManager = (AccessSolicitationsManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.ACCESS_SOLICITATIONS);
        lockVisitManager = (LockVisitManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOCKVISIT);
        lockFirmwareManager = (LockFirmwareManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.FIRMWARE);
        lockNotesManager = (LockNotesManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.NOTES);
        realTimeStatusManager = (RealTimeStatusManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.REAL_TIME_STATUS);
        workSessionManager = (WorkSessionManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.WORK_SESSION);
        systemServiceManager = (SystemServiceManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.SYSTEM_SERVICE);

        // Both managers are attached as consent observers of the user.
        user.attachConsentObserver(keyChainManager);
        user.attachConsentObserver(accessSolicitationsManager);

        // Resolves key requests against the key chain manager; handed to the Locksmith when
        // discovery starts.
        keyRequestResolver = new KeyRequestResolver(keyChainManager);

        // Only adapter state changes are delivered to BtWatcher.onReceive.
        context.registerReceiver(btWatcher, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        systemServiceManager.initialize(context);

        // Needs the location and visit managers fetched above, so it cannot move before them.
        lockManager.init(locationManager, lockVisitManager, configurations.getServiceUuid());

        // If the radio is off now, BtWatcher initializes the scanner when a STATE_ON broadcast
        // arrives.
        setupBluetooth();

        ConnectivityTestSuite.setRequestFactory(requestFactory);

        // Handlers run on whatever thread the source stream emits on; no scheduler is applied.
        disposables.add(user.observe().subscribe(this::onUserEvent));
        disposables.add(keyChainManager.observe().subscribe(this::onKeyChainMangerEvent));

        // Two independent subscriptions to the same lock stream: the work session and real-time
        // status managers each receive every lock update.
        disposables.add(lockManager.observe().subscribe(workSessionManager::handleLockUpdates));
        disposables.add(lockManager.observe().subscribe(realTimeStatusManager::handleLockUpdates));

        // Called after the subscriptions above, so any key chain event it triggers already reaches
        // onKeyChainMangerEvent.
        keyChainManager.restore();
    }

    public Observable<Event> observe() {
        // hide() returns a plain Observable, so callers can subscribe but cannot cast it back and
        // emit events.
        return subject.hide();
    }

    public User getUser() { return user; }

    /**
     * @return returns true if account is logged in
     */
    public boolean hasValidTwsSession() {
        // Reads the user built in initialize; there is no null check here.
        return user.isLoggedIn();
    }

    /**
     * @return returns true if backend requested re-login
     */
    public boolean extendSessionRequested() {
        return user.requestedSessionExtension();
    }

    /**
     * Attempts to extend user session
     */
    public void extendSession() {
        // Asks the user to validate its accounts; the result comes back as a user session event
        // handled in onUserEvent.
        user.validateAccounts();
    }

    /**
     * Call anytime to get all major resources changed and sync with TWS
     */
    public void resync() {
        // Does nothing without a login. When logged in it refreshes keys, flushes queued logs and
        // curates notes, in that order.
        if (user.isLoggedIn()) {
            keyChainManager.refresh();
            logQueueManager.flush();
            lockNotesManager.curateNotes();
        }
    }

    /**
     * The offline, created and extended events all go through handleNewSessionEvent. Only
     * SESSION_DESTROYED wipes local state, and every other type is ignored.
     */
    private void onUserEvent(User.Event event) {
        Logger.debug(this, "Handle event type %s", event.getType().toString());

        switch (event.getType()) {
            case SESSION_OFFLINE:
            case SESSION_CREATED:
            case SESSION_EXTENDED: {
                handleNewSessionEvent(event);
                break;
            }

            case SESSION_DESTROYED: {
                // The token is cleared before the teardown below, so requests those managers issue
                // while shutting down carry no session token.
                requestFactory.setTwsToken(null);

                keyChainManager.destroyAllKeyChains();
                accessSolicitationsManager.clearSolicitations();
                lockNotesManager.destroyAllNotes();
                workSessionManager.destroy();
                realTimeStatusManager.destroyAllTrackedRts();

                // Has no effect when discovery was never started, since the locksmith is then
                // still null.
                clearLocks();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Only update start and finish are forwarded; every other key chain event type is dropped
     * here.
     */
    private void onKeyChainMangerEvent(KeyChainManager.Event event) {
        switch (event.getType()) {
            case UPDATE_STARTED: {
                subject.onNext(Event.KEYS_SYNC_STARTED);
                break;
            }

            case UPDATE_FINISHED: {
                subject.onNext(Event.KEYS_SYNC_STOPPED);
                break;
            }

            default:
                break;
        }
    }

    private void handleNewSessionEvent(User.Event event) {
        try {
            // Throws ArgumentException when the event lacks a "success" argument; that case is
            // handled by the catch below.
            boolean successful = event.getBooleanArg("success");
            if (successful) {
                // Reminders and location updates start before the managers' init calls, so those
                // managers find them in place.
                setupPeriodicReminders();
                setupLocationUpdates();

                // Set before the managers' init calls so any request they issue carries the new
                // token.
                requestFactory.setTwsToken(user.getTwsAccount().getTwsToken());

                // The clock manager is initialized first because the work session, notes and
                // real-time status managers receive it. The work session manager in turn comes
                // before the solicitation, notes and real-time status managers that take it.
                rtcManager.init();
                workSessionManager.init(configurations.getServiceUuid(), rtcManager, locationManager);
                keyChainManager.init();
                accessSolicitationsManager.init(workSessionManager);
                lockNotesManager.init(locationManager, workSessionManager, rtcManager);
                realTimeStatusManager.init(rtcManager, workSessionManager);
                logQueueManager.init();
                lockVisitManager.init();

                if (event.getType() == User.Event.Type.SESSION_CREATED) {
                    // drop any locks tracked before the new session was available
                    clearLocks();
                } else if (event.getType() == User.Event.Type.SESSION_EXTENDED) {
                    // relink each stored key chain to the fresh membership, so both share its
                    // state (e.g. maintenance after a 307); its key sync starts over when the
                    // membership was unlocked or reactivated since the stored record
                    for (int i = 0; i < user.getTwsAccount().getTwsMemberships().size(); i++) {
                        // The index loop calls getTwsAccount().getTwsMemberships() on each pass
                        // and pairs each fresh membership with the stored chain the manager finds
                        // for it.
                        final TwsMembership membership = user.getTwsAccount().getTwsMemberships().get(i);
                        final KeyChain keyChain = keyChainManager.getKeyChain(membership);

                        if (membership != null && keyChain != null) {
                            // Compares the membership stored in the chain with the fresh one.
                            // Example: stored isDeviceLocked true and fresh false gives
                            // deviceUnlocked true.
                            final boolean deviceUnlocked = keyChain.getTwsMembership().isDeviceLocked() == true &&
                                    membership.isDeviceLocked() == false;

                            // Example: stored isActive false and fresh isActive true gives
                            // reactivatedInGallery true, even when both device-lock flags are
                            // unchanged.
                            final boolean reactivatedInGallery = keyChain.getTwsMembership().isActive() == false &&
                                    membership.isActive() == true;

                            if (deviceUnlocked == true || reactivatedInGallery == true) {
                                // Clearing the local update time is the only change either flag
                                // triggers. When both are false the stored time is kept.
                                membership.setLocalUpdateDateTime(null);
                            }
                            // The link is replaced for every matched pair, whether or not the
                            // flags above fired.
                            keyChain.setTwsMembership(membership);
                        }
                    }
                }

                // Runs for all three session event types, once the managers above are initialized.
                keyChainManager.refresh();

            } else {
                // A failed session result ends the session instead of keeping a half-initialized
                // one.
                user.signOut();
            }

        } catch (User.Event.ArgumentException e) {
            // When the argument is missing, neither refresh nor sign-out happens; the event is
            // only logged.
            Logger.error(this, "Can't parse success result from session extension: %s", e.getMessage());
        }
    }

    /**
     * Initializes the BLE scanner if Bluetooth is powered on.
     */
    private void setupBluetooth() {
        // init reports whether the radio is usable now; false is not an error, because BtWatcher
        // retries init when the adapter turns on.
        boolean ready = bleScanner.init();
        if (ready == true) {
            Logger.info(this, "Bluetooth on, ready to start scanning");
        } else {
            Logger.warn(this, "Bluetooth is not powered on. Waiting until it's on...");
        }
    }

    private void setupPeriodicReminders() {
        // Work sessions use the background flush rate and solicitations the foreground refresh
        // rate; the first string of each reminder is only its label.
        workSessionManager.setReminder(new PeriodicReminder("WorkSessionsFlushRate", configurations.getWorkSessionsFlushRateBackground()));
        accessSolicitationsManager.setReminder(new PeriodicReminder("AccessSolicitationPoll", configurations.getSolicitationsRefreshRateForeground()));
        rtcManager.setReminder(new PeriodicReminder("ServerTimeRate", configurations.getServerTimeRate()));
    }

    private void setupLocationUpdates() {
        locationManager.startLocationUpdates();
    }

    /**
     * Puts in discovery mode to locate unlockable authorized by end user credentials
     */
    public void startLockDiscovery() {
        // With the radio off, subscribers get BT_POWERED_OFF and no locksmith is created, so lock
        // operations keep failing until discovery succeeds.
        if (btWatcher.getPowerStatus() != TeleporteStatus.BluetoothPowerStatus.ON) {
            subject.onNext(Event.BT_POWERED_OFF);
            return;
        }

        // The locksmith is built once and reused for all later discovery and lock calls. If the
        // certificate manager cannot be obtained it stays null, and the next call tries again.
        if (locksmith == null) {
            try {
                LockCertificateManager lcm = (LockCertificateManager) resourceManagerFactory.getManager(ResourceManagerFactory.Type.CERTIFICATE);
                GattProfileFactory gpf = new GattProfileFactory(lcm);
                locksmith = new Locksmith(resourceManagerFactory, context, gpf, keyRequestResolver);
            } catch (ResourceManagerException e) {
                Logger.error(this, "Exception trying to start scanning: " + e.getMessage());
            }
        }

        // scanning becomes true only on this path; a failed construction leaves the flag
        // unchanged.
        if (locksmith != null) {
            locksmith.setSearchingForLocks(true);
            scanning = true;
        }
    }

    /**
     * Stops looking for locks in proximity to the mobile device
     */
    public void stopLockDiscovery() {
        // The flag is cleared even when no locksmith exists, so getStatus never reports scanning
        // without one.
        if (locksmith != null) {
            locksmith.setSearchingForLocks(false);
        }
        scanning = false;
    }

    /**
     * Removes any BLE devices currently keep tracking of
     */
    public void clearLocks() {
        // Drops the tracked devices through the locksmith; used on sign-out, new sessions and
        // power cycles.
        if (locksmith != null) {
            locksmith.reset();
        }
    }

    /**
     * Unlocks a lock with the appropriate key
     * @param lock
     */
    public void unlock(final Lock lock) {
        // Same guard as the other lock operations: a null lock or a missing locksmith is logged
        // and ignored, so the caller gets no error back.
        if (lock == null) {
            Logger.error(this, "Cannot unlock null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot unlock lock. Locksmith == null");
            return;
        }

        // The result of the unlock is not returned here; the call only starts it on the locksmith.
        locksmith.unlockLock(lock);
    }

    /**
     * Releases the shackle of a lock
     * @param lock
     */
    public void releaseShackle(final Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot unlock null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot unlock lock. Locksmith == null");
            return;
        }

        // Carries the same guard as unlock, including its log messages.
        locksmith.releaseShackle(lock);
    }

    /**
     * Secures the shackle of a lock; used with {@link #releaseShackle(Lock)}
     * @param lock
     */
    public void secureShackle(final Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot unlock null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot unlock lock. Locksmith == null");
            return;
        }

        // Pairs with releaseShackle; both need discovery to have created the locksmith first.
        locksmith.secureShackle(lock);
    }

    /**
     * Attempts to connect to a locally tracked lock. After connection, session will persist until
     * {@link #disconnect(Lock)} is called
     */
    public void connect(final Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot connect to null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot connect lock. Locksmith == null");
            return;
        }

        // The connection stays open until disconnect is called with the same lock.
        locksmith.connectLock(lock);
    }

    /**
     * Disconnects Lock communication; only lock previously connected with #connect() can and should
     * be disconnected.
     */
    public void disconnect(final Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot disconnect to null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot disconnect lock. Locksmith == null");
            return;
        }

        // Closes a connection opened by connect; the guard above makes a missing locksmith a
        // logged no-op.
        locksmith.disconnectLock(lock);
    }

    /**
     * @param lock to reboot into DFU mode
     */
    public void rebootInDfu(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot reboot null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot reboot lock. Locksmith == null");
            return;
        }

        // Sends the lock's reboot into DFU mode through the locksmith, with the same guard as the
        // other lock operations.
        locksmith.rebootInDfu(lock);
    }

    /**
     * @param lock to perform battery swap on
     */
    public void batterySwap(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot do battery swap on null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot do battery swap. Locksmith == null");
            return;
        }

        // Runs the battery swap procedure through the locksmith.
        locksmith.batterySwap(lock);
    }

    /**
     * @param lock to start provisioning on
     */
    public void startLockProvisioning(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot start provisioning a null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot start provisioning lock. Locksmith == null");
            return;
        }

        // Provisioning is split into a start and a finish call, each going through the same
        // locksmith.
        locksmith.startLockProvisioning(lock);
    }

    /**
     * @param lock to finish provisioning on
     */
    public void finishLockProvisioning(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot finish provisioning a null lock");
            return;
        }

        if (locksmith == null) {
            Logger.error(this, "Cannot finish provisioning. Locksmith == null");
            return;
        }

        // Completes provisioning begun by startLockProvisioning.
        locksmith.finishLockProvisioning(lock);
    }

    /**
     * @return KeyChainManager used to manage keys
     */
    public KeyChainManager getKeyChainManager() {
        // May return null when initialize failed before the key chain manager was fetched.
        return keyChainManager;
    }

    /**
     * @param membership to obtain chain for
     * @return returns a keychain associated to given membership
     */
    public KeyChain getKeyChain(final TwsMembership membership) {
        // Returns null both when the manager is missing and when the manager has no chain for the
        // membership.
        if (keyChainManager == null) {
            Logger.error(this, "KeyChainManager is null");
            return null;
        }

        return keyChainManager.getKeyChain(membership);
    }

    /**
     * Makes a request to TWS for membership keys
     */
    public void updateKeyChains() {
        // Only logs when the manager is missing; nothing is queued for a later call.
        if (keyChainManager != null) {
            keyChainManager.updateKeyChain();
        } else {
            Logger.warn(this, "Cannot update key chains (keyChainManager == null)");
        }
    }

    /**
     * Reads logs/main.log under the app files directory and puts the rollover file and a separator
     * line before it only when main.log is under 1,000,000 bytes. Example: main at 400 KB with a
     * rollover present gives rollover, separator, main; main at 1.2 MB gives main only. A missing
     * main.log raises FileNotFoundException, which propagates as IOException.
     */
    private String getLogs() throws IOException {
        StringBuilder logs = new StringBuilder();

        File logsDir = new File(context.getFilesDir(), "logs");
        File mainFile = new File(logsDir, "main.log");
        File rolloverFile = new File(logsDir, "main.1.log");

        if (rolloverFile.exists() && mainFile.length() < 1000000) {  // if more than 1mb, don't merge them
            logs.append(parseLogFile(rolloverFile));
            logs.append("------ LOG ROLLOVER ------\n");
        }

        logs.append(parseLogFile(mainFile));

        return logs.toString();
    }

    /**
     * Reads line by line, so every line, including the last, ends in a single '\n' whatever line
     * endings the file used.
     */
    private String parseLogFile(File file) throws IOException {
        StringBuilder sb = new StringBuilder();

        BufferedReader file_reader = new BufferedReader(new FileReader(file));
        String line = null;
        while ( (line = file_reader.readLine()) != null )
        {
            sb.append(line).append('\n');
        }

        file_reader.close();

        return sb.toString();
    }

    public TeleporteConfigurations getTeleporteConfigurations() {
        return configurations;
    }

    /**
     * Returns at once and does the work on a new thread. It builds a JSON summary, merges the
     * latency results, zips the summary and the logs, and posts them base64-encoded. callbacks run
     * on the worker thread or on the request's response path, never on the caller's thread.
     */
    public void submitApplicationLogs(final Context context, final JSONObject userData, final JSONObject[] latencyTestResults, final ApplicationLogsCallbacks callbacks) {
        final Runnable runnable = () -> {
            /* --------- get summary ----------*/
            JSONObject summary = new JSONObject();
            try {
                // A null userData is stored as an absent key by JSONObject.put, so the summary
                // simply omits it.
                summary.put("user_data", userData);

                // generate meta

                summary.put("collection_time", new Date().toString());
                summary.put("environment", getSummary(context));
                summary.put("teleporte_service_uuid", configurations.getServiceUuid());

                // Each report falls back to a placeholder string when its manager was never
                // created.
                if (lockManager != null) {
                    summary.put("locks_in_vicinity", lockManager.getReport());
                } else {
                    summary.put("locks_in_vicinity", "Not available yet");
                }

                if (lockVisitManager != null) {
                    summary.put("lock_visits", lockVisitManager.getReport());
                } else {
                    summary.put("lock_visits", "Not available yet");
                }

                summary.put("memberships", getMembershipData());

            } catch (JSONException e) {
                Logger.error(this, "Cannot add contact details to logs summary: %s", e.getMessage());
                // Any JSON failure replaces the whole summary with an empty object, so no partly
                // built summary is sent.
                summary = new JSONObject();
            }

            /* ---------- get latency test results ---------- */
            JSONObject latencyTestSummary = new JSONObject();
            try {
                // All suites are flattened into one object, and a later suite overwrites a key an
                // earlier one used. Example: {"a":1} then {"a":2,"b":3} gives {"a":2,"b":3}.
                for (JSONObject testSuite : latencyTestResults) {
                    Iterator<String> iterator = testSuite.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        latencyTestSummary.put(key, testSuite.get(key));
                    }
                }

                summary.put("latency_test_results", latencyTestSummary);
            } catch (JSONException e) {
                // A failure here keeps the summary already built, without the latency section.
                Logger.error(this, "Cannot add contact details to logs summary: %s", e.getMessage());
            }

            /* --------- generate zip file ----------*/
            try {
                // The same UUID names both zip entries and becomes the package id, so the upload
                // and its files share one identifier.
                String uuid = UUID.randomUUID().toString();

                // zip it
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(baos);

                ZipEntry summaryEntry = new ZipEntry(String.format(Locale.US, "summary-%s.json", uuid));
                ZipEntry logsEntry = new ZipEntry(String.format(Locale.US, "application-logs-%s.log", uuid));

                zip.putNextEntry(summaryEntry);
                // The summary is indented by two spaces; getBytes uses the platform default
                // charset, as does the log text below.
                zip.write(summary.toString(2).getBytes());
                zip.closeEntry();

                zip.putNextEntry(logsEntry);
                zip.write(getLogs().getBytes());
                zip.closeEntry();

                // The zip must be closed before the buffer is read, because closing writes the
                // archive's central directory.
                zip.close();

                // submit
                JSONObject packageBody = new JSONObject();
                packageBody.put("id", uuid);
                // NO_WRAP keeps the base64 payload on one line with no inserted newlines.
                packageBody.put("payload", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));

                ColumboRequest request = (ColumboRequest)requestFactory.create(RequestFactory.Type.COLUMBO);
                request.submitApplicationLogs(packageBody, (code, json) -> {
                     // Only HTTP 201 counts as submitted; every other code is passed to failed as
                     // its decimal string.
                     if (code == 201) {
                         callbacks.submitted(json);
                     } else {
                         Logger.debug(this, "Failed to submit application logs. Response: %d", code);
                         callbacks.failed(String.valueOf(code));
                     }
                });

            } catch (JSONException | IOException e) {
                Logger.error(this, "Cannot add summary and logs to support package: %s", e.getMessage());
                // "-1" marks a local failure to build the package, as distinct from an HTTP
                // response code.
                callbacks.failed("-1");
            }
        };

        // Each call starts its own thread; there is no pooling and no guard against concurrent
        // submissions.
        new Thread(runnable).start();
    }

    public AccessSolicitationsManager getAccessSolicitationsManager() {
        return accessSolicitationsManager;
    }

    public LockManager getLockManager() {
        return lockManager;
    }

    public LockFirmwareManager getLockFirmwareManager() {
        return lockFirmwareManager;
    }

    public LockSetupManager getLockSetupManager() { return lockSetupManager; }

    public LockVisitManager getLockVisitManager() {
        return lockVisitManager;
    }

    public LockNotesManager getLockNotesManager() {
        return lockNotesManager;
    }

    public WorkSessionManager getWorkSessionManager() {
        return workSessionManager;
    }

    public SystemServiceManager getSystemServiceManager() {
        return systemServiceManager;
    }

    /**
     * Returns true only for an allowed service. Otherwise it shows a dialog and returns false at
     * once, and the outcome arrives later through the listener. The positive button reads "enable"
     * when the disabled flag is set, else "next".
     */
    private boolean assertServiceReady(final SystemService service, final Activity activity) {
        if (service.getState() == SystemService.STATE_ALLOWED)
            return true;

        int titleResourceId = service.getNameStringId();
        int mainTextResourceId = service.getDescriptionStringId();

        int positiveButtonTextResourceId;

        if (service.hasState(SystemService.STATE_DISABLED)) {
            positiveButtonTextResourceId = R.string.system_service_enable;
        } else {
            positiveButtonTextResourceId =  R.string.next;
        }

        SystemServiceDialog dialog = new SystemServiceDialog(titleResourceId, mainTextResourceId, positiveButtonTextResourceId);

        // A negative result is only logged; any other result moves on to the enable intent or the
        // permission request.
        TeleporteDialogListener listener = (result, txtbox, pin) -> {
            final String permission = service.getAndroidPermissionString();

            if (result == TeleporteDialogResult.NEGATIVE) {
                // user does not want to let us access service; we'll have to live without it
                Logger.warn(this, "User doesn't want to give us access to %s", permission);
                return;
            }

            requestSystemServiceFromUser(service, activity);
        };

        dialog.show(activity, listener, null);

        return false;
    }

    public boolean assertServiceReady(final SystemService.Type type, final Activity activity) {
        // Refreshes the services' states before reading them, so the answer reflects the current
        // settings.
        systemServiceManager.queryOperationalState();
        SystemService s = systemServiceManager.getSystemService(type);
        return assertServiceReady(s, activity);
    }

    /**
     * Collects the required services that are not allowed. None gives true. One with exactly one
     * of the denied and disabled flags gets the single dialog. Every other case opens the services
     * page and returns false. Example: one service both denied and disabled fails the inequality,
     * so the page is shown.
     */
    public boolean assertServicesReady(final List<SystemService.Type> requiredServiceTypes, final Activity activity) {
        systemServiceManager.queryOperationalState();

        List<SystemService> requiredServices = new ArrayList<>();
        for (SystemService.Type service : requiredServiceTypes) {
            SystemService s = systemServiceManager.getSystemService(service);
            if (s.getState() != SystemService.STATE_ALLOWED) {
                requiredServices.add(s);
            }
        }

        if (requiredServices.size() == 1) {
            SystemService requiredService = requiredServices.get(0);
            // The inequality holds only when exactly one of the two flags is set, meaning a single
            // action can fix the service.
            if (requiredService.hasState(SystemService.STATE_DENIED) != requiredService.hasState(SystemService.STATE_DISABLED)) {
                return assertServiceReady(requiredServices.get(0), activity);
            }

        } else if (requiredServices.size() == 0) {
            return true;
        }

        // show the page listing the required services
        MainApplication app = (MainApplication) activity.getApplication();
        // The page receives only the services that still need attention.
        app.pushPage(SystemServicesActivity.class, activity, requiredServices);

        // process has been delegated to new step
        return false;
    }

    /**
     * A disabled service opens its enable intent. Otherwise the first request shows the runtime
     * permission prompt, and later ones open the app's details screen in Settings. A preference
     * keyed "request_for_" plus the permission string records whether the prompt was already
     * shown.
     */
    private void requestSystemServiceFromUser(final SystemService service, final Activity activity) {
        final String permission = service.getAndroidPermissionString();

        if (service.hasState(SystemService.STATE_DISABLED)) {
            Logger.debug(this, "%s is disabled. Going to start settings intent", permission);
            activity.startActivity(new Intent(service.getEnableIntent()));
            return;
        }

        Logger.debug(this, "%s is not allowed. Going to ask for permission", permission);

        String task = String.format(Locale.US, "request_for_%s", permission);
        LocalPreferences prefs = new LocalPreferences(context);

        if (prefs.getBoolean(task, Boolean.FALSE) == false) {
            // The flag is saved before asking, so even an ignored or dismissed prompt sends the
            // next attempt to Settings.
            prefs.setBoolean(task, Boolean.TRUE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission requests exist only from API 23 (M); on older releases the
                // flag is still saved but nothing is shown. The service id is the request code
                // reported back to the activity.
                activity.requestPermissions(new String[] { permission }, service.getId());
            }

        } else {
            Logger.debug(this, "Permission for %s has been asked already. Will have to go through the settings app this time", permission);
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI points the settings screen at this app's own details page.
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    public boolean hasServiceAvailable(final SystemService.Type service) {
        systemServiceManager.queryOperationalState();
        SystemService ss = systemServiceManager.getSystemService(service);
        // A type the manager does not know returns null and counts as available.
        return ss == null || ss.getState() == SystemService.STATE_ALLOWED;
    }

    public void resetBt() {
        // Only takes effect when the adapter exists and is on; see BtWatcher.powerCycle.
        btWatcher.powerCycle();
    }

    public void enableBt() {
        // The enable is posted with a delay and skipped if the adapter is already on.
        btWatcher.enableAdapter();
    }

    /**
     * Gets current status for application, includes critical flags that may affect UX
     * @return
     */
    public TeleporteStatus getStatus() {
        // Builds a fresh snapshot on each call; nothing is cached between calls.
        TeleporteStatus.Builder sBuilder = new TeleporteStatus.Builder();
        // Reports not downloading when the key chain manager was never created.
        boolean updating = (keyChainManager != null) ? keyChainManager.isUpdating() : false;

        sBuilder.setBluetoothPowerStatus(getBluetoothPowerStatus());
        sBuilder.setScanning(scanning);
        sBuilder.setDownloadingKeys(updating);
        sBuilder.setMembershipMaintenanceDetected(membershipInMaintenance());

        return sBuilder.build();
    }

    /**
     * True as soon as any chain's membership is in maintenance; false when there is no manager or
     * no chains.
     */
    private boolean membershipInMaintenance() {
        if (keyChainManager == null) {
            return false;
        }

        for (KeyChain chain : keyChainManager.getKeyChains()) {
            if (chain.getTwsMembership().inMaintenance() == true) {
                return true;
            }
        }

        return false;
    }


    private TeleporteStatus.BluetoothPowerStatus getBluetoothPowerStatus() {
        return btWatcher.getPowerStatus();
    }

    public boolean isConnectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info == null) ? false : info.isConnected();
    }

    // support
    private JSONObject getSummary(final Context context) {
        JSONObject summary = new JSONObject();

        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                JSONObject hardware = new JSONObject();
                hardware.put("hardware_oem", Build.MANUFACTURER);
                hardware.put("hardware_version", Build.MODEL);

                JSONObject os = new JSONObject();
                os.put("name", "android");
                os.put("version", Build.VERSION.RELEASE);

                JSONObject application_details = new JSONObject();
                application_details.put("id", pi.packageName);
                application_details.put("version_name", pi.versionName);
                // versionCode is stored as a number, while versionName appears under both
                // version_name and version.
                application_details.put("version_code", pi.versionCode);
                application_details.put("version", pi.versionName);

                PhoneVitals vitals = new PhoneVitals(context);
                JSONObject jsummary = vitals.getJsonSummary();

                summary.put("os", os);
                summary.put("hardware", hardware);
                summary.put("application", application_details);
                summary.put("vitals", jsummary);

            } catch (JSONException | PackageManager.NameNotFoundException e) {
                Logger.error(this, "Failed to create proper summary json: %s", e.getMessage());
                summary = new JSONObject();
            }

        } else {
            Logger.error(this, "A valid context is required to get the application summary");
        }

        return summary;
    }

    /**
     * Lists each non-null membership with tenant, status text, an optional device_locked flag and
     * at most 20 keys, newest id first. Example: 25 keys give number_of_keys 25 and the 20 highest
     * ids under "20_latest_keys"; 12 keys give all 12 under "keys".
     */
    private JSONArray getMembershipData() throws JSONException {
        JSONArray membershipsSummary = new JSONArray();

        if (user == null || user.getTwsAccount() == null) {
            return membershipsSummary;
        }

        for (TwsMembership membership : user.getTwsAccount().getTwsMemberships()) {
            if (membership == null)
                continue;

            JSONObject membershipDetails = new JSONObject();
            JSONArray keyDetails = new JSONArray();

            membershipDetails.put("tenant", membership.getTenantName());
            membershipDetails.put("status", getMembershipStatus(membership.getStatus()));

            // The flag is written only when true, so its absence means the device is not locked.
            if (membership.isDeviceLocked()) membershipDetails.put("device_locked", true);

            KeyChain keyChain = keyChainManager.getKeyChain(membership);
            if (keyChain != null) {
                // Sorts a copy, so the order inside the chain is left as it was.
                List<Key> allKeys = new ArrayList<>(keyChain.getKeys());

                // sort keys, latest first
                Collections.sort(allKeys, (o1, o2) -> {
                    if (o1.getId() < o2.getId()) {
                        return 1;
                    } else if (o1.getId() > o2.getId()) {
                        return -1;
                    }

                    return 0;
                });

                final int maxLogSize = 20;
                // Caps the listing at 20 keys; fewer keys are all listed.
                final int keysToExtract = Math.min(allKeys.size(), maxLogSize);

                for (int i = 0; i < keysToExtract; i++) {
                    Key key = allKeys.get(i);
                    JSONObject k = new JSONObject();

                    k.put("lock_id_decimal", key.getServerConfiguration().getId());
                    k.put("lock_id_hex", Utilities.decimalToHexString(key.getServerConfiguration().getId()));
                    k.put("lock_name", key.getServerConfiguration().getName());
                    k.put("key_id", key.getId());
                    k.put("user_id", key.getUserId());
                    k.put("updated_at", key.getUpdatedAt());
                    k.put("configuration", key.getServerConfiguration().getConfiguration());
                    k.put("valid_from", Utilities.longTimeToString(key.getValidFrom()));
                    k.put("valid_till", Utilities.longTimeToString(key.getValidTill()));
                    k.put("valid_till_actual", Utilities.longTimeToString(key.getValidTillActual()));

                    keyDetails.put(k);
                }

                // The count is the full number of keys, even when the listing is truncated.
                membershipDetails.put("number_of_keys", allKeys.size());

                if (allKeys.size() > maxLogSize) {
                    membershipDetails.put("20_latest_keys", keyDetails);
                } else {
                    membershipDetails.put("keys", keyDetails);
                }

            } else {
                // A string in place of an array marks a membership with no key chain.
                membershipDetails.put("keys", "No key chain found");
            }

            membershipsSummary.put(membershipDetails);
        }

        return membershipsSummary;
    }

    public KeyValidator getKeyValidator() {
        // Goes through the key chain manager, which has no null guard here.
        return getKeyChainManager().getKeyValidator();
    }

    /**
     * Maps the status codes handled below to readable labels; any other value reads "UNDEFINED".
     */
    private String getMembershipStatus(final int status) {
        switch (status) {
            case 0:
                return "PENDING CONSENT";
            case 1:
                return "ACTIVE";
            case 2:
                return "DISABLED";
            default:
                return "UNDEFINED";
        }
    }

    /**
     * Follows the adapter state and drives power cycles. powerCycle sets pendingRecycle just
     * before disabling. The STATE_OFF broadcast then re-enables instead of reporting, and the
     * STATE_ON broadcast clears the flag and resumes discovery instead of emitting BT_POWERED_ON.
     */
    private class BtWatcher extends BroadcastReceiver {
        /**
         * getDefaultAdapter returns null on hardware without Bluetooth; every method here treats
         * null as powered off or not possible.
         */
        private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        private boolean pendingRecycle = false;

        public TeleporteStatus.BluetoothPowerStatus getPowerStatus() {
            if (adapter == null) {
                return TeleporteStatus.BluetoothPowerStatus.OFF;
            }

            return (adapter.isEnabled()) ? TeleporteStatus.BluetoothPowerStatus.ON : TeleporteStatus.BluetoothPowerStatus.OFF;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // tracks adapter state changes, including the ones caused by a power cycle
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which falls through to the
                // default branch and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        Logger.debug(this, "BT Adapter state: STATE_TURNING_ON");
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        Logger.debug(this, "BT Adapter state: STATE_ON");

                        // Covers the case where the radio was off at startup and setupBluetooth
                        // could not initialize the scanner.
                        if (bleScanner.isInitialized() == false)
                            bleScanner.init();

                        // Ending a power cycle resumes discovery without telling subscribers that
                        // power came on.
                        if (pendingRecycle) {
                            // power cycle finished; resume discovery
                            pendingRecycle = false;
                            resumeAfterEnabled();

                        } else {
                            subject.onNext(Event.BT_POWERED_ON);
                        }

                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        Logger.debug(this, "BT Adapter state: STATE_TURNING_OFF");
                        break;
                    }
                    case BluetoothAdapter.STATE_OFF: {
                        Logger.debug(this, "BT Adapter state: STATE_OFF");

                        // During a power cycle the off state is a step, not an outage, so no
                        // BT_POWERED_OFF is emitted.
                        if (pendingRecycle) {
                            Logger.debug(this, "Restarting BT adapter pending recycle");
                            enableAdapter();
                        } else {
                            subject.onNext(Event.BT_POWERED_OFF);
                        }

                        break;
                    }
                    default:
                        break;
                }
            }
        }

        void powerCycle() {
            // A power cycle needs an adapter that is on; otherwise it only logs.
            if (adapter == null || adapter.isEnabled() == false) {
                Logger.error(this, "Cannot power cycle BT adapter.");
                return;
            }

            // stop any ongoing task
            stopLockDiscovery();
            clearLocks();

            disableAdapter();
        }

        private void enableAdapter() {
            if (adapter == null) {
                Logger.error(this, "Cannot enable null bt adapter");
                return;
            }

            if (adapter.isEnabled() == true) {
                Logger.warn(this, "Bt adapter already enabled");
                return;
            }

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread. The enable runs 2 seconds later.
            Runnable runnable = () -> adapter.enable();
            new Handler().postDelayed(runnable, 2000);
        }

        private void disableAdapter() {
            if (adapter == null) {
                Logger.error(this, "Cannot disable null bt adapter");
                return;
            }

            if (adapter.isEnabled() == false) {
                Logger.warn(this, "Bt adapter already disabled");
                return;
            }

            Runnable runnable = () -> {
                // The flag is set inside the delayed task, right before disable, so the STATE_OFF
                // broadcast that follows sees it.
                pendingRecycle = true;
                adapter.disable();
            };

            // The disable runs 1 second after powerCycle returns.
            new Handler().postDelayed(runnable, 1000);
        }

        private void resumeAfterEnabled() {
            // startLockDiscovery checks power again, so a radio that has gone off by then yields
            // BT_POWERED_OFF instead.
            Runnable runnable = () -> startLockDiscovery();
            new Handler().postDelayed(runnable, 1000);
        }
    }
}
