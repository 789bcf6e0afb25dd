package com.zenmeza.hallo.object;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** The device's last known position, kept current by location updates. */
public class GPSulit {

    public static String strGpsLo = "";
    public static String strGpsLa = "";

    private static LocationListener listener;

    public static void locationServiceInitial(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null) {
                    setLocation(last);
                }
            }
            if (listener == null) {
                listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        setLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
            }
            // providers that are off now are heard too, so a fix after the user switches one on arrives
            for (String provider : lm.getAllProviders()) {
                if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestLocationUpdates(provider, 10000, 10, listener);
                }
            }
        } catch (SecurityException e) {
            // no location permission: the position stays as it was
        }
    }

    private static void setLocation(Location location) {
        strGpsLo = String.valueOf(location.getLongitude());
        strGpsLa = String.valueOf(location.getLatitude());
    }
}
