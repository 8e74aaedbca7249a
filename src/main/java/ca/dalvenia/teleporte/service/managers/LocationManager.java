/*
 * Tracks the device's most recent location using the fused location provider, and reports whether
 * GPS or network location is switched on. The constructor builds the callback, the location
 * request and the settings request in that order, because the settings request wraps the location
 * request that was already built. startLocationUpdates first asks the settings client whether the
 * device settings meet that request, and only then subscribes. Each delivered result overwrites
 * currentLocation, which getCurrentLocation returns. The requestingLocationUpdates flag stops a
 * second subscription and is cleared again when the settings check or the subscription fails.
 */
package ca.dalvenia.teleporte.service.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import ca.dalvenia.teleporte.service.interfaces.ResourceManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.Date;

import static ca.dalvenia.teleporte.service.utils.Logger.debug;
import static ca.dalvenia.teleporte.service.utils.Logger.error;
import static ca.dalvenia.teleporte.service.utils.Logger.info;

public class LocationManager implements ResourceManager
{
    private final Context context;

    private FusedLocationProviderClient fusedLocationClient;

    private LocationCallback locationCallback;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    /**
     * Becomes true only inside the settings-check success listener, and goes back to false on a
     * failed check or a rejected permission.
     */
    private boolean requestingLocationUpdates;
    /**
     * Stays null until the first location result arrives, so callers of getCurrentLocation must
     * handle null.
     */
    private Location currentLocation;
    private Date lastUpdateTime;

    LocationManager(Context context)
    {
        this.context = context;
        requestingLocationUpdates = false;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        settingsClient = LocationServices.getSettingsClient(context);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    private void createLocationCallback()
    {
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);

                // getLastLocation takes the newest fix in the delivered batch, so older fixes
                // delivered in the same batch are dropped.
                currentLocation = locationResult.getLastLocation();
                lastUpdateTime = new Date();
            }
        };
    }

    @SuppressLint("RestrictedApi")
    private void createLocationRequest()
    {
        locationRequest = new LocationRequest();
        // Asks for a fix about every 10,000 ms (10 s), but accepts one as often as every 5,000 ms
        // (5 s) when updates are available sooner; balanced priority trades accuracy for power.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private void buildLocationSettingsRequest()
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The settings check is made against exactly this request, so the request must be built
        // first, and the constructor order relies on this.
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    public void startLocationUpdates()
    {
        if ( requestingLocationUpdates )
        {
            debug( this, "Location updates already started." );
            return;
        }

        debug( this, "Starting location updates" );

        // The check runs asynchronously and the listeners below fire later, so this method returns
        // before updates have started.
        Task<LocationSettingsResponse> task =
                settingsClient.checkLocationSettings( locationSettingsRequest );

        task.addOnSuccessListener( ( LocationSettingsResponse locationSettingsResponse ) ->
        {
            info( LocationManager.class, "Location settings are satisfied." );
            requestingLocationUpdates = true;

            try
            {
                // Updates are delivered on the looper of the thread running this listener. The
                // catch covers a missing location permission and resets the flag so that a later
                // call can try again.
                fusedLocationClient.requestLocationUpdates
                        (
                                locationRequest,
                                locationCallback,
                                Looper.myLooper()
                        );
            }
            catch ( SecurityException e )
            {
                requestingLocationUpdates = false;
                error( LocationManager.class, "Location permissions rejected: %s", e.getMessage() );
            }

        } ).addOnFailureListener( ( Exception e ) ->
        {
            requestingLocationUpdates = false;

            // Only the two listed status codes are logged; any other code leaves the flag false
            // without a message.
            int statusCode = ((ApiException) e).getStatusCode();
            switch ( statusCode )
            {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                    error( LocationManager.class, "Location settings are not satisfied"  );
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    error( LocationManager.class, "Location settings are inadequate" );
                    break;
            }
        } );
    }

    public Location getCurrentLocation()
    {
        return currentLocation;
    }

    public boolean isServiceAvailable()
    {
        // Both start as false, so a missing system service or an exception while reading provider
        // state reports the service as unavailable.
        boolean hasGps = false;
        boolean hasNetwork = false;
        android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService
                        ( Context.LOCATION_SERVICE );

        if ( locationManager != null )
        {
            try
            {
                hasGps = locationManager
                        .isProviderEnabled( android.location.LocationManager.GPS_PROVIDER );

                hasNetwork = locationManager
                        .isProviderEnabled( android.location.LocationManager.NETWORK_PROVIDER );
            } catch (Exception e )
            {
                error( this, "Failed to read location state: %s", e.getMessage() );
            }
        }

        debug( this, "Location service is enabled %s", String.valueOf( hasGps || hasNetwork ) );
        // Either provider being enabled counts as available; for example, GPS off with network on
        // still returns true.
        return hasGps || hasNetwork;
    }
}
