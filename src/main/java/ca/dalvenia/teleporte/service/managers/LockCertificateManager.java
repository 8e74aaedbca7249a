/*
 * Stores, restores and deletes per-lock certificates through Persistence, and delegates
 * certificate validation to native code through JniBridge. Persistence failures are logged and
 * swallowed rather than thrown, so callers see a null or unchanged result instead of an exception.
 */
package ca.dalvenia.teleporte.service.managers;

import ca.dalvenia.teleporte.service.JniBridge;
import ca.dalvenia.teleporte.service.LockCertificate;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.persistence.Persistence;
import ca.dalvenia.teleporte.service.persistence.PersistenceException;

import java.util.Date;

import static ca.dalvenia.teleporte.service.utils.Logger.debug;
import static ca.dalvenia.teleporte.service.utils.Logger.error;

public class LockCertificateManager implements ResourceManager
{
    private final Persistence persistence;

    LockCertificateManager( Persistence persistence )
    {
        this.persistence = persistence;
    }

    public LockCertificate getCertificate( long lockId )
    {
        LockCertificate retrieved = null;

        try
        {
            // When restoring throws, null is returned; otherwise the method returns whatever
            // persistence gives back for this id.
            retrieved = persistence.restoreCertificate( lockId );
        }
        catch ( PersistenceException e )
        {
            error( this, "Persistence exception thrown when restoring lock certificate: "
                    + e.getMessage() );
        }

        return retrieved;
    }

    public LockCertificate createCertificate( byte[] certificate,
                                              long lockHardwareId )
    {
        // The certificate is stamped with the current time as its creation date.
        LockCertificate lockCertificate = new LockCertificate
                (
                        certificate,
                        lockHardwareId,
                        new Date()
                );

        try
        {
            persistence.storeCertificate( lockCertificate );
        }
        catch ( PersistenceException e )
        {
            error( this, "Failed to store lock certificate: " + e.getMessage() );
        }

        // The certificate is returned even if storing failed, so the result does not tell the
        // caller whether it was saved.
        return lockCertificate;
    }

    public int validateCertificate
                (
                        byte[] lockData,
                        byte[] serverSignature,
                        long lockHardwareId
                )
    {
        // This passes straight through to native code, which defines the meaning of the returned
        // int.
        return JniBridge.validateCertificate( lockData, serverSignature, lockHardwareId );
    }

    public void removeLockCertificate(long lockId)
    {
        try
        {
            debug( this, "Removing certificate from local storage for lock id : %d", lockId );
            // Deletes the certificates persistence holds for this lock id; a failure is only
            // logged and leaves them in place.
            persistence.deleteCertificates( lockId );
        }
        catch ( PersistenceException e )
        {
            error( this, "Failed to delete lock certificates" );
        }
    }
}
