/*
 * Runs one Bluetooth LE session with a lock and executes a queue of lock services over it.
 * initiate connects after a short delay, and once connected the services are discovered.
 * finishInitialization then queues a notification subscription for every characteristic, sent one
 * at a time until that queue empties, after which start runs the service queue. scheduleService
 * puts missing certificate, session and authorization prerequisites ahead of each new service.
 * Characteristic results go to the head service or are published as events, and terminate
 * disconnects, resets the lock state and ends the event stream.
 */
package ca.dalvenia.teleporte.service.bluetooth.profiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.bluetooth.services.AuthorizationService;
import ca.dalvenia.teleporte.service.bluetooth.services.CertificateService;
import ca.dalvenia.teleporte.service.bluetooth.services.ConfigurationService;
import ca.dalvenia.teleporte.service.bluetooth.services.ControlService;
import ca.dalvenia.teleporte.service.bluetooth.services.GetCertificateService;
import ca.dalvenia.teleporte.service.bluetooth.services.GetSignatureService;
import ca.dalvenia.teleporte.service.bluetooth.services.LockService;
import ca.dalvenia.teleporte.service.bluetooth.services.LogService;
import ca.dalvenia.teleporte.service.bluetooth.services.PublicKeyService;
import ca.dalvenia.teleporte.service.bluetooth.services.SessionService;
import ca.dalvenia.teleporte.service.bluetooth.services.TimeService;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.LockCertificateManager;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the connection, both queues and the granted auth level for a single lock; subclasses only
 * add supportsServices, and the class receives service completions itself through
 * LockService.Callback.
 */
public abstract class GattProfile implements LockService.Callback {

    protected final Lock lock;
    /**
     * Serializes connection-state changes between initiate and the connected, disconnected and
     * broken-link handlers, so a second initiate cannot start another connect while the first is
     * pending.
     */
    private final Object mutex = new Object();

    /**
     * Assigned by the delayed connect task, so it stays null for at least 500 ms after initiate;
     * every later GATT read, write, discovery and close goes through it.
     */
    private BluetoothGatt bluetoothGatt = null;
    private ExtendedBluetoothDevice extendedBluetoothDevice = null;

    /**
     * Highest level granted so far; compared with each service's required level when scheduling,
     * to decide whether to add an AuthorizationService, and again before running it, to decide
     * whether to skip it.
     */
    private LockService.AuthLevel authLevel = LockService.AuthLevel.UNAUTHORIZED;
    
    private final LockCertificateManager certificateManager;
    /**
     * FIFO of notification-enable requests built after service discovery; while it is non-empty
     * the service queue is not started.
     */
    private final List<GattRequest> initQueue = Collections.synchronizedList(new ArrayList<GattRequest>());
    private final BleGattCallback bleGattCallback = new BleGattCallback(this);
    /**
     * Event stream exposed by observe; terminate completes it, and a completed PublishSubject
     * delivers nothing further, so FINISHED is the last event a profile emits.
     */
    private final Subject<Event> subject = PublishSubject.create();
    /**
     * Ordered queue whose head is the running service; compound steps that need a consistent view
     * synchronize on the list explicitly.
     */
    private final List<LockService> serviceQueue = Collections.synchronizedList(new ArrayList<LockService>());

    /**
     * When true, draining the service queue ends the session; when false the lock is left WAITING
     * on an open connection.
     */
    private boolean autoDisconnect = true;
    /**
     * Built on first use by getUuids; only AUTH, TIME, CONTROL and LOG get entries, so the other
     * ServiceType values map to null.
     */
    private static HashMap<ServiceType, String> uuids;

    public GattProfile(LockCertificateManager certificateManager, Lock lock) {
        this.certificateManager = certificateManager;
        this.lock = lock;
    }

    /**
     * Returns the shared map of GATT service UUID strings; getServiceType and
     * shouldSkipNotification match against these by their first four characters.
     */
    public static HashMap<ServiceType, String> getUuids() {
        if (uuids == null) {
            uuids = new HashMap<>();
            uuids.put(ServiceType.AUTH, "88881523-0FE2-F5AA-A094-84B8D4F38888");
            uuids.put(ServiceType.TIME, "89881623-0FE2-F5AA-A094-84B8D4F38888");
            uuids.put(ServiceType.CONTROL, "8A881723-0FE2-F5AA-A094-84B8D4F38888");
            uuids.put(ServiceType.LOG, "8B881823-0FE2-F5AA-A094-84B8D4F38888");
        }
        return uuids;
    }

