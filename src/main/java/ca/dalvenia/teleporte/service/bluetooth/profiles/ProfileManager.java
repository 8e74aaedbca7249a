/*
 * Keeps a thread-safe registry of GattProfiles. Callers can add and remove profiles, look one up
 * by its lock, and ask whether any profile still has scheduled services. Each method holds the
 * list's own lock for its whole check-then-act or iteration.
 */
package ca.dalvenia.teleporte.service.bluetooth.profiles;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileManager
{
    //PUBLIC ---------------------------------------------------------------------

    public ProfileManager()
    {
        // The synchronized wrapper uses the list itself as its monitor, which the methods lock
        // explicitly because iteration and contains-then-add are not atomic on their own.
        profiles = Collections.synchronizedList(new ArrayList<GattProfile>());
    }

    public void addProfile(GattProfile profile)
    {
        synchronized (profiles)
        {
            Logger.debug(this, profile.getLock().getHardwareId(),
                    "Adding gatt profile for lock %s", profile.getLock().toDebugString());
            // Duplicates are detected with the profile's equals; adding the same profile twice
            // logs an error and leaves the list unchanged.
            if (!profiles.contains(profile))
                profiles.add(profile);
            else
                Logger.error(this, profile.getLock().getHardwareId(), "GattProfile already added.");
        }
    }

    public void removeProfile(GattProfile profile)
    {
        synchronized (profiles)
        {
            Logger.debug(this, profile.getLock().getHardwareId(),
                    "Removing gatt profile for lock %s", profile.getLock().toDebugString());
            if (profiles.contains(profile))
                profiles.remove(profile);
            else
                Logger.error(this, profile.getLock().getHardwareId(), "Profile doesn't exist.");
        }
    }

    public GattProfile getProfile(Lock lock)
    {
        synchronized (profiles)
        {
            for (GattProfile profile : profiles)
            {
                // This is an identity comparison, so a different Lock object for the same hardware
                // won't match; the first match is returned, or null if none.
                if (profile.getLock() == lock)
                    return profile;
            }
        }

        return null;
    }

    public boolean hasProfile(Lock lock)
    {
        return (getProfile(lock) != null);
    }

    public boolean hasActiveProfile()
    {
        synchronized (profiles)
        {
            for (GattProfile profile : profiles)
            {
                if (profile.hasScheduledServices())
                    return true;
            }
        }

        return false;
    }

    //PRIVATE --------------------------------------------------------------------
    private final List<GattProfile> profiles;
}
