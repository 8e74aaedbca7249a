/*
 * Builds the GattProfile for a lock, passing each new profile the shared certificate manager;
 * every lock gets a LockProfile.
 */
package ca.dalvenia.teleporte.service.bluetooth.profiles;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.LockCertificateManager;
import ca.dalvenia.teleporte.service.utils.Logger;

public class GattProfileFactory
{
    //PUBLIC ---------------------------------------------------------------------
    public GattProfileFactory(LockCertificateManager manager)
    {
        certificateManager = manager;
    }

    public GattProfile createGattProfile(Lock lock)
    {
        Logger.debug(this, lock.getHardwareId(), "Creating new GattProfile for lock %s", lock.getLoggingIdentifier());
        // Each call returns a new instance; nothing here tracks or reuses profiles already
        // created.
        return new LockProfile(certificateManager, lock);
    }

    //PRIVATE --------------------------------------------------------------------

    private final LockCertificateManager certificateManager;
}
