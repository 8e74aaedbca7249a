/*
 * Runs the service side of a Messenger-based Android service: it builds and wires the account,
 * key, lock and logging managers, then answers client requests that arrive as Message objects.
 * init() must run before any message is handled, because the handler reads the manager fields it
 * fills. A client registers with SUBSCRIBE, which stores its reply Messenger, switches reminders
 * and location updates to foreground rates and sets up Bluetooth. Lock actions go through a
 * Locksmith that is created only on the first start-scanning request. Replies, scan-state
 * callbacks from LockManager and the background log-upload thread all share the one
 * clientMessenger field through sendMessage.
 */
package ca.dalvenia.teleporte.service;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfileFactory;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanner;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.lockstasy.requests.AnalyticsRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.Key;
import ca.dalvenia.teleporte.service.lockstasy.resources.LockstasyAccount;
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
import ca.dalvenia.teleporte.service.managers.SiteVisitManager;
import ca.dalvenia.teleporte.service.migration.CompatMigration;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as two callbacks. init() attaches it to LockManager, which calls started()/stopped().
 * LockFactory receives it in its constructor and resolves a lock's account through
 * getAssociatedAccount().
 */
class TeleporteServiceImpl
        implements LockManager.ScanStateCallbacks,
        LockFactory.LockAccountResolution {

    // Handle all of the message processing in the implementation class
    private Messenger messenger;
    /**
     * Reply target for every outgoing message. SUBSCRIBE sets it from msg.replyTo and UNSUBSCRIBE
     * clears it, so only one client is served and a later SUBSCRIBE replaces the earlier one;
     * while it is null, sendMessage drops messages after a debug log.
     */
    private Messenger clientMessenger = null;
    private final Context context;
    private User user = null;
    private KeyChainManager keyChainManager = null;
    private BleScanner bleScanner = null;
    private LockManager lockManager = null;
    private LockSetupManager lockSetupManager = null;
    private RequestFactory requestFactory = null;
    private TeleporteConfigurations configurations = null;
    /**
     * Created lazily by startScanning(). Every lock action (unlock, connect, provisioning, and so
     * on) logs an error and returns while this is still null.
     */
    private Locksmith locksmith = null;
    private LockVisitManager lockVisitManager = null;
    private Persistence persistence = null;
    private LogQueueManager logQueueManager = null;
    private LocationManager locationManager = null;
    private AccessSolicitationsManager accessSolicitationsManager = null;
    private ResourceManagerFactory resourceManagerFactory = null;
    private LockCertificateManager certificateManager = null;
    private LockFirmwareManager lockFirmwareManager = null;
    private RealTimeClockManager rtcManager = null;
    private LockFactory lockFactory = null;
    /**
     * Read from persistence at the end of a successful init() and passed to the Locksmith
     * constructor in startScanning().
     */
    private String serviceUuid = "";
    private TeleporteEnvironment teleporteEnvironment = null;
    private SiteVisitManager siteVisitManager = null;
    private KeyRequestResolver keyRequestResolver = null;
    private LockNotesManager lockNotesManager = null;
    private RealTimeStatusManager realTimeStatusManager = null;

    /**
     * The Handler is built with no Looper argument, so it binds to the Looper of the constructing
     * thread, and all client messages are handled there. Every manager stays null until init()
     * runs.
     */
    TeleporteServiceImpl(final Context context, final TeleporteConfigurations configurations) {
        // Set up local messenger
        this.messenger = new Messenger(new TeleporteServiceMessageHandler());
        Logger.info(this, "Creating local teleporte service");
        this.context = context;
        this.configurations = configurations;
    }


    /*
        Initialize all of the managers in an order where one does not complain about another not being
        initialized
    */
    boolean init() {

        // Each step below relies on objects built by earlier steps, so reordering can hand a
        // manager a null collaborator.
        Logger.info(this, "Initializing teleporte service");
        // What to do in case of an uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                Logger.error(this, "*** Uncaught Service Exception *** : %s", e.getMessage());
                for (StackTraceElement element : e.getStackTrace()) {
                    Logger.error(this, element.toString());
                }
                System.exit(1);
            }
        });

        boolean isInitialized = false;
        try {

            // Cryptography is set up first, and radio monitoring starts here, before any manager
            // that may use the scanner exists.
            JniBridge.initializeCryptography();
            this.bleScanner = BleScanner.getScanner();
            this.bleScanner.monitorBtRadio(context);
            this.persistence = new Persistence(context);

            // The environment and the User both need persistence, so persistence must be created
            // before them.
            this.teleporteEnvironment = new TeleporteEnvironment(this.persistence, context);

            this.requestFactory = new RequestFactory(context);
            // LockFactory is given this object for account lookups before keyChainManager exists,
            // which is why getAssociatedAccount checks that field for null.
            this.lockFactory = new LockFactory(requestFactory,
                    configurations.getLockdepotUrl(), this);
            this.user = new User(this.persistence, this.teleporteEnvironment,
                    new UserAccountHelper(this.requestFactory));
            // Accounts are restored from storage before validation, so validation acts on the
            // saved accounts.
            this.user.restoreAccounts();
            this.user.validateAccounts();

            // The factory shares one user, request factory, persistence, scanner and lock factory
            // across all managers. Each getManager result is cast to its concrete type; only
            // ResourceManagerException and PersistenceException are caught below.
            this.resourceManagerFactory = new ResourceManagerFactory.Builder()
                    .setUser(this.user)
                    .setRequestFactory(this.requestFactory)
                    .setContext(context)
                    .setPersistence(this.persistence)
                    .setBleScanner(this.bleScanner)
                    .setLockFactory(this.lockFactory)
                    .build();

            this.keyChainManager = (KeyChainManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.KEY);
            this.logQueueManager = (LogQueueManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOG);
            this.locationManager = (LocationManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOCATION);
            this.lockManager = (LockManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOCK);
            this.lockSetupManager = (LockSetupManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.SETUP);
            this.certificateManager = (LockCertificateManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.CERTIFICATE);
            this.accessSolicitationsManager = (AccessSolicitationsManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.ACCESS_SOLICITATIONS);
            this.rtcManager = (RealTimeClockManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.RTC);
            this.lockVisitManager = (LockVisitManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.LOCKVISIT);
            this.siteVisitManager = (SiteVisitManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.SITEVISIT);
            this.lockFirmwareManager = (LockFirmwareManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.FIRMWARE);
            this.lockNotesManager = (LockNotesManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.NOTES);
            this.realTimeStatusManager = (RealTimeStatusManager)
                    this.resourceManagerFactory.getManager(ResourceManagerFactory.Type.REAL_TIME_STATUS);

            // Registered before lockManager.init(), so scan-state callbacks raised during or after
            // init reach this object.
            lockManager.attachScanStateCallbacks(this);

            // Key chains are loaded before the resolver wraps the manager; startScanning later
            // hands that resolver to the Locksmith.
            this.keyChainManager.initKeyChains();
            keyRequestResolver = new KeyRequestResolver(this.keyChainManager);

            // These managers take no arguments, so they can init in any order among themselves,
            // but rtcManager must be ready before realTimeStatusManager.init() below.
            logQueueManager.init();
            accessSolicitationsManager.init();
            rtcManager.init();
            lockVisitManager.init();
            lockFirmwareManager.init();
            lockSetupManager.init();

            // LockManager needs the location and lock-visit managers, which were fetched above.
            // SiteVisitManager is then registered to receive lock updates.
            lockManager.init(this.locationManager, this.lockVisitManager);
            lockManager.attachLockUpdatesCallbacks(this.siteVisitManager);

            siteVisitManager.init(this.locationManager);
            lockNotesManager.init(this.locationManager);

            realTimeStatusManager.init(this.rtcManager);

            serviceUuid = persistence.getServiceUuid();

            // Check if we have a pending migration
            if (CompatMigration.isPendingAccountMigration(context)) {
                try {
                    Logger.info(this, "There is a pending migration detected");
                    CompatMigration compatMigration = new CompatMigration(context,
                            requestFactory, user);
                    compatMigration.migrateOldAccount();
                } catch (IOException e) {
                    Logger.error(this, "Cannot migrateOldAccount: %s", e.getMessage());
                }
            } else {
                Logger.info(this, "No migrations pending");
            }

            // Reached only when every step finished. On a caught exception, init returns false,
            // but fields assigned before the failure keep their values.
            isInitialized = true;
        } catch (ResourceManagerException e) {
            Logger.error(this, "ResourceManagerFactory improperly initialized: %s", e.getMessage());
        } catch (PersistenceException e) {
            Logger.error(this, "Persistence exception: %s", e.getMessage());
        }
        return isInitialized;
    }

    /**
     * Binder of the local Messenger; clients that bind use it to send requests to
     * TeleporteServiceMessageHandler.
     */
    IBinder getMessageBinder() {
        return this.messenger.getBinder();
    }

    /**
     * Used on SUBSCRIBE and on REQUEST_BLUETOOTH_SETUP. A false result is only logged, and
     * scanning waits for the radio that init() told the scanner to monitor.
     */
    private void setupBluetooth() {
        if (this.bleScanner.init()) {
            Logger.info(this, "Ready to start scanning");
        } else {
            Logger.warn(this, "Bluetooth is not powered on. Will wait until it's on");
        }
    }

    /**
     * Builds and uploads a diagnostics package on a new thread, then reports the outcome as a
     * SUBMIT_APP_LOGS message with response and id. The server values are sent on success, -2/-2
     * if the JSON could not be built and -3/-3 if the log file could not be read. A
     * PersistenceException sends no reply at all.
     */
    private void submitApplicationLogs(final JSONObject summary) {
        Runnable task = new Runnable() {
            public void run() {
                // The analytics request is created for a fixed account object, not for any of the
                // user's accounts.
                Account anonymousAccount = new Account("a", "b", "analytics");
                LockstasyAccount anonymousLockStasy = new LockstasyAccount(anonymousAccount);
                AnalyticsRequest analyticsRequest = (AnalyticsRequest)
                        requestFactory.create(RequestFactory.Type.ANALYTICS, anonymousLockStasy);
                try {

                    // Combines the client's summary with the report from getUserData; the fields
                    // added next go into the merged object.
                    JSONObject mergedSummary = Utilities.mergeJSON(summary, getUserData());

                    JSONObject appLogs = new JSONObject();

                    // Send Base64-encoded logs in both cases (i.e., for summary and logs data)
                    mergedSummary.put("collection_time", new Date().toString());
                    mergedSummary.put("teleporte_service_uuid", persistence.getServiceUuid());
                    // getLocation turns a missing fix into an empty string, so the key is present
                    // even without a location.
                    mergedSummary.put("location", getLocation(locationManager.getCurrentLocation()));
                    // toString(2) pretty-prints with two-space indentation before Base64. NO_WRAP
                    // keeps the encoded text on one line so it fits in a single JSON string value.
                    appLogs.put("summary",
                            Base64.encodeToString(mergedSummary.toString(2).getBytes(),
                                    Base64.NO_WRAP));
                    appLogs.put("logs",
                            Base64.encodeToString(getLogs().getBytes(),
                                    Base64.NO_WRAP));
                    // The callback may fire later on another thread. It reads clientMessenger at
                    // that moment, so if the client has unsubscribed, the result is only logged.
                    analyticsRequest.submitApplicationLogs(appLogs, new AnalyticsRequest.Callback() {
                        public void applicationLogsSubmitted(long serverResponse, long recordId) {
                            Logger.info(this, "Application logs submitted. Resp=%d, Rec=%d",
                                    serverResponse, recordId);
                            HashMap<String, Object> submitLogsData = new HashMap<>();
                            submitLogsData.put("response", serverResponse);
                            submitLogsData.put("id", recordId);
                            sendMessage(TeleporteMessage.SUBMIT_APP_LOGS, submitLogsData);
                        }
                    });
                } catch (JSONException e) {
                    Logger.error(this, "Failed to create a summary package: %s", e.getMessage());
                    Logger.error(this, Arrays.toString(e.getStackTrace()));
                    HashMap<String, Object> submitLogsError = new HashMap<>();
                    submitLogsError.put("response", Long.valueOf(-2));
                    submitLogsError.put("id", Long.valueOf(-2));
                    sendMessage(TeleporteMessage.SUBMIT_APP_LOGS, submitLogsError);
                } catch (IOException e) {
                    Logger.error(this, "Failed to read app logs: %s", e.getMessage());
                    Logger.error(this, Arrays.toString(e.getStackTrace()));
                    HashMap<String, Object> submitLogsError = new HashMap<>();
                    submitLogsError.put("response", Long.valueOf(-3));
                    submitLogsError.put("id", Long.valueOf(-3));
                    sendMessage(TeleporteMessage.SUBMIT_APP_LOGS, submitLogsError);
                } catch (PersistenceException e) {
                    Logger.error(this, "Persistence exception: %s", e.getMessage());
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Builds a report of nearby locks, accounts with their keys, and lock visits. For example,
     * with two accounts where only the second has a key chain holding three non-null keys,
     * "accounts" has one entry with three "keys" objects.
     */
    private JSONObject getUserData() throws JSONException {
        JSONObject userData = new JSONObject();

        userData.put("locks_in_vicinity", this.lockManager.getReport());

        JSONArray accountsHolder = new JSONArray();
        // With no user, "accounts" is still written as an empty array.
        if (this.user != null) {
            for (Account account : this.user.getAccounts()) {
                if (account == null) {
                    continue;
                }

                JSONObject accountData = new JSONObject();
                JSONArray keysHolder = new JSONArray();
                accountData.put("email", account.getEmail());
                accountData.put("server", account.getServerUrl());
                // An account without a key chain is skipped before it is added, so it does not
                // appear in the report at all, even though its email and server were already
                // filled in.
                if (this.keyChainManager.getKeyChain(account) == null) {
                    continue;
                }

                // Null keys are skipped. Each remaining key contributes its ids, the lock's id,
                // name and configuration from its server configuration, and a text form of its
                // validity window.
                for (Key key : this.keyChainManager.getKeyChain(account).getKeys()) {
                    if (key == null) {
                        continue;
                    }

                    JSONObject keyData = new JSONObject();
                    keyData.put("key_id", key.getId());
                    keyData.put("user_id", key.getUserId());
                    keyData.put("lock_id", key.getServerConfiguration().getId());
                    keyData.put("lock_name", key.getServerConfiguration().getName());
                    keyData.put("configuration", key.getServerConfiguration().getConfiguration());
                    keyData.put("valid_from", Utilities.longTimeToString(key.getValidFrom()));
                    keyData.put("valid_till", Utilities.longTimeToString(key.getValidTill()));
                    keysHolder.put(keyData);
                }
                accountData.put("keys", keysHolder);
                accountsHolder.put(accountData);
            }
        }
        userData.put("accounts", accountsHolder);

        userData.put("lock_visits", this.lockVisitManager.getReport());
        return userData;
    }

    /**
     * Reads files/logs/main.log line by line and joins the lines with '\n', so every line,
     * including the last, ends in a newline whatever the file's own line endings were. A missing
     * file raises an IOException, which the caller reports as -3.
     */
    private String getLogs() throws IOException {
        StringBuilder content = new StringBuilder();
        File dirFile = new File(this.context.getFilesDir(), "logs");
        BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(dirFile, "main.log")));
        String textLine;
        while ((textLine = bufferedReader.readLine()) != null) {
            content.append(textLine);
            content.append('\n');
        }
        bufferedReader.close();
        return content.toString();
    }

    private void sendMessage(TeleporteMessage what) {
        sendMessage(what, null);
    }

    private void sendMessage(TeleporteMessage what, Object payload) {
        sendMessage(buildMessage(what, payload));
    }

    /**
     * All replies funnel through here. A RemoteException is logged and the message is lost, and
     * nothing is queued for a client that subscribes later.
     */
    private void sendMessage(Message parcel) {
        if (this.clientMessenger != null) {
            try {
                this.clientMessenger.send(parcel);
            } catch (RemoteException remoteException) {
                Logger.error(this, "Failed to send message from service");
                Logger.error(this, remoteException.getMessage());
            }
        } else {
            Logger.debug(this, "No clients are subscribed at this moment to send " +
                    "message: " + parcel.what);
        }
    }

    /**
     * Every lock action below follows this pattern: a null lock or a null locksmith is logged and
     * ignored. Until REQUEST_BLUETOOTH_START_SCANNING has created a Locksmith, these requests do
     * nothing.
     */
    private void unlock(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot unlock null lock");
            return;
        }

        if (this.locksmith == null) {
            Logger.error(this, "Cannot unlock lock. Locksmith == null");
            return;
        }

        this.locksmith.unlockLock(lock);
    }

    private void connect(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot connect to null lock");
            return;
        }

        if (this.locksmith == null) {
            Logger.error(this, "Cannot connect lock. Locksmith == null");
            return;
        }

        this.locksmith.connectLock(lock);
    }

    private void disconnect(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot disconnect to null lock");
            return;
        }

        if (this.locksmith == null) {
            Logger.error(this, "Cannot disconnect lock. Locksmith == null");
            return;
        }

        this.locksmith.disconnectLock(lock);
    }

    /**
     * Passes the lock to Locksmith.rebootInDfu after the same null checks.
     */
    private void rebootInDfu(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot reboot null lock");
            return;
        }

        if (this.locksmith == null) {
            Logger.error(this, "Cannot reboot lock. Locksmith == null");
            return;
        }

        this.locksmith.rebootInDfu(lock);
    }

    /**
     * Passes the lock to Locksmith.batterySwap after the same null checks.
     */
    private void batterySwap(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot do battery swap on null lock");
            return;
        }

        if (this.locksmith == null) {
            Logger.error(this, "Cannot do battery swap. Locksmith == null");
            return;
        }

        this.locksmith.batterySwap(lock);
    }

    /**
     * Provisioning uses separate start and finish requests (LOCK_START_SETUP, LOCK_FINISH_SETUP),
     * each guarded the same way.
     */
    private void startLockProvisioning(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot start provisioning a null lock");
            return;
        }

        if (this.locksmith == null) {
            Logger.error(this, "Cannot start provisioning lock. Locksmith == null");
            return;
        }
        this.locksmith.startLockProvisioning(lock);
    }

    private void finishLockProvisioning(Lock lock) {
        if (lock == null) {
            Logger.error(this, "Cannot finish provisioning a null lock");
            return;
        }

        if (this.locksmith == null) {
            Logger.error(this, "Cannot finish provisioning. Locksmith == null");
            return;
        }
        this.locksmith.finishLockProvisioning(lock);
    }

    User getUser() {
        return this.user;
    }

    private Message buildMessage(TeleporteMessage what) {
        return buildMessage(what, null);
    }

    /**
     * Takes a Message from the framework pool with no target Handler, because Messenger.send
     * delivers it. The enum's integer goes in what and the payload in obj.
     */
    private Message buildMessage(TeleporteMessage what, Object payload) {
        Message message = Message.obtain(null, what.toInt());
        message.obj = payload;
        return message;
    }

    /**
     * The first call builds the Locksmith from init()'s factory and key resolver. If that throws,
     * locksmith stays null, scanning is not turned on, and the next start request tries again.
     */
    private void startScanning() {
        if (this.locksmith == null) {
            try {
                locksmith = new Locksmith(serviceUuid, this.resourceManagerFactory,
                        context, new GattProfileFactory(), this.keyRequestResolver);
            } catch (ResourceManagerException e) {
                Logger.error(this, "Exception trying to start scanning: " + e.getMessage());
            }
        }

        if (this.locksmith != null) {
            this.locksmith.setSearchingForLocks(true);
        }
    }

    /**
     * Keeps the Locksmith, so a later start reuses it and its state.
     */
    private void stopScanning() {
        if (this.locksmith != null) {
            this.locksmith.setSearchingForLocks(false);
        }
    }

    /**
     * Has no effect before scanning has been started once, because there is no Locksmith to reset.
     */
    private void clearLocks() {
        if (this.locksmith != null) {
            this.locksmith.reset();
        }
    }

    /**
     * Starts from the background rates and replaces all three with the foreground rates when
     * foreground is true; the variable names keep their background wording in both cases. Each
     * call gives the three managers new PeriodicReminder objects, and only the key refresher is
     * also told the foreground flag.
     */
    private void setupPeriodicReminders(boolean foreground) {
        int backgroundRefreshRateMins = configurations.getLogsFlushRateBackground();
        int backgroundKeysRefreshMins = configurations.getKeyRefreshRateBackground();
        int backgroundSolicitationsRefresh = configurations.getSolicitationsRefreshRateBackground();
        if (foreground) {
            backgroundRefreshRateMins = configurations.getLogsFlushRateForeground();
            backgroundKeysRefreshMins = configurations.getKeyRefreshRateForeground();
            backgroundSolicitationsRefresh = configurations.getSolicitationsRefreshRateForeground();
        }

        this.logQueueManager.setReminder(new PeriodicReminder("LogFlusher", backgroundRefreshRateMins));
        this.keyChainManager.setReminder(new PeriodicReminder("KeyRefresher", backgroundKeysRefreshMins, foreground));
        this.accessSolicitationsManager.setReminder(new PeriodicReminder("AccessSolicitationPoll", backgroundSolicitationsRefresh));
    }

    /**
     * Location updates run only while a client is subscribed.
     */
    private void setupLocationUpdates(boolean foreground) {
        if (foreground) {
            this.locationManager.startLocationUpdates();
        } else {
            this.locationManager.stopLocationUpdates();
        }
    }

    /**
     * Called with true on SUBSCRIBE and false on UNSUBSCRIBE, so reminder rates and location
     * updates follow the client's subscription.
     */
    private void setServerActiveState(boolean foreground) {
        Logger.info(this, "Active state changed. Is foreground: %s", String.valueOf(foreground));
        setupPeriodicReminders(foreground);
        setupLocationUpdates(foreground);
    }

    /**
     * Called by LockManager through the attached scan-state callbacks. It pushes manager
     * references and the scanning flag to the client; if no client is subscribed, each of these
     * messages is dropped.
     */
    @Override
    public void started(boolean scanningIdentityEnabled) {
        // Send the current managers and the bluetooth scanning state
        sendMessage(TeleporteMessage.GET_LOCK_MANAGER, this.lockManager);
        sendMessage(TeleporteMessage.GET_LOCK_SETUP_MANAGER, this.lockSetupManager);
        sendMessage(TeleporteMessage.BLUETOOTH_SCANNING, scanningIdentityEnabled);

        sendMessage(TeleporteMessage.GET_LOCK_FIRMWARE_MANAGER, this.lockFirmwareManager);
        sendMessage(TeleporteMessage.GET_SITE_VISIT_MANAGER, this.siteVisitManager);
        sendMessage(TeleporteMessage.GET_LOCK_VISIT_MANAGER, this.lockVisitManager);
        sendMessage(TeleporteMessage.GET_LOCK_NOTE_MANAGER, this.lockNotesManager);
    }

    /**
     * Only the scanning flag is sent; the managers sent in started() are not withdrawn.
     */
    @Override
    public void stopped() {
        sendMessage(TeleporteMessage.BLUETOOTH_SCANNING, false);
    }

    /**
     * Resolves which account owns the key chain for a lock's hardware id. Returns null if init has
     * not yet assigned keyChainManager or if no key chain matches.
     */
    @Override
    public LockstasyAccount getAssociatedAccount(long hardwareId) {
        if (this.keyChainManager == null) {
            Logger.error(this, "KeyChainManager is null. Cannot obtain associated account for " +
                    "hardware id %d", hardwareId);
            return null;
        }

        KeyChain keyChain = this.keyChainManager.getKeyChain(hardwareId);
        return keyChain == null ? null : keyChain.getLockstasyAccount();
    }

    /**
     * Maps a missing location to an empty string; otherwise Utilities formats it.
     */
    private String getLocation(Location location) {
        if (location == null) {
            return "";
        } else {
            return Utilities.getLocation(location);
        }
    }

    // Process messages coming from the client
    private class TeleporteServiceMessageHandler extends Handler {
        /**
         * Runs on the Looper of the thread that created this service object. Payloads in msg.obj
         * are cast to the type each case expects.
         */
        @Override
        public void handleMessage(Message msg) {
            TeleporteMessage teleporteMessage = TeleporteMessage.fromInt(msg.what);

            switch (teleporteMessage) {
                // Storing replyTo comes first, so replies sent during the later setup steps reach
                // the new client.
                case SUBSCRIBE:
                    Logger.info(this, "Setting service subscriber");
                    clientMessenger = msg.replyTo;
                    setServerActiveState(true);
                    setupBluetooth();
                    break;
                case GET_USER:
                    sendMessage(TeleporteMessage.GET_USER, getUser());
                    break;
                case GET_KEY_CHAIN_MANAGER:
                    sendMessage(TeleporteMessage.GET_KEY_CHAIN_MANAGER, keyChainManager);
                    break;
                case GET_ACCESS_SOLICITATIONS:
                    sendMessage(TeleporteMessage.GET_ACCESS_SOLICITATIONS, accessSolicitationsManager);
                    break;
                // Clearing the messenger first means later replies, including scan callbacks and
                // the log-upload result, are dropped until the next SUBSCRIBE.
                case UNSUBSCRIBE:
                    Logger.info(this, "Removing service subscriber");
                    clientMessenger = null;
                    setServerActiveState(false);
                    break;
                // Only logs the number of accounts in the supplied User; the service's own user
                // field is not changed.
                case SET_USER:
                    Logger.info(this, "Setting user %d", ((User) msg.obj).getAccounts().size());
                    break;
                case REQUEST_BLUETOOTH_SETUP:
                    setupBluetooth();
                    break;
                case REQUEST_BLUETOOTH_START_SCANNING:
                    startScanning();
                    break;
                case REQUEST_BLUETOOTH_STOP_SCANNING:
                    stopScanning();
                    break;
                case GET_LOCK_MANAGER:
                    sendMessage(TeleporteMessage.GET_LOCK_MANAGER, lockManager);
                    break;
                case UNLOCK:
                    unlock((Lock) msg.obj);
                    break;
                case CONNECT:
                    connect((Lock) msg.obj);
                    break;
                case DISCONNECT:
                    disconnect((Lock) msg.obj);
                    break;
                case REBOOT_IN_DFU:
                    rebootInDfu((Lock) msg.obj);
                    break;
                case BATTERY_SWAP:
                    batterySwap((Lock) msg.obj);
                    break;
                // Returns immediately; the upload and its reply happen on the thread started by
                // submitApplicationLogs.
                case SUBMIT_APP_LOGS:
                    submitApplicationLogs((JSONObject) msg.obj);
                    break;
                case CLEAR_LOCKS:
                    clearLocks();
                    break;
                case GET_RTC:
                    sendMessage(TeleporteMessage.GET_RTC, rtcManager.getRealTimeClock());
                    break;
                case GET_LOCK_FIRMWARE_MANAGER:
                    sendMessage(TeleporteMessage.GET_LOCK_FIRMWARE_MANAGER, lockFirmwareManager);
                    break;
                case LOCK_START_SETUP:
                    startLockProvisioning((Lock) msg.obj);
                    break;
                case LOCK_FINISH_SETUP:
                    finishLockProvisioning((Lock) msg.obj);
                    break;
                case GET_SITE_VISIT_MANAGER:
                    sendMessage(TeleporteMessage.GET_SITE_VISIT_MANAGER, siteVisitManager);
                    break;
                case GET_LOCK_VISIT_MANAGER:
                    sendMessage(TeleporteMessage.GET_LOCK_VISIT_MANAGER, lockVisitManager);
                    break;
                case GET_LOCK_NOTE_MANAGER:
                    sendMessage(TeleporteMessage.GET_LOCK_NOTE_MANAGER, lockNotesManager);
                    break;
                // Messages with no case here are logged with their payload and otherwise ignored.
                default:
                    Logger.info(this, "Cannot handle message: " + teleporteMessage.toString());
                    Logger.info(this, msg.obj != null ? msg.obj.toString() : "message with no parameters");
                    break;
            }
        }
    }
}
