/*
 * Publishes the device position as one process-wide LiveData stream. startService switches
 * tracking on and activates it at once; LiveData's own onActive/onInactive also start and stop
 * fused-provider updates, but onActive does nothing unless requestLocationUpdates is set. On
 * activation it first emits a last known GPS or network fix if none has been seen, then requests
 * high-accuracy updates whose callback keeps emitting the same shared JLocation with its location
 * replaced. stopService emits once more so observers see tracking disabled, then removes the
 * updates.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import eu.cyravel.gis.j2m2024.job2map.JApplication;

public class LocationLiveListener extends LiveData<JLocation> {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile LocationLiveListener instance;
    boolean requestLocationUpdates=false;
    /**
     * Becomes true on the first fix, from the cache or the callback; nothing resets it, so later
     * activations skip the last-known lookup.
     */
    private boolean hasLocation=false;
    /**
     * The only object ever emitted, so observers get the same reference each time with its fields
     * changed in place.
     */
    private final JLocation lastLocation;
    private LocationCallback callback;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;

    public boolean hasLocation(){return hasLocation;}

    public void enableLocationListener(boolean bEnable){lastLocation.setEnabled(bEnable);}

    private LocationLiveListener() {
        super();
        // Starts with an empty-provider Location, tracking off and statusChanged true, so
        // getLastLocation never returns null.
        lastLocation = new JLocation(new Location(""), false, true);
    }
    public static LocationLiveListener getInstance() {
        LocationLiveListener result = instance;
        if (result == null) {
            synchronized (LocationLiveListener.class) {
                result = instance;
                if (result == null) {
                    instance = result = new LocationLiveListener();
                }
            }
        }
        return result;
    }
    private FusedLocationProviderClient getFusedLocationClient(){
        if (fusedLocationClient==null){
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(JApplication.instance);
        }
        return fusedLocationClient;
    }
    public JLocation getLastLocation(){return lastLocation;}

    /**
     * Updates every 5000 ms, accepted as often as every 1000 ms, at high accuracy; rebuilt on each
     * activation.
     */
    private synchronized void createLocationRequest() {
        locationRequest = LocationRequest.create()
                .setInterval(5000)
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    private LocationCallback getCallback(){
        if (callback==null){
            callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location location=locationResult.getLastLocation();
                    lastLocation.setLocation(location);
                    // The new location is stored even after tracking was switched off, but it is
                    // only emitted while updates are requested.
                    if (location!=null && requestLocationUpdates) {
                        hasLocation=true;
                        setValue(lastLocation);
                    }
                }
            };
        }
        return callback;
    }

    public void startService() {
        enableLocationListener(true);
        requestLocationUpdates=true;
        onActive();
    }



    public void stopService() {
        enableLocationListener(false);
        // Emitted before the flag is cleared so observers receive the disabled state; setValue
        // must be called on the main thread.
        setValue(lastLocation); // refreshing values
        requestLocationUpdates=false;
        onInactive();
    }

    @Override
    protected void onActive() {
        if (requestLocationUpdates) {
            lastLocation.setEnabled(true);
            if ((ActivityCompat.checkSelfPermission(JApplication.instance, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(JApplication.instance, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // Without fine or coarse permission the stream is left marked enabled but nothing
                // is requested or emitted.
                return;
            }
            if (!hasLocation) {
                // Try to get the last location asap
                LocationManager locationManager = (LocationManager) JApplication.instance.getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location==null){
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location != null) {
                    // There is a last known location, we take that one.
                    lastLocation.setLocation(location);
                    hasLocation = true;
                }
            }
            if (hasLocation)setValue(lastLocation);

            createLocationRequest();
            getFusedLocationClient().requestLocationUpdates(locationRequest, getCallback(), Looper.myLooper());

        }
    }

    @Override
    protected void onInactive() {
        // Stopping updates
        lastLocation.setEnabled(false);
        // The client only exists once onActive passed the permission check; removal uses the
        // callback instance cached by getCallback.
        if (fusedLocationClient!=null)fusedLocationClient.removeLocationUpdates(callback);
    }
}
