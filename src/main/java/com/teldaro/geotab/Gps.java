/*
 * Wraps the GPS provider of LocationManager to hand out the last known fix on demand. The
 * constructor calls getLocation once, which registers this object for updates and reads the cached
 * fix. Later calls send an extra command to the provider and read the cached fix again. The
 * listener callbacks are empty, so mLocation changes only when getLocation runs. stopUsingGPS
 * unregisters the listener, and a later getLocation looks the manager up again.
 */
package com.teldaro.geotab;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

/**
 * Although it extends Service, it is built directly with a Context, and onBind returns null.
 */
public class Gps extends Service implements LocationListener {

    private Context mContext;
    /**
     * Set by getLocation from the provider state, and forced false when fine-location permission
     * is missing.
     */
    private boolean mEnabled = false;
    private Location mLocation;
    protected LocationManager mLocationManager;
    /**
     * Minimum interval between updates in milliseconds: 1000 * 5 = 5000, so 5 seconds.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5;

    public Gps(Context context) {
        mContext = context;
        mLocation = getLocation();
    }


    /**
     * The first branch runs only while no fix is held and registers the listener; once a fix
     * exists, the else branch runs instead. Any exception is reported through Util.showError, and
     * the previous mLocation is returned.
     */
    public Location getLocation() {
        try {
            // The manager is fetched again on every call, so this still works after stopUsingGPS
            // has set it to null.
            mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            if (mLocationManager == null)
                return mLocation;
            mEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (mEnabled) {
                if (mLocation==null) {
                    // If the permission is missing, the updates are never registered and isEnabled
                    // reports false.
                    if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        mEnabled = false;
                        return mLocation;
                    }
                    // The minimum distance is 0, so only the 5-second interval limits updates.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, 0, this);
                    // May still be null if the provider has no cached fix yet, in which case the
                    // next call takes this branch again.
                    mLocation = mLocationManager.getLastKnownLocation((LocationManager.GPS_PROVIDER));
                } else {
                    // Clear the assistance data before reading the last known fix again
                    mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
                    mLocation = mLocationManager.getLastKnownLocation((LocationManager.GPS_PROVIDER));
                }
            }
        } catch (Exception e){
            Util.showError("ActivityCompat.checkSelfPermission error"+e.getMessage());
        }
        return mLocation;
    }

    /**
     * Uses the same listener instance that was passed to requestLocationUpdates, so the
     * registration made in getLocation is removed.
     */
    public void stopUsingGPS() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(Gps.this);
            mLocationManager =  null;
        }
    }
    public boolean isEnabled(){
        return mEnabled;
    }


    /**
     * Empty, so fixes delivered here are dropped; callers must poll getLocation.
     */
    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