    /**
     * Builds a new array on each call, so a caller changing it affects no one else.
     */
    public static int[] getManufacturerIds() {
        return new int[] {
                0xA202,
                0xA402
        };
    }

    /**
     * Classifies a service or characteristic UUID by comparing its first four hex digits, ignoring
     * case, with each known UUID. For example a UUID starting 8a88 matches the CONTROL entry
     * 8A881723..., while one starting 0000 matches nothing and yields null. Any UUID sharing those
     * four digits is treated as that service.
     */
    public static ServiceType getServiceType(UUID uuid) {
        String str = uuid.toString().substring(0, 4).toUpperCase();
        for (Map.Entry<ServiceType, String> entry : getUuids().entrySet()) {
            if (entry.getValue().toUpperCase().startsWith(str))
                return entry.getKey();
        }
        return null;
    }

    /**
     * Lets a concrete profile decide from a list of UUID strings whether it applies.
     */
    public abstract boolean supportsServices(List<String> uuids);

    public LockService.AuthLevel getAuthLevel() {
        return authLevel;
    }

    /**
     * Parses the stored string for the given type; for a type without an entry the map lookup
     * gives null instead of a string.
     */
    public static UUID getServiceUuid(ServiceType service) {
        return UUID.fromString(getUuids().get(service));
    }

    public void setAutoDisconnect(boolean autoDisconnect) {
        Logger.debug(this, lock.getHardwareId(), "Set autoDisconnect: %s", autoDisconnect + "");
        this.autoDisconnect = autoDisconnect;
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * Starts a connection only when the device is DISCONNECTED; marking it CONNECTING and the lock
     * INITIALIZING under the mutex makes repeated calls during a pending connect only log.
     * INITIALIZING also makes handleCharacteristicUpdates drop incoming data until a service
     * request is sent.
     */
    public void initiate(final Context context) {
        synchronized (mutex) {
            extendedBluetoothDevice = lock.getEBD();
            if (extendedBluetoothDevice.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
                extendedBluetoothDevice.setConnectionState(BluetoothGatt.STATE_CONNECTING);
                lock.setOperationState(Lock.OperationState.INITIALIZING);
                Logger.debug(this, lock.getHardwareId(), "Attempting connection to lock: %s", lock.toDebugString());
                connectGatt(extendedBluetoothDevice, context);
            } else {
                Logger.debug(this, lock.getHardwareId(),
                        String.format("Device %s already has a pending connection",
                                extendedBluetoothDevice.getName()
                        ));
            }
        }
    }

    /**
     * Defers connectGatt by 500 ms on a Handler bound to the calling thread's Looper, so initiate
     * must run on a thread that has one. autoConnect is false, so a direct connection attempt is
     * made, and the gatt object is stored only when the task runs.
     */
    private void connectGatt(final ExtendedBluetoothDevice device, final Context context) {
        final Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                Logger.debug(this, lock.getHardwareId(), "Connecting to: %s", device.getIdentifier());
                bluetoothGatt = device.getBluetoothDevice().connectGatt(context, false, bleGattCallback);
            }
        };

