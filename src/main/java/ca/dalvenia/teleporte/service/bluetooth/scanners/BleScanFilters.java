/*
 * Builds Android BLE scan filters that let through only devices advertising one of the service
 * UUID strings held in GattProfile.getUuids(). getScanFilters takes each string from
 * getFilterUuids and turns it into its own ScanFilter.
 */
package ca.dalvenia.teleporte.service.bluetooth.scanners;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import ca.dalvenia.teleporte.service.bluetooth.profiles.GattProfile;

import java.util.ArrayList;
import java.util.List;

public abstract class BleScanFilters {


    public static ArrayList<String> getFilterUuids() {
        ArrayList<String> serviceUuids = new ArrayList<>(GattProfile.getUuids().values());

        return serviceUuids;
    }

    @TargetApi(21)
    public static List<ScanFilter> getScanFilters() {
        List<ScanFilter> filterList = new ArrayList<>();
        ArrayList<String> uuids = getFilterUuids();

        // There is one filter per UUID, because a scan result passes when any filter in the list
        // matches. A badly formed UUID string makes ParcelUuid.fromString throw.
        for (String uuid : uuids) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(uuid))
                    .build();
            filterList.add(filter);
        }


        return filterList;
    }

}
