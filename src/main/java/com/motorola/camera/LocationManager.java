/*
 * Tracks the device location while the geo-location setting is on and publishes it through
 * SettingsManager. startLocationUpdates, given location permission, stores the context, starts
 * network and GPS updates if the setting and a provider are enabled, and registers for
 * GEO_LOCATION_ENABLE changes; onChange then starts or stops updates, and stopLocationUpdates
 * undoes both. The listener filters fixes through isBetterLocation, writes GEO_LOCATION and
 * GEO_LOCATION_STATUS, and passes the location to the camera service when MCF is supported and
 * initialized. The platform location manager sits in a static field shared with the static
 * provider check.
 */
package com.motorola.camera;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.mcf.McfParameters;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingChangeListener;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

public class LocationManager implements SettingChangeListener {
    private static final String TAG = "LocationManager";

    /**
     * Values for GEO_LOCATION_STATUS; this class itself writes only LOC_SEARCHING, LOC_NOT_ENABLED
     * and LOC_FOUND.
     */
    public static final int LOC_SEARCHING          = 0;
    public static final int LOC_OUTSERVICE         = 1;
    public static final int LOC_RETRIEVING_NAME    = 2;
    public static final int LOC_NOT_ENABLED        = 3;
    public static final int LOC_FOUND              = 4;

    /**
     * Static so isLocationProviderEnabled can use it without an instance; it is fetched lazily
     * from whichever reaches it first, the stored mContext or the application instance.
     */
    private static android.location.LocationManager mLocationManager;
    /**
     * Set by startLocationUpdates only when permission is held; startReceivingLocationUpdates
     * needs it while the static manager is still null.
     */
    private Context mContext;
    /**
     * True once at least one provider accepted the listener; it blocks duplicate registrations and
     * is cleared on stop.
     */
    private boolean mIsLocating;

    /**
     * Update thresholds passed to the platform: 20000 ms and 10 m between updates.
     */
    private static final long MIN_TIME_DELTA = 20 * 1000;
    private static final float MIN_DIS_DELTA = 10.0f;

    /**
     * The same window in two units: 120000 ms compares fix times, and 120000 × 1000000 = 1.2e11 ns
     * limits a cached fix's age; the long literal keeps that product from overflowing int.
     */
    private static final int TWO_MINUTES = 2 * 60 * 1000;
    private static final long TWO_MINUTES_IN_NANOS = TWO_MINUTES * 1000000L;

