/*
 * Reports whether the device can currently get a location by asking the system LocationManager,
 * taken from the application instance, if either the GPS or the network provider is enabled.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.content.Context;
import android.location.LocationManager;

import eu.cyravel.gis.j2m2024.job2map.JApplication;

public class GpsHelper {

    public static boolean isGPSAvailable(){
        LocationManager locationManager = (LocationManager)JApplication.instance.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider is enough, so a network-only setup still counts as available.
        return gpsOn || networkOn;
    }
}
