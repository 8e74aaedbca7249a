/*
 * Builds and caches the service's resource managers, one per Type, from collaborators supplied
 * through the nested Builder. getManager checks the cache and otherwise calls buildManager.
 * buildManager puts the constructor arguments a manager needs into a name-to-object map, lets
 * throwIfMissingDependencies reject any null entry with a ResourceManagerException, and only then
 * constructs the manager. KEY and SYSTEM_SERVICE builds obtain their RTC and LOCATION managers
 * through getManager, so those are built and cached first. The key validator is the one
 * collaborator not taken from the Builder, so setKeyValidator must run before the first KEY or
 * LOCK request.
 */
package ca.dalvenia.teleporte.service.managers;

import android.content.Context;

import ca.dalvenia.teleporte.service.KeyValidator;
import ca.dalvenia.teleporte.service.LockFactory;
import ca.dalvenia.teleporte.service.TwsAccount;
import ca.dalvenia.teleporte.service.User;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanner;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.HashMap;
import java.util.Locale;

public class ResourceManagerFactory {

    private final User user;
    private final Persistence persistence;
    private final RequestFactory requestFactory;
    private final Context context;
    private final BleScanner bleScanner;
    private final LockFactory lockFactory;
    /**
     * Not final and not set by the Builder: it stays null until setKeyValidator is called, and KEY
     * and LOCK builds throw until then.
     */
    private KeyValidator keyValidator;
    private final String serviceUuid;

    /**
     * Cache of built managers. An entry is added only when buildManager returns non-null and is
     * never replaced or removed, so each Type yields the same instance for the factory's lifetime.
     */
    private final HashMap<Type, ResourceManager> managers = new HashMap<>();

    /**
     * Selects which manager getManager builds; every constant listed here has a matching case in
     * buildManager.
     */
    public enum Type {
        KEY, LOCK, LOCKVISIT, CERTIFICATE, LOCATION, LOG, ACCESS_SOLICITATIONS, RTC, FIRMWARE,
        SETUP, NOTES, REAL_TIME_STATUS, WORK_SESSION, SYSTEM_SERVICE
    }

    /**
     * Copies the Builder's values without null checks, so a missing collaborator only surfaces
     * when a manager that needs it is requested. If the user has a TWS account, its token is set
     * here on the request factory that the built managers share.
     */
    private ResourceManagerFactory(Builder builder) {
        user = builder.getUser();
        persistence = builder.getPersistence();
        requestFactory = builder.getRequestFactory();
        context = builder.getContext();
        bleScanner = builder.getBleScanner();
        lockFactory = builder.getLockFactory();
        serviceUuid = builder.getServiceUuid();

        if (user != null) {
            TwsAccount twsAccount = user.getTwsAccount();

            if (twsAccount != null) {
                requestFactory.setTwsToken(twsAccount.getTwsToken());
            }
        }
    }

    /**
     * Only affects managers built after this call; a KEY or LOCK manager already in the cache
     * keeps the validator it was built with.
     */
    public void setKeyValidator(KeyValidator keyValidator) {
        this.keyValidator = keyValidator;
    }

