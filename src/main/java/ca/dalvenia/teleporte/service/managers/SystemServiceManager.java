/*
 * Tracks the permission and enablement state of four system services: location, camera, Bluetooth
 * and storage. The constructor creates one SystemService per type. initialize stores a Context and
 * runs queryOperationalState, which resets each service's state and re-adds denied or disabled
 * flags. getSystemService hands out those same objects, so callers see the state from the latest
 * query. initialize must run before queryOperationalState is called on its own, because the query
 * reads the stored context.
 */
package ca.dalvenia.teleporte.service.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import ca.dalvenia.teleporte.SystemService;
import ca.dalvenia.teleporte.service.interfaces.ResourceManager;
import ca.dalvenia.teleporte.service.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SystemServiceManager implements ResourceManager {
    private Context context;
    private final LocationManager locationManager;
    private final List<SystemService> services = new ArrayList<>();

    public SystemServiceManager(LocationManager locationManager) {
        this.locationManager = locationManager;
        services.add(new SystemService(SystemService.Type.LOCATION));
        services.add(new SystemService(SystemService.Type.CAMERA));
        services.add(new SystemService(SystemService.Type.BT));
        services.add(new SystemService(SystemService.Type.STORAGE));
    }

    public void initialize(Context context) {
        Logger.debug(this, "Initializing System Service Manager within a context");
        this.context = context;
        queryOperationalState();
    }

    /**
     * On API levels below M the loop is skipped, so states are neither reset nor updated. Each
     * pass starts with resetState, so flags from an earlier query do not carry over.
     */
    public void queryOperationalState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (SystemService service : services) {
                service.resetState();
                String permission = service.getAndroidPermissionString();
                int check = context.checkSelfPermission(permission);
                if (PackageManager.PERMISSION_DENIED == check) {
                    Logger.debug(
                            this, "Detected service with missing permission %s:", permission);
                    service.addState(SystemService.STATE_DENIED);
                }

                // If the service is a location service,
                // ensure that location services are on at the device level
                if (service.getType() == SystemService.Type.LOCATION) {
                    // Location can carry both flags: DENIED when its permission is missing, and
                    // DISABLED when the LocationManager reports the service unavailable.
                    if (!locationManager.isServiceAvailable()) {
                        service.addState(SystemService.STATE_DISABLED);
                    }
                }
            }
        }
    }

    /**
     * Linear search. The constructor adds one service per type, so each of the four types matches
     * exactly once and any other type returns null.
     */
    public SystemService getSystemService(SystemService.Type type) {
        for (SystemService service : services) {
            if (service.getType() == type) {
                return service;
            }
        }
        return null;
    }
}
