/*
 * Returns a country ISO code and caches it in the app's shared preferences. The first successful
 * lookup asks telephony, trying the network country and then the SIM country, and stores the
 * result. Later calls return the stored value without asking telephony again. When no code can be
 * found, null is returned and nothing is stored, so the next call tries again.
 */
package com.motorola.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

@SuppressWarnings("WeakerAccess")
public class CountryDetector {

    private static final String TAG = CountryDetector.class.getSimpleName();

    private static final String PREF_KEY_COUNTRY_ISO = "com.motorola.camera.country_iso";

    public static synchronized String getCountryIso(Context context) {

        String countryIso = getStoredCountry(context);

        // Once a value is stored it is never refreshed, even if the device later registers on
        // another country's network.
        if (countryIso == null) {

            countryIso = getCountry(context);

            if (countryIso != null) {
                storeCountry(context, countryIso);
            }
        }

        if (Util.DEBUG) Log.d(TAG, "country iso: " + countryIso);

        return countryIso;
    }

    /**
     * True only after a non-null code has been stored by getCountryIso.
     */
    public static synchronized boolean hasStoredCountry(Context context) {

        return CameraApp.getPreferences(context).contains(PREF_KEY_COUNTRY_ISO);
    }

    // Prefers the network country iso, falls back to the sim country iso.
    @Nullable
    private static String getCountry(Context context) {

        String country = null;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final int phoneType = manager.getPhoneType();
        // On CDMA phones the network lookup is skipped, so the SIM country is used.
        if (TelephonyManager.PHONE_TYPE_CDMA != phoneType) {
            // the network country iso is not used on CDMA phones
            if (Util.DEBUG) Log.d(TAG, "using network country iso");
            country = manager.getNetworkCountryIso();
        }

        if (TextUtils.isEmpty(country)) {
            if (Util.DEBUG) Log.d(TAG, "using sim country iso");
            country = manager.getSimCountryIso();
        }

        // Empty strings become null, so an empty code is never stored or cached.
        return TextUtils.isEmpty(country) ? null : country;
    }

    @Nullable
    private static String getStoredCountry(Context context) {

        return CameraApp.getPreferences(context).getString(PREF_KEY_COUNTRY_ISO, null);
    }

    private static void storeCountry(Context context, String countryIso) {

        if (countryIso == null) {
            return;
        }

        SharedPreferences.Editor prefEdit = CameraApp.getPreferences(context).edit();
        prefEdit.putString(PREF_KEY_COUNTRY_ISO, countryIso);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next getStoredCountry sees the value.
        prefEdit.apply();
    }
}
