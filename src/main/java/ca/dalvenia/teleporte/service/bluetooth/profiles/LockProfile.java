/*
 * A GattProfile that accepts a device only if it offers all of the AUTH, TIME, CONTROL and LOG
 * services.
 */
package ca.dalvenia.teleporte.service.bluetooth.profiles;

import ca.dalvenia.teleporte.service.locks.Lock;
import ca.dalvenia.teleporte.service.managers.LockCertificateManager;

import java.util.HashMap;
import java.util.List;

public class LockProfile extends GattProfile
{
    //PUBLIC ---------------------------------------------------------------------
    public LockProfile(LockCertificateManager certificateManager, Lock lock)
    {
        super(certificateManager, lock);
    }

    @Override
    public boolean supportsServices(List<String> identifierList)
    {
        HashMap<ServiceType, String> uuids = GattProfile.getUuids();

        // Matching is exact string equality against the UUID map, so the map's strings must use
        // the upper case that BleGattCallback produces; extra services are ignored.
        if (identifierList.contains(uuids.get(ServiceType.AUTH)) &&
                identifierList.contains(uuids.get(ServiceType.TIME)) &&
                identifierList.contains(uuids.get(ServiceType.CONTROL)) &&
                identifierList.contains(uuids.get(ServiceType.LOG)))
            return true;
        else
            return false;
    }

}