    /**
     * Has the setting's persist behavior perform its read before any start call consults
     * GEO_LOCATION_ENABLE.
     */
    public LocationManager() {
        Setting setting = SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE);
        setting.getPersistBehavior().performRead(setting);
    }

    /**
     * Without ACCESS_FINE_LOCATION nothing happens, not even listener registration; the listener
     * is registered even when the setting is off, so turning it on later starts updates through
     * onChange.
     */
    public void startLocationUpdates(Context context) {
        if (PermissionsManager.getInstance()
                .getPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            mContext = context;

            if (isLocationEnabled()) {
                startReceivingLocationUpdates();
            }
            SettingsManager.registerChangeListener(SettingsManager.GEO_LOCATION_ENABLE, this);
        }
    }

    /**
     * Uses the same permission check as start, so without permission it neither removes updates
     * nor unregisters.
     */
    public void stopLocationUpdates() {
        if (PermissionsManager.getInstance()
                .getPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            stopReceivingLocationUpdates();
            SettingsManager.unregisterChangeListener(SettingsManager.GEO_LOCATION_ENABLE, this);
        }
    }

    /**
     * Each provider request is tried on its own, so a failure for network still lets GPS register,
     * and mIsLocating turns true if either succeeds; afterwards GEO_LOCATION is seeded with a
     * recent cached fix.
     */
    private void startReceivingLocationUpdates() {
        if (mLocationManager == null) {
            mLocationManager =
                    (android.location.LocationManager) mContext
                            .getSystemService(Context.LOCATION_SERVICE);
        }

        // Skips when already locating, for example when onChange enables the setting while updates
        // run; also skips if getSystemService gave null.
        if (mLocationManager != null && !mIsLocating) {
            // Try to get location from networking sources first, then from GPS
            try {
                mLocationManager.requestLocationUpdates(
                        android.location.LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_DELTA, MIN_DIS_DELTA, mLocationListener);

                mIsLocating = true;
            } catch (SecurityException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "fail to request location update, ignore", e);
                }
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "provider does not exist " + e.getMessage());
                }
            }

            try {
                mLocationManager.requestLocationUpdates(
                        android.location.LocationManager.GPS_PROVIDER,
                        MIN_TIME_DELTA, MIN_DIS_DELTA, mLocationListener);

                mIsLocating = true;
            } catch (SecurityException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "fail to request location update, ignore", e);
                }
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "provider does not exist " + e.getMessage());
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "startReceivingLocationUpdates");
            }

            try {
                // Use last known location from the best provider, else from any known provider;
                // only keep it if it is less than two minutes old.
                Location l = mLocationManager.getLastKnownLocation(mLocationManager
                        .getBestProvider(new Criteria(), true));
                // The best enabled provider may have no cached fix; then network, GPS and passive
                // are asked in that order, each only if the device lists it.
                if (l == null) {
                    List<String> providers = mLocationManager.getAllProviders();
                    if (providers.contains(android.location.LocationManager.NETWORK_PROVIDER)) {
                        l = mLocationManager
                                .getLastKnownLocation(
                                        android.location.LocationManager.NETWORK_PROVIDER);
                    }
                    if (l == null && providers.contains(
                            android.location.LocationManager.GPS_PROVIDER)) {
                        l = mLocationManager
                                .getLastKnownLocation(
                                        android.location.LocationManager.GPS_PROVIDER);
                    }
                    if (l == null && providers.contains(
                            android.location.LocationManager.PASSIVE_PROVIDER)) {
                        l = mLocationManager
                                .getLastKnownLocation(
                                        android.location.LocationManager.PASSIVE_PROVIDER);
                    }
                }
                // Both sides use elapsed-realtime nanoseconds, so wall-clock changes don't matter:
                // a fix 90 s old gives 9e10 ns, under 1.2e11, and is stored; one 3 minutes old is
                // dropped. This seeding sets neither the status nor the listener's last fix.
                long now = SystemClock.elapsedRealtimeNanos();
                if (l != null &&
                        now - l.getElapsedRealtimeNanos() < TWO_MINUTES_IN_NANOS) {
                    SettingsManager
                            .set(SettingsManager.GEO_LOCATION, l);
                }
            } catch (SecurityException e) {
                if (Util.DEBUG) {
                    Log.e(TAG, "fail to request last known location, ignore", e);
                }
            }
        }
    }

    /**
     * One removeUpdates call detaches the listener from both providers; mIsLocating is cleared
     * even if no manager exists or removal threw, so a later start registers again.
     */
    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (Exception ex) {
                if (Util.DEBUG) {
                    Log.e(TAG, "fail to remove location listeners, ignore", ex);
                }
            }

            if (Util.DEBUG) {
                Log.d(TAG, "stopReceivingLocationUpdates");
            }
        }
        mIsLocating = false;
    }

    /**
     * A single listener serves both provider registrations, so its stored fix compares network and
     * GPS fixes against each other.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        // Copy of the last accepted fix, made with the copy constructor first and set() afterwards
        // so one object is reused; null until the first fix, which is always accepted.
        Location mLastLocation = null;

        @Override
        public void onLocationChanged(Location newLocation) {
            if (Util.DEBUG) {
                Log.d(TAG, "location changed: " + newLocation);
            }

            // A rejected fix changes nothing, not even the status.
            if (isBetterLocation(mLastLocation, newLocation)) {
                if (mLastLocation == null) {
                    mLastLocation = new Location(newLocation);
                } else {
                    mLastLocation.set(newLocation);
                }

                SettingsManager.set(SettingsManager.GEO_LOCATION, newLocation);
                SettingsManager.set(SettingsManager.GEO_LOCATION_STATUS,
                        LocationManager.LOC_FOUND);

                if (SettingsHelper.isMcfSupportedByAnyCamera()
                        && Mcf.isInitialized()) {
                    McfParameters mcfParameters = new McfParameters();
                    mcfParameters.setLocation(newLocation);
                    CameraService.mcfSetEvents(mcfParameters);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (Util.DEBUG) {
                Log.d(TAG, "provider disabled: " + provider);
            }

            // A disabled provider matters only when neither network nor GPS remains enabled;
            // onProviderEnabled sets no status, so it changes on the next accepted fix or status
            // callback.
            if (!LocationManager.isLocationProviderEnabled()) {
                SettingsManager
                        .set(SettingsManager.GEO_LOCATION_STATUS,
                                LocationManager.LOC_NOT_ENABLED);

                if (SettingsHelper.isMcfSupportedByAnyCamera()
                        && Mcf.isInitialized()) {
                    McfParameters mcfParameters = new McfParameters();
                    mcfParameters.resetLocation();
                    CameraService.mcfSetEvents(mcfParameters);
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (Util.DEBUG) {
                Log.d(TAG, "provider enabled: " + provider);
            }
        }

        // Recomputes the status whatever the status code: LOC_NOT_ENABLED with the MCF location
        // reset when no provider is on, else LOC_SEARCHING, which can overwrite LOC_FOUND.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (Util.DEBUG) {
                Log.d(TAG, "status: " + status);
            }

            if (!LocationManager.isLocationProviderEnabled()) {
                SettingsManager
                        .set(SettingsManager.GEO_LOCATION_STATUS,
                                LocationManager.LOC_NOT_ENABLED);

                if (SettingsHelper.isMcfSupportedByAnyCamera()
                        && Mcf.isInitialized()) {
                    McfParameters mcfParameters = new McfParameters();
                    mcfParameters.resetLocation();
                    CameraService.mcfSetEvents(mcfParameters);
                }
            } else {
                SettingsManager
                        .set(SettingsManager.GEO_LOCATION_STATUS,
                                LocationManager.LOC_SEARCHING);
            }
        }
    };

    /**
     * If the user setting is on but neither network nor GPS is enabled, the setting is written
     * back to false and false is returned, so startLocationUpdates skips starting updates.
     */
    private boolean isLocationEnabled() {
        boolean isLocationEnabled =
                SettingsManager.get(SettingsManager.GEO_LOCATION_ENABLE).getValue();
        if (isLocationEnabled && !isLocationProviderEnabled()) {
            isLocationEnabled = false;
            SettingsManager.set(SettingsManager.GEO_LOCATION_ENABLE, false);
        }
        return isLocationEnabled;
    }

    /**
     * Reports whether network or GPS is enabled; if no instance has fetched the shared manager
     * yet, it gets it from the application instance.
     */
    public static boolean isLocationProviderEnabled() {
        if (mLocationManager == null) {
            mLocationManager =
                    (android.location.LocationManager) CameraApp.getInstance()
                            .getSystemService(Context.LOCATION_SERVICE);
        }
        return (mLocationManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) || mLocationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
    }

    /**
     * Decides whether newLocation replaces lastLocation: by time first, then accuracy, where a
     * larger getAccuracy value means a worse fix, then provider. A fix 30 s newer from the same
     * provider and 150 m worse gives accuracyDelta 150: it fails the first two branches but passes
     * the third and is accepted; at 250 m worse it is rejected.
     */
    private boolean isBetterLocation(Location lastLocation, Location newLocation) {
        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - lastLocation.getTime();
        // timeDelta is wall-clock milliseconds from getTime; +150000 accepts outright and −150000
        // rejects outright, whatever the accuracy.
        boolean isLocationMuchNewer = timeDelta > TWO_MINUTES;
        boolean isLocationMuchOlder = timeDelta < -TWO_MINUTES;
        boolean isLocationNewer = timeDelta > 0;

        if (isLocationMuchNewer) {
            // If it's been more than two minutes since the current location, use the new location
            return true;
        } else if (isLocationMuchOlder) {
            // If the new location is more than two minutes older, it is worse
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean isLocationLessAccurate = accuracyDelta > 0;
        boolean isLocationMoreAccurate = accuracyDelta < 0;
        boolean isLocationSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider =
                isSameProvider(lastLocation.getProvider(), newLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isLocationMoreAccurate) {
            return true;
        } else if (isLocationNewer && !isLocationLessAccurate) {
            return true;
        } else if (isLocationNewer
                && !isLocationSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Two null providers count as the same; a single null counts as different.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Runs for GEO_LOCATION_ENABLE after startLocationUpdates registered it; turning the setting
     * on starts updates directly, without rechecking permission or isLocationEnabled.
     */
    @Override
    public void onChange(Setting setting) {
        boolean isLocationEnabled = (Boolean) setting.getValue();
        if (isLocationEnabled) {
            startReceivingLocationUpdates();
        } else {
            stopReceivingLocationUpdates();
        }
    }
}