        final Handler handler = new Handler();
        final long DELAY = 500;
        handler.postDelayed(connectTask, DELAY);
    }

    /**
     * Common ending of a session: marks the device disconnected, asks the stack to disconnect,
     * returns the lock to NONE with a fresh last-seen time, then emits FINISHED with error equal
     * to the negation of success and completes the stream. Success is true from disconnect, a
     * drained queue or a lock disconnect request, and false on link loss, failed initialization or
     * a GATT error status.
     */
    private void terminate(boolean success) {
        extendedBluetoothDevice.setConnectionState(BluetoothGatt.STATE_DISCONNECTED);
        if (bluetoothGatt != null) {
            Logger.debug(this, lock.getHardwareId(), "Disconnecting from %s", lock.toDebugString());
            bluetoothGatt.disconnect();
        } else {
            Logger.error(this, lock.getHardwareId(), "BluetoothGatt was null when asked to terminate");
        }

        lock.setOperationState(Lock.OperationState.NONE);
        lock.setLastSeen(new Date());
        lock.notifyObservers();

        subject.onNext(new Event(Event.Type.FINISHED, !success));
        subject.onComplete();
    }

    /**
     * Marks the link connected and starts service discovery; the notification phase then begins in
     * finishInitialization.
     */
    void setConnected() {
        synchronized (mutex) {
            extendedBluetoothDevice.setConnectionState(BluetoothGatt.STATE_CONNECTED);
            initProfile();
        }
    }

    /**
     * Handles a disconnect without ending the event stream: the gatt object is closed but no
     * FINISHED event is emitted here.
     */
    void setDisconnected() {
        synchronized (mutex) {
            extendedBluetoothDevice.setConnectionState(BluetoothGatt.STATE_DISCONNECTED);
            lock.setOperationState(Lock.OperationState.NONE);
            bluetoothGatt.close();
        }
    }

    /**
     * Closes the gatt and marks the lock ERROR; terminate then sets the operation state to NONE,
     * so observers learn of the failure through the FINISHED event's error flag.
     */
    void setConnectionBroken() {
        synchronized (mutex) {
            Logger.error(this, lock.getHardwareId(), "Connection link broken");
            bluetoothGatt.close();
            lock.setOperationState(Lock.OperationState.ERROR);
            terminate(false);
        }
    }

    /**
     * Ends the session with a failed FINISHED event; reads the device name through bluetoothGatt,
     * so the gatt object must already exist.
     */
    void failedToInitialize() {
        Logger.error(this, lock.getHardwareId(), "Failed to initialize " + bluetoothGatt.getDevice().getName());
        terminate(false);
    }

    /**
     * Queues one enable-notifications request per characteristic of every discovered service and
     * sends the first; when no characteristics exist at all, the service queue starts directly.
     */
    void finishInitialization() {
        Logger.debug(this, lock.getHardwareId(), "Finishing initialization");

        // prepare subscriptions
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

            Logger.debug(this, lock.getHardwareId(),
                    "Service %s has %d characteristics",
                    service.getUuid().toString(),
                    characteristics.size());

            for (BluetoothGattCharacteristic ch : characteristics)
                enqueueInitRequest(GattRequest.newEnableNotificationsRequest(ch));
        }

        if (shouldProcessInitQueue())
            processInitQueue();
        else
            start();
    }

    /**
     * Adds a service, merging duplicates by type and recursively queuing prerequisites first so
     * they sit ahead of it. A new service that needs a certificate the lock lacks, a session key
     * and a higher auth level yields CertificateService, SessionService, AuthorizationService and
     * then the service itself; a prerequisite whose type is already queued goes through the
     * duplicate branch instead.
     */
    public void scheduleService(LockService newService) {
        if (newService == null) {
            Logger.error(this, lock.getHardwareId(), "Attempted to schedule a null service");
            return;
        }
        LockService.Type newServiceType = newService.getServiceType();
        LockService existingService = getServiceOfType(newServiceType);
        // A second service of an already queued type is merged into the queued one rather than
        // added, except TIME with a different mode; any other type is not queued at all.
        if (existingService != null) {
            Logger.debug(this, lock.getHardwareId(), "Service %s [%s] is already scheduled", newServiceType.toString(), newService.toString());
            if (existingService.getServiceType() == LockService.Type.AUTH) {
                AuthorizationService currentAuth = (AuthorizationService) existingService;
                AuthorizationService newAuth = (AuthorizationService) newService;
                // Raises the queued authorization's target when the new request's actual level is
                // above the queued required level; an equal or lower request leaves the queued
                // service unchanged.
                if (newAuth.getActualAuthLevel().toInt() > currentAuth.getRequiredAuthLevel().toInt()) {
                    Logger.debug(this, "Required to upgrade the auth level to: %s", newAuth.getActualAuthLevel());
                    currentAuth.upgradeAuthLevel(newAuth.getActualAuthLevel());
                } else {
                    Logger.debug(this, lock.getHardwareId(), "No new auth level required. Staying on level %s", newAuth.getActualAuthLevel());
                }
            } else if (existingService.getServiceType() == LockService.Type.LOG) {
                Logger.debug(this, lock.getHardwareId(), "Updating log service");
                ((LogService)existingService).setLogIds(((LogService)newService).getLogIds());
            } else if (existingService.getServiceType() == LockService.Type.TIME) {
                // getServiceOfType returns the first queued TIME service, so a new one is compared
                // only against that service's mode.
                TimeService existingTimeService = (TimeService)existingService;
                TimeService newTimeService = (TimeService)newService;
                // A second time service is only queued when its mode differs
                if (existingTimeService.getMode() != newTimeService.getMode()) {
                    Logger.debug(this, lock.getHardwareId(), "Time Service already queued with mode %s", existingTimeService.getModeName());
                    Logger.debug(this, lock.getHardwareId(), "Scheduling a new Time Service with mode %s", newTimeService.getModeName());
                    serviceQueue.add(newService);
                } else {
                    Logger.error(this, lock.getHardwareId(), "Can't schedule a new time service with the same mode: %s", newTimeService.getModeName());
                }
            }
        } else {
            Logger.debug(this, lock.getHardwareId(), "Scheduling a new %s [%s] service", newServiceType.toString(), newService.toString());

            // If the service requires a certificate, make sure we schedule a cert retrieval request
            if (newService.requiresCertificate() && lock.getCertificate() == null) {
                Logger.debug(this, lock.getHardwareId(), "Service requires a certificate and we don't have it. Scheduling retrieval");
                scheduleService(new CertificateService(lock, this, certificateManager, 0));
            }

            // If the service requires a session key, make sure we schedule a session key retrieval request
            if (newService.requiresSessionKey()) {
                Logger.debug(this, lock.getHardwareId(), "Service requires a session key");
                scheduleService(new SessionService(newService.getLock(), this));
            }

            // If the service requires an auth level we don't have, make sure to schedule an auth request
            Logger.debug(this, lock.getHardwareId(), "Service requires auth level: " + newService.getRequiredAuthLevel());
            Logger.debug(this, lock.getHardwareId(), "Current auth level: " + authLevel);
            // Compares with the level held now, not the level a queued AuthorizationService will
            // reach; a second need for auth therefore hits the duplicate branch and may upgrade
            // the queued one.
            if (newService.getRequiredAuthLevel().toInt() > authLevel.toInt()) {
                scheduleService(new AuthorizationService(newService.getRequiredAuthLevel(), newService.getLock(), this));
            }

            // Added last so every prerequisite queued above runs before it.
            serviceQueue.add(newService);
        }

        logServiceQueueAndSetLockAvailability();
    }

    /**
     * Builds the debug queue string and sets availability: BUSY_WITH_SERVICES if any queued
     * service is CERT, CONFIG, CONTROL, TIME, SETUP_START or SETUP_FINISH, otherwise
     * CAN_BE_UNLOCKED, which includes an empty queue. For example a queue of AUTH LOG leaves the
     * lock unlockable, while AUTH CONTROL makes it busy.
     */
    private void logServiceQueueAndSetLockAvailability() {
        String currentQueue = "";
        boolean isBusy = false;
        for (LockService service : serviceQueue) {
            currentQueue += service.getServiceType()
                .toString()
                .concat(" ");
            if (!isBusy && (
                service.getServiceType() == LockService.Type.CERT ||
                service.getServiceType() == LockService.Type.CONFIG ||
                service.getServiceType() == LockService.Type.CONTROL ||
                service.getServiceType() == LockService.Type.TIME ||
                service.getServiceType() == LockService.Type.SETUP_START ||
                service.getServiceType() == LockService.Type.SETUP_FINISH)) {
                isBusy = true;
            }
        }

        if (!currentQueue.isEmpty())
            Logger.debug(this, lock.getHardwareId(), "Current queue: " + currentQueue);

        if (isBusy) {
            lock.setAvailabilityState(Lock.AvailabilityState.BUSY_WITH_SERVICES);
        } else {
            lock.setAvailabilityState(Lock.AvailabilityState.CAN_BE_UNLOCKED);
        }
    }

    /**
     * Returns the first queued service of the type, holding the list lock across the whole scan.
     */
    private LockService getServiceOfType(LockService.Type serviceType) {
        synchronized (serviceQueue) {
            for (LockService service : serviceQueue) {
                if (service.getServiceType() == serviceType) {
                    return service;
                }
            }
            return null;
        }
    }

    /**
     * Removes by equality and refreshes the availability state under the same lock.
     */
    private void removeServiceFromQueue(LockService serviceToRemove) {
        synchronized (serviceQueue) {
            serviceQueue.remove(serviceToRemove);
            logServiceQueueAndSetLockAvailability();
        }
    }

    /**
     * Calls init on the head service without removing it; processServiceQueue later runs that head
     * and serviceCompleted removes it.
     */
    private void prepareNextService() {
        synchronized (serviceQueue) {
            if (serviceQueue.size() > 0) {
                LockService nextService = serviceQueue.get(0);
                Logger.debug(this, lock.getHardwareId(), "Preparing service: %s", nextService);
                nextService.init();
            } else {
                Logger.debug(this, lock.getHardwareId(), "No more services to prepare");
            }
        }
    }

    public boolean hasServiceOfType(LockService.Type serviceType) {
        return (getServiceOfType(serviceType) != null);
    }

    public boolean hasScheduledServices() {
        synchronized (serviceQueue) {
            return !serviceQueue.isEmpty();
        }
    }

    /**
     * Begins executing the queue by preparing its head and sending its first request. With an
     * empty queue nothing happens, so the connection stays open and no FINISHED event is emitted
     * until disconnect is called.
     */
    public void start() {
        Logger.debug(this, lock.getHardwareId(), "GattProfile start");
        Logger.debug(this, lock.getHardwareId(), "Auto disconnect: %s", autoDisconnect);
        if (hasScheduledServices()) {
            prepareNextService();
            processServiceQueue();
        }
    }

    /**
     * Counts NONE, ERROR and WAITING as idle, so a lock kept connected after its queue drained
     * also reports idle.
     */
    public boolean isIdle() {
        return lock.getOperationState() == Lock.OperationState.NONE
                || lock.getOperationState() == Lock.OperationState.ERROR
                || lock.getOperationState() == Lock.OperationState.WAITING;
    }

    /**
     * Continues the init phase after one subscription: sends the next queued subscription, or
     * starts the services once none remain.
     */
    void finishedWriting() {
        if (shouldProcessInitQueue()) {
            processInitQueue();
        } else {
            start();
        }
    }

    /**
     * Forces autoDisconnect on, so a non-empty queue ends the session as soon as it drains; with
     * force, or an already empty queue, the session ends now with success.
     */
    public void disconnect(boolean force) {
        setAutoDisconnect(true);
        if (!hasScheduledServices() || force) {
            terminate(true);
        }
    }

    /**
     * Applies effects chosen by exact class, so subclasses of these services take none of the
     * branches, then removes the service and prepares the next head. It sends no request itself;
     * the next request goes out when processServiceQueue runs.
     */
    @Override
    public void serviceCompleted(LockService service, boolean success) {
        Logger.debug(this, lock.getHardwareId(), "%s Service completed. With success? : %s", new Object[] { service.getServiceType().toString(), Boolean.valueOf(success)});
        if (service.getClass() == AuthorizationService.class) {
            AuthorizationService authService = (AuthorizationService) service;

            // A failed authorization replaces the whole queue with certificate, public key and
            // signature retrieval, discards the stored certificate and flags a configuration
            // error.
            if (!success) {
                Logger.error(this, lock.getHardwareId(), "Failed to AUTH with lock");
                Logger.debug(this, lock.getHardwareId(), "Failed to encrypt signature? : %s", Boolean.valueOf(authService.failedEncryption()));
                Logger.debug(this, lock.getHardwareId(), "Scheduling services to retrieve certificate, public key and signature from lock");
                scheduleDebugServices();
                certificateManager.removeLockCertificate(lock.getHardwareId());
                lock.setCertificate(null);
                lock.setErrorState(Lock.ErrorState.CONFIG);
            } else {
                // Only a successful auth raises the profile level, which processServiceQueue
                // checks later services against.
                authLevel = authService.getActualAuthLevel();
                Logger.debug(this, lock.getHardwareId(), "Profile auth level updated to: " + authLevel);
            }
        } else if (service.getClass() == ConfigurationService.class) {
            if (success) {
                Logger.debug(this, lock.getHardwareId(), "Notifying subscribers that the configuration has successfully been updated on lock");
                subject.onNext(new Event(Event.Type.CONFIG_UPDATE));
            } else {
                Logger.error(this, "Failed to complete configuration service");

                scheduleDebugServices();
                lock.setErrorState(Lock.ErrorState.CONFIG);
            }
        } else if (service.getClass() == GetSignatureService.class) {
            Logger.debug(this, "Finished pulling certificate, public key and server key from lock, disconnecting now");
            // Ends the retrieval chain by leaving the lock in ERROR, whether or not the service
            // succeeded.
            lock.setOperationState(Lock.OperationState.ERROR);
        } else if (service.getClass() == ControlService.class) {
            if (!success) {
                Logger.error(this, "Failed to process control service on lock %d", lock.getHardwareId());
                lock.setOperationState(Lock.OperationState.ERROR);
            }
        } else if (service.getClass() == CertificateService.class) {
            if (success) {
                subject.onNext(new Event(Event.Type.CERT_DOWNLOADED));
            }
        }

        // Runs for every type; after scheduleDebugServices the finished service has already been
        // cleared, so removal does nothing and the certificate retrieval service becomes the head
        // that is prepared.
        removeServiceFromQueue(service);
        prepareNextService();
    }

    /**
     * Clears pending work and sets the profile level to AUTHORIZED_APP, which processServiceQueue
     * then checks these three services against.
     */
    private void scheduleDebugServices() {
        serviceQueue.clear();
        authLevel = LockService.AuthLevel.AUTHORIZED_APP;

        GetCertificateService getCertificateService = new GetCertificateService(lock, this);
        PublicKeyService publicKeyService = new PublicKeyService(lock, this);
        GetSignatureService getSignatureService = new GetSignatureService(lock, this);

        serviceQueue.add(getCertificateService);
        serviceQueue.add(publicKeyService);
        serviceQueue.add(getSignatureService);
    }

    /**
     * Discovery completes asynchronously; this call only starts it.
     */
    private void initProfile() {
        bluetoothGatt.discoverServices();
    }

    private void enqueueInitRequest(GattRequest request) {
        synchronized (initQueue) {
            initQueue.add(request);
        }
    }

    /**
     * Pops the oldest request, or returns null when the queue is empty.
     */
    private GattRequest nextInitRequest() {
        synchronized (initQueue) {
            if (initQueue.size() > 0) {
                GattRequest request = initQueue.get(0);
                initQueue.remove(0);
                return request;
            }
            return null;
        }
    }

    /**
     * Peeks at the head without removing it, so the same service stays current across several
     * request and reply rounds.
     */
    private LockService nextServiceRequest() {
        synchronized (serviceQueue) {
            if (serviceQueue.size() > 0) {
                return serviceQueue.get(0);
            }
            return null;
        }
    }

    private boolean shouldProcessInitQueue() {
        synchronized (initQueue) {
            return initQueue.size() > 0;
        }
    }

    /**
     * Handles one request per call; a request of another type is taken off the queue with no
     * follow-up call.
     */
    private void processInitQueue() {
        GattRequest request = nextInitRequest();
        if (request != null) {
            switch (request.getType()) {
                case ENABLE_NOTIFICATIONS:
                    enableNotifications(request.getCharacteristic());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drives the head service. An empty queue ends the session or idles according to
     * autoDisconnect, a head lacking the required auth level is failed, and a head with no request
     * completes successfully. Otherwise its read or write is sent and the method returns to wait
     * for the characteristic callback. The fail and complete cases, and a send the stack rejects,
     * recurse to the new head.
     */
    private void processServiceQueue() {
        LockService service = nextServiceRequest();

        if (service == null) {
            Logger.debug(this, lock.getHardwareId(), "Service queue is empty");
            if (autoDisconnect) {
                terminate(true);
            } else {
                Logger.debug(this, lock.getHardwareId(), "Profile has finished - waiting for lock to disconnect");
                lock.setOperationState(Lock.OperationState.WAITING);
            }
        } else if (authLevel.toInt() < service.getRequiredAuthLevel().toInt()) {
            Logger.warn(this, lock.getHardwareId(), "We did not obtain sufficient authorization to run this service. Skipping: %s", service);
            Logger.warn(this, lock.getHardwareId(), "Requiring: %s", service.getRequiredAuthLevel());
            Logger.warn(this, lock.getHardwareId(), "We have: %s", authLevel);
            serviceCompleted(service, false);
            processServiceQueue();
        } else {
            GattRequest request = service.getGattRequest(bluetoothGatt);
            boolean requestSent = false;
            if (request == null) {
                // Some services might not need to communicate with lock
                Logger.debug(this, lock.getHardwareId(), "%s Service has no requests to process", service.getServiceType().toString());
                serviceCompleted(service, true);
                processServiceQueue();
            } else {
                // OPERATING from here on lets handleCharacteristicUpdates accept the replies
                // instead of dropping them.
                lock.setOperationState(Lock.OperationState.OPERATING);
                Logger.debug(this, lock.getHardwareId(), "Processing service: %s", service.toString());
                Logger.debug(this, lock.getHardwareId(), "Processing request type: %s ", request.getType());

                switch (request.getType()) {
                    case WRITE:
                        requestSent = processWriteRequest(request);
                        break;
                    case READ:
                        requestSent = processReadRequest(request);
                        break;
                    // Any other request type leaves requestSent false, so the service is failed
                    // below.
                    default:
                        break;
                }

                if (!requestSent) {
                    Logger.error(this, lock.getHardwareId(), "Failed to process service");
                    serviceCompleted(service, requestSent);
                    processServiceQueue();
                }
            }
        }
    }

    private boolean processWriteRequest(GattRequest request) {
        BluetoothGattCharacteristic ch = request.getCharacteristic();
        if (ch != null) {
            byte[] value = request.getValue();

            Logger.debug(this, lock.getHardwareId(), "Process write request: %s", ch.getUuid().toString());
            Logger.debug(this, lock.getHardwareId(), "Write type is: %s", ch.getWriteType());

            // limit the length not to flood the output
            String hexData = Utilities.hexStringFromByteArray(value);
            // Logs at most the first eight hex characters of the payload.
            if ((hexData.length() <= 8)) {
                Logger.debug(this, lock.getHardwareId(), "Data is: %s", hexData);
            } else {
                hexData = hexData.substring(0, 8);
                Logger.debug(this, lock.getHardwareId(), "Data starts with: %s", hexData);
            }

            ch.setValue(value);
            // Returns whether the stack accepted the write; the outcome arrives later as a Write
            // update.
            return bluetoothGatt.writeCharacteristic(ch);

        } else {
            Logger.error(this, lock.getHardwareId(), "Cannot write to null characteristic");
            return false;
        }
    }

    private boolean processReadRequest(GattRequest request) {
        BluetoothGattCharacteristic ch = request.getCharacteristic();
        if (ch != null) {
            Logger.debug(this, lock.getHardwareId(), "Process read request: " + ch.getUuid().toString());
            // Returns whether the stack accepted the read; the value arrives later as a Read
            // update.
            return bluetoothGatt.readCharacteristic(ch);
        } else {
            Logger.error(this, lock.getHardwareId(), "Cannot read null characteristic");
            return false;
        }
    }

    /**
     * Routes a GATT read, write or notification result. Updates are dropped while the lock is
     * INITIALIZING, that is from initiate until the first service request is sent. A non-success
     * status ends the session with a failure.
     */
    void handleCharacteristicUpdates(BluetoothGattCharacteristic characteristic,
                                     BleGattCallback.CharacteristicUpdateType type, int status) {

        if (lock.getOperationState() == Lock.OperationState.INITIALIZING) {
            Logger.warn(this, lock.getHardwareId(), "Not processing characteristic updates while initializing");
            Logger.warn(this, lock.getHardwareId(), String.format(Locale.US, "characteristic=%s, data=%s, type=%s, status=%d",
                    characteristic.getUuid().toString(),
                    Utilities.hexStringFromByteArray(characteristic.getValue()),
                    type, status));
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            boolean operationPending = true;
            LockService service = nextServiceRequest();

            // Only the head service may consume an update, and only for a characteristic it
            // accepts. A false return means nothing more is awaited, and processServiceQueue then
            // runs whatever is at the head at that point.
            if (service != null && service.canHandleCharacteristicUpdates(characteristic.getUuid())) {
                Logger.debug(this, lock.getHardwareId(), "Service handling characteristic updates is service type: %s", service.getServiceType().toString());
                switch (type) {
                    case Read:
                        Logger.debug(this, lock.getHardwareId(), "Service handling characteristic read event is: %s", service.getServiceType().toString());
                        operationPending = service.processCharacteristicData(characteristic.getValue(), characteristic);
                        break;
                    case Changed:
                        Logger.debug(this, lock.getHardwareId(), "Service handling characteristic changed event is: %s", service.getServiceType().toString());
                        operationPending = service.processCharacteristicData(characteristic.getValue(), characteristic);
                        break;
                    case Write:
                        Logger.debug(this, lock.getHardwareId(), "Service handling characteristic write event is: %s", service.getServiceType().toString());
                        operationPending = service.handleWriteReply();
                        break;
                }

                if (!operationPending) {
                    processServiceQueue();
                } else {
                    Logger.debug(this, lock.getHardwareId(), "Waiting for characteristic updates after operation");
                }
            } else {
                // Unclaimed data is classified by UUID prefix: LOG and TIME data is republished as
                // events, and CONTROL data either ends the session or updates the lock's hardware
                // configuration.
                byte[] data = characteristic.getValue();
                ServiceType serviceType = getServiceType(characteristic.getUuid());
                String serviceName = service == null ? "N/A" : service.getServiceType().toString();

                Logger.debug(this, lock.getHardwareId(), "Service %s cannot handle updates from %s", serviceName, characteristic.getUuid().toString());
                Logger.debug(this, lock.getHardwareId(), "This is a %s characteristic", serviceType);
                Logger.debug(this, lock.getHardwareId(), "With data: %s", Arrays.toString(data));

                if (serviceType == ServiceType.LOG) {
                    subject.onNext(new Event(Event.Type.NEW_LOG, data));
                }

                if (serviceType == ServiceType.TIME) {
                    subject.onNext(new Event(Event.Type.TIME_UPDATE, data));
                }

                if (serviceType == ServiceType.CONTROL) {
                    if (disconnectRequested(data)) {
                        Logger.info(this, lock.getHardwareId(), "Lock requested disconnect");
                        terminate(true);
                    } else {
                        lock.updateHardwareConfiguration(data);
                    }
                }
            }
        } else {
            Logger.error(this, lock.getHardwareId(), "Failed to read characteristic. Something went wrong at the BT stack level. Terminating with an error %d", status);
            terminate(false);
        }
    }

    /**
     * Enables notifications locally, then writes the enable value to the characteristic's
     * configuration descriptor. operationPending becomes true only when the stack accepts that
     * write, and the chain then waits for a later finishedWriting. Every other branch calls
     * finishedWriting at once, so a skipped or failed characteristic does not hold up the init
     * phase.
     */
    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        boolean operationPending = false;

        if (bluetoothGatt == null) {
            Logger.error(this, "Cannot enable notifications, gatt object is null");
        } else if (characteristic == null) {
            Logger.error(this, "Cannot enable notifications, characteristic object is null");
        } else if (shouldSkipNotification(characteristic.getUuid())) {
            Logger.debug(this, "Notification subscription on %s will be skipped.",
                    characteristic.getUuid().toString());
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            Logger.debug(this, lock.getHardwareId(), "Subscribing for notifications on characteristic " + characteristic.getUuid().toString());

            if (bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                // Client Characteristic Configuration descriptor
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean descriptorWritten = bluetoothGatt.writeDescriptor(descriptor);
                    Logger.debug(this, lock.getHardwareId(), "Success in notification? " + descriptorWritten);
                    operationPending = descriptorWritten;
                } else {
                    Logger.error(this, lock.getHardwareId(), "Was promised a characteristic with notification, but descriptor cannot be found");
                }
            } else {
                Logger.error(this, lock.getHardwareId(), "Failed to subscribe for notifications");
            }
        } else {
            Logger.debug(this, lock.getHardwareId(), "Characteristic %s doesn't support notifications", characteristic.getUuid().toString());
        }

        if (!operationPending) {
            finishedWriting();
        }
    }

    /**
     * Receives the characteristic UUID from enableNotifications; true only for UUIDs classified as
     * TIME, false for unknown ones.
     */
    private boolean shouldSkipNotification(UUID serviceId) {
        ServiceType serviceType = getServiceType(serviceId);

        if (serviceType != null) {
            return (serviceType.value == ServiceType.TIME.value);
        } else {
            return false;
        }
    }

    /**
     * True when the first byte is 0xfe; null or empty data does not request a disconnect.
     */
    private boolean disconnectRequested(byte[] data) {
        if (data != null && data.length != 0) {
            return (data[0] == (byte) 0xfe);
        }
        return false;
    }

    /**
     * hide stops callers from casting back to the Subject and emitting events themselves.
     */
    public Observable<Event> observe() {
        return subject.hide();
    }

    /**
     * Session notification: FINISHED carries the error flag, NEW_LOG and TIME_UPDATE carry raw
     * characteristic bytes, and CONFIG_UPDATE and CERT_DOWNLOADED carry neither.
     */
    public static class Event {
        public enum Type {FINISHED, NEW_LOG, TIME_UPDATE, CONFIG_UPDATE, CERT_DOWNLOADED};
        private final Type type;
        private final byte[] data;
        private final boolean error;

        /**
         * Data defaults to an empty array, so getData returns null only if null was passed to the
         * byte-array constructor.
         */
        public Event(Type type) {
            this.type = type;
            this.data = new byte[0];
            this.error = false;
        }

        public Event(Type type, byte[] data) {
            this.type = type;
            this.data = data;
            this.error = false;
        }

        public Event(Type type, boolean error) {
            this.type = type;
            this.data = new byte[0];
            this.error = error;
        }

        public Type getType() {
            return type;
        }

        public byte[] getData() {
            return data;
        }

        public boolean isError() { return error; };
    }

    /**
     * Service kinds with fixed numbers; only the first four have UUIDs in getUuids, and
     * shouldSkipNotification compares these numbers.
     */
    public enum ServiceType {
        AUTH(0),
        TIME(1),
        CONTROL(2),
        LOG(3),
        DFU(4),
        PROVISION_START(5),
        PROVISION_FINISH(6),
        CERTIFICATE(7),
        PUBLIC_KEY(8);

        int value = 0;

        ServiceType(int value) {
            this.value = value;
        }
    }
}
