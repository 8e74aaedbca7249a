/*
 * Builds a Lock from a BLE scan result and then enriches it with data from the lock depot. The
 * hardware configuration comes straight from the scan record and the device name. A membership
 * found through the key chain is attached first unless it is device locked. For a logged-in user,
 * a lock depot request then fills in the server configuration and a validated membership through a
 * callback. The callback updates the same Lock object that requestLock returned and then publishes
 * it, so observeServerConfigs subscribers see each lock again once depot results arrive.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.bluetooth.ExtendedBluetoothDevice;
import ca.dalvenia.teleporte.service.bluetooth.scanners.BleScanRecord;
import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.locks.LockV1;
import ca.dalvenia.teleporte.service.lockstasy.requests.LockDepotRequest;
import ca.dalvenia.teleporte.service.lockstasy.requests.RequestFactory;
import ca.dalvenia.teleporte.service.lockstasy.resources.HardwareConfiguration;
import ca.dalvenia.teleporte.service.lockstasy.resources.ServerConfiguration;
import ca.dalvenia.teleporte.service.utils.Logger;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.json.JSONObject;

public class LockFactory {
    private final RequestFactory requestFactory;
    private final LockAccountResolution lockAccountResolution;
    /**
     * Emits locks whose depot lookup finished; as a PublishSubject it delivers only to observers
     * already subscribed when the lock is emitted.
     */
    private final PublishSubject<Lock> serverConfigsSubject = PublishSubject.create();

    public LockFactory(RequestFactory requestFactory, LockAccountResolution membershipResolution) {
        this.requestFactory = requestFactory;
        this.lockAccountResolution = membershipResolution;
    }

    /**
     * hide() exposes the stream without letting callers cast it back to the subject and push
     * values.
     */
    public Observable<Lock> observeServerConfigs() { return serverConfigsSubject.hide();  }

    public Lock requestLock(ExtendedBluetoothDevice device, BleScanRecord scanRecord, User user) {
        long hardwareId = scanRecord.getHardwareId();
        Lock lock = new LockV1(device);
        final HardwareConfiguration.Builder hardwareConfigBuilder = new HardwareConfiguration.Builder(scanRecord);
        hardwareConfigBuilder.setName(device.getName());
        lock.setHardwareConfiguration(hardwareConfigBuilder.build());

        // Null when no usable membership is on the key chain; the depot request is then created
        // with a null membership.
        TwsMembership membership = resolveMembership(hardwareId);
        if (membership != null) {
            Logger.debug(this, hardwareId, "Lock server already determined from key chain. Associated membership: %s", membership.getLoggingIdentifier());
            lock.setTwsMembership(membership);
        } else {
            Logger.debug(this, hardwareId, "Lock server not yet determined. Will make a call to the lock depot to determine the true server location");
        }

        if (user.isLoggedIn()) {
            LockDepotRequest lockDepotRequest = (LockDepotRequest) requestFactory.create(RequestFactory.Type.LOCK_DEPOT, membership);
            lockDepotRequest.getLockConfigurations(hardwareId, user, new LockDepotRequest.Callback() {
                @Override
                public void lockConfigurationsResult(JSONObject jsonResponse, TwsMembership validatedMembership) {
                    String membershipStatement = validatedMembership != null ? validatedMembership.getTenantName() : "N/A";
                    Logger.debug(this, lock.getHardwareId(), "Resolved lock %s membership to %s", lock.getName(), membershipStatement);

                    ServerConfiguration serverConfiguration = ServerConfiguration.parse(jsonResponse);
                    // A response that does not parse into a configuration leaves any existing
                    // server configuration untouched, but the flags below are still updated and
                    // the lock is still published.
                    if (serverConfiguration != null) {
                        lock.setServerConfiguration(serverConfiguration);
                    }

                    if (validatedMembership != null) {
                        lock.setTwsMembership(validatedMembership);
                    }

                    lock.setPendingRemoteConfigurations(false);
                    lock.setVisitedLockdepot(true);

                    Logger.debug(this, lock.getHardwareId(),"Reporting server configuration updates for %s", lock.getLoggingIdentifier());
                    serverConfigsSubject.onNext(lock);
                }
            });
        } else {
            // Without a login no callback is registered, so the lock keeps only its scan data and
            // any key-chain membership and is never published on the subject.
            Logger.info(this, lock.getHardwareId(), "Cannot request server configurations because the user is not logged in.");
        }

        return lock;
    }

    public TwsMembership resolveMembership(long hardwareId) {
        TwsMembership membership = lockAccountResolution.getAssociatedMembership(hardwareId);

        // A device-locked membership is treated as none, so the lock is handled like one with no
        // key-chain membership.
        if (membership != null && membership.isDeviceLocked()) {
            Logger.info(this, "Found a membership for lock %d on %s but the membership is device locked", hardwareId, membership.getTenantName());
            membership = null;
        }

        return membership;
    }

    public interface LockAccountResolution {
        TwsMembership getAssociatedMembership(long hardwareId);
    }
}