    /**
     * The first call for a type builds the manager and later calls return the cached instance. If
     * a dependency is missing, the ResourceManagerException propagates and nothing is cached, so a
     * later call retries the build, for example after setKeyValidator.
     */
    public ResourceManager getManager(Type type) throws ResourceManagerException {
        ResourceManager manager = managers.get(type);
        if (manager == null) {
            manager = buildManager(type);
            if (manager != null) {
                managers.put(type, manager);
            }
        }
        return manager;
    }

    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * Each case registers the collaborators it checks under their simple class names, validates
     * them, then constructs the manager. The map is created fresh on each call, so one case's
     * entries never enter another case's check.
     */
    private ResourceManager buildManager(Type type) throws ResourceManagerException {
        ResourceManager manager = null;

        HashMap<String, Object> dependencies = new HashMap<>();

        switch (type) {
            case KEY: {
                // Going through getManager makes the KEY manager share the cached RTC instance; if
                // RTC's own dependencies are missing, that exception propagates from here and KEY
                // is not built.
                RealTimeClockManager rtcManager = ((RealTimeClockManager) getManager(Type.RTC));

                dependencies.put(User.class.getSimpleName(), user);
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                dependencies.put(KeyValidator.class.getSimpleName(), keyValidator);
                dependencies.put(RealTimeClockManager.class.getSimpleName(), rtcManager);
                // Example: with no validator set, this throws with the message "KeyChainManager
                // requires non null KeyValidator object".
                throwIfMissingDependencies(KeyChainManager.class.getSimpleName(),
                        dependencies);

                manager = new KeyChainManager(user, persistence, requestFactory, keyValidator, rtcManager);
                break;
            }
            case LOCK: {
                dependencies.put(BleScanner.class.getSimpleName(), bleScanner);
                dependencies.put(LockFactory.class.getSimpleName(), lockFactory);
                dependencies.put(User.class.getSimpleName(), user);
                dependencies.put(KeyValidator.class.getSimpleName(), keyValidator);
                throwIfMissingDependencies(LockManager.class.getSimpleName(), dependencies);
                manager = new LockManager(bleScanner, lockFactory, user, keyValidator);
                break;
            }
            case CERTIFICATE: {
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                throwIfMissingDependencies(LockCertificateManager.class.getSimpleName(),
                        dependencies);
                manager = new LockCertificateManager(persistence);
                break;
            }
            case LOCATION: {
                dependencies.put(Context.class.getSimpleName(), context);
                throwIfMissingDependencies(LocationManager.class.getSimpleName(), dependencies);
                manager = new LocationManager(context);
                break;
            }
            case LOG: {
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                throwIfMissingDependencies(LogQueueManager.class.getSimpleName(), dependencies);
                manager = new LogQueueManager(user, requestFactory, persistence);
                break;
            }
            case ACCESS_SOLICITATIONS: {
                dependencies.put(User.class.getSimpleName(), user);
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                throwIfMissingDependencies(
                        AccessSolicitationsManager.class.getSimpleName(), dependencies);
                manager = new AccessSolicitationsManager(user, persistence, requestFactory);
                break;
            }
            case RTC: {
                dependencies.put(User.class.getSimpleName(), user);
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                throwIfMissingDependencies(
                        RealTimeClockManager.class.getSimpleName(), dependencies);
                manager = new RealTimeClockManager(user, persistence, requestFactory);
                break;
            }
            case LOCKVISIT: {
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                throwIfMissingDependencies(
                        LockVisitManager.class.getSimpleName(), dependencies);
                manager = new LockVisitManager(persistence);
                break;
            }
            case FIRMWARE: {
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                dependencies.put(User.class.getSimpleName(), user);
                dependencies.put(Context.class.getSimpleName(), context);
                throwIfMissingDependencies(LockFirmwareManager.class.getSimpleName(),
                        dependencies);

                manager = new LockFirmwareManager(requestFactory, user, context);
                break;
            }
            case SETUP: {
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                dependencies.put(User.class.getSimpleName(), user);
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                throwIfMissingDependencies(LockSetupManager.class.getSimpleName(),
                        dependencies);
                manager = new LockSetupManager(requestFactory, user, persistence);
                break;
            }
            case NOTES: {
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                dependencies.put(User.class.getSimpleName(), user);
                throwIfMissingDependencies(LockNotesManager.class.getSimpleName(), dependencies);
                // serviceUuid is passed through without being part of the checked dependencies.
                manager = new LockNotesManager(requestFactory, persistence, user, serviceUuid);
                break;
            }
            case REAL_TIME_STATUS: {
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                dependencies.put(User.class.getSimpleName(), user);
                throwIfMissingDependencies(RealTimeStatusManager.class.getSimpleName(), dependencies);
                manager = new RealTimeStatusManager(persistence, requestFactory, user);
                break;
            }
            case WORK_SESSION: {
                dependencies.put(User.class.getSimpleName(), user);
                dependencies.put(Persistence.class.getSimpleName(), persistence);
                dependencies.put(RequestFactory.class.getSimpleName(), requestFactory);
                throwIfMissingDependencies(
                        WorkSessionManager.class.getSimpleName(), dependencies);
                manager = new WorkSessionManager(user, persistence, requestFactory);
                break;
            }
            case SYSTEM_SERVICE: {
                // Reuses the cached LOCATION manager, building it first if needed, so both types
                // share one LocationManager instance.
                LocationManager locationManager = (LocationManager) getManager(Type.LOCATION);
                dependencies.put(LocationManager.class.getSimpleName(), locationManager);
                throwIfMissingDependencies(SystemServiceManager.class.getSimpleName(), dependencies);
                manager = new SystemServiceManager(locationManager);
                break;
            }
            // Reached only by a Type without a case. buildManager then returns null, which
            // getManager neither caches nor rejects, so the caller receives null.
            default: {
                Logger.error(this, "Cannot build manager of type %s", type.toString());
                break;
            }
        }

        return manager;
    }

    /**
     * Throws on the first null value found. A HashMap's iteration order is unspecified, so when
     * several entries are null, which one the message names is not fixed. An empty map passes.
     */
    private void throwIfMissingDependencies(
            String managerName, HashMap<String, Object> dependencies)
            throws ResourceManagerException {
        for (String key : dependencies.keySet()) {
            if (null == dependencies.get(key)) {
                // Locale.US keeps the message format independent of the device locale.
                String message = String.format(Locale.US,
                        "%s requires non null %s object", managerName, key);
                throw new ResourceManagerException(message);
            }
        }
    }

    /**
     * Collects the collaborators for the factory; every setter returns this for chaining. build
     * accepts any subset, since nulls are checked only per manager in buildManager.
     */
    public static class Builder {
        private User user;
        private Persistence persistence;
        private RequestFactory requestFactory;
        private Context context;
        private BleScanner bleScanner;
        private LockFactory lockFactory;
        private String serviceUuid;

        /**
         * serviceUuid is the one field given a starting value; the others stay null until set.
         */
        public Builder() {
            serviceUuid = "";
        }

        public ResourceManagerFactory build() {
            return new ResourceManagerFactory(this);
        }

        /**
         * Package-private getters let the factory's private constructor read the Builder's fields.
         */
        User getUser() {
            return user;
        }

        public Builder setUser(User user) {
            this.user = user;
            return this;
        }

        Persistence getPersistence() {
            return persistence;
        }

        public Builder setPersistence(Persistence persistence) {
            this.persistence = persistence;
            return this;
        }

        RequestFactory getRequestFactory() {
            return requestFactory;
        }

        public Builder setRequestFactory(RequestFactory requestFactory) {
            this.requestFactory = requestFactory;
            return this;
        }

        Context getContext() {
            return context;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        BleScanner getBleScanner() {
            return bleScanner;
        }

        public Builder setBleScanner(BleScanner bleScanner) {
            this.bleScanner = bleScanner;
            return this;
        }

        LockFactory getLockFactory() {
            return lockFactory;
        }

        public Builder setLockFactory(LockFactory lockFactory) {
            this.lockFactory = lockFactory;
            return this;
        }

        public String getServiceUuid() {
            return serviceUuid;
        }

        public Builder setServiceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }
    }
}
