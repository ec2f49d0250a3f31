package com.motorola.camera;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.camera.settings.SettingsHelper;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * manages a list of supported features for the current execution environment.
 * the environment includes the device and region.
 *
 */
public class AppFeatures {
    private static final String TAG = AppFeatures.class.getSimpleName();

    /**
     * Marks the key for the type of region check, so that supportsRegion
     * can match the feature to exclude a region or include it.
     */
    public @interface RegionKey {
    }

    private static final String KEY_API = "api";
    private static final String KEY_FEATURES= "features";
    private static final String KEY_DEVICES = "devices";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_REGION = "region";
    private static final String KEY_FEATURE = "feature";
    private static final String KEY_VALUE = "value";
    private static final String KEY_MIN_RAM = "min-ram";
    private static final String KEY_EXCLUDE_REGION = "exclude-region";
    private static final String KEY_VARIANT = "variant";
    private static final String KEY_EXCLUDE_VARIANT = "exclude-variant";
    private static final String COMMA = ",";
    /**
     * Zero means RAM has not been read yet, and refreshFeatureList keeps retrying until the value
     * is nonzero.
     */
    private int mTotalRAM = 0;

    public static final int DEFAULT_LUX = 60;
    /**
     * Stored for a feature whose "value" is not an int. getValue then returns -100 rather than the
     * caller's default, because the key is present.
     */
    private static final int INVALID_VALUE = -100;

    private String mDevice;
    private String mCountry;

    private EnumSet<Feature> mSupportedFeatureSet = EnumSet.noneOf(Feature.class);
    /**
     * A feature with a "value" entry goes only here and never into the supported set. supports()
     * is therefore false for it.
     */
    private Map<Feature, Integer> mValueFeatureMap = new HashMap<>();

    // List of all known app features.
    public enum Feature {
        ALWAYS_AWARE_BARCODE_QR,
        ALWAYS_AWARE_BCR,
        AMAZON_PRODUCT_SEARCH,
        ARSELFIE,
        AUTO_NIGHT_DUAL_CAM,
        AUTO_SMILE_CAPTURE,
        BACK_MACRO_MODE,
        BACK_VIDEO_SWITCH,
        BACK_WIDE_SWITCH,
        BRACKET_SIZE_FIXED,
        GESTURE_CAPTURE,
        MCF_CANCEL_ON_INIT,
        CDS_DEFAULT_ON,
        CINEMAGRAPH,
        CDS_EARLY_CAPTURE,
        DEFAULT_SHOW_CAMERA_ID_DEBUG_BTN,
        DEPTH_ENABLED,
        EDITOR_PORTRAIT,
        EDITOR_LAYER,
        FILE_FORMAT,
        GOOGLE_AR_STICKERS,
        HIGHLIGHT_DEPTH_MODE,
        HIGHLIGHT_MONO_MODE,
        HOLD_CAMERA_STEADY,
        MONO_MODE,
        MOTION_PHOTOS_DEFAULT_OFF,
        LIB_3A,
        LIMIT_PORTRAIT_SIZE,
        LIMIT_SURFACE_SIZE_BY_DEFAULT,
        PHOTO_SIZE_SETTING,
        PRO_MODE,
        PRO_MODE_NEW_FEATURES,
        LONG_EXPOSURE,
        QCFA,
        QCFA_UPSCALE_ONLY,
        RELIGHTING,
        SINGLE_REAR_BOKEH,
        SLAVED_MONO_MODE,
        SHOW_AR_STICKERS_DOT,
        SHOW_FILTER_DOT,
        SHOW_LENS_TOOLTIP,
        SHOW_RELIGHTING_DOT,
        SHOW_SUPER_NIGHT_DOT,
        SHOW_ZOOM_HELP,
        SELECTIVE_COLOR,
        SMART_COMPOSITION,
        SUPER_NIGHT,
        TTF_5S_RETRIGGER,
        VIDEO_3D_HDR,
        VIDEO_TIMELAPSE,
        YOUTUBE_LIVE,
        ZOOM_CROP_FULL_HEIGHT,
        PORTRAIT_EDITOR_NOTIFICATION,
        UBI_FOCUS,
        BG_SERVICE_PROCESSING
    }

    /**
     * constructor
     *
     * @param context context used to obtain device and country
     */
    public AppFeatures(Context context) {
        refreshFeatureList(context);
    }

    /**
     * determines if a feature is part of the list
     *
     * @param feature feature to be queried
     * @return true if feature is supported
     */
    public boolean supports(Feature feature) {
        return mSupportedFeatureSet.contains(feature);
    }

    /**
     * gets the value associated with the feature else return defaultValue
     * @param feature constant to get value
     * @param defaultValue value to be returned if value corresponding to the feature is not found
     * @return the value of the feature, or defaultValue
     */
    public int getValue(Feature feature, int defaultValue) {
        Integer value = mValueFeatureMap.get(feature);
        return (value != null) ? value : defaultValue;
    }

    /**
     * builds the list if the country has not been determined yet
     *
     * @param context to obtain device and country
     */
    public void refreshFeatureList(Context context) {
        if(mTotalRAM == 0) {
            mTotalRAM = Util.getTotalRAMMiB(context);
        }

        // A null country means the list has not been built. If the detector returns null again,
        // every later call rebuilds the list.
        if (mCountry == null) {
            // The device key includes RAM, so mTotalRAM must be read first.
            mDevice = Util.combineDeviceWithRAM(mTotalRAM);
            if (Util.DEBUG) {
                Log.d(TAG, "mDevice:" + mDevice);
            }

            // The country must be set before the list is generated, because region filters read
            // it.
            mCountry = CountryDetector.getCountryIso(context);

            generateSupportedList(context);
        }
    }

    /**
     * generate the list of features from the json file
     * Verifying if device is in the list and
     * if device is associated with a region, ensure region is supported
     *
     * @param context to obtain device and country
     */
    private void generateSupportedList(Context context) {
        long startTime = SystemClock.uptimeMillis();

        JSONObject jsonObject = JsonConfig.getConfig(context, R.raw.app_features);
        JSONArray jsonFeatures = getJsonFeatures(jsonObject);
        // Both collections are cleared so that a rebuild keeps no entries from an earlier build.
        mSupportedFeatureSet.clear();
        mValueFeatureMap.clear();

        // A bad entry is skipped and the loop goes on. An unknown feature name makes valueOf throw
        // IllegalArgumentException, which is logged only in debug builds.
        for (int i = 0; i < jsonFeatures.length(); i++) {
            try {
                JSONObject jsonFeature = jsonFeatures.getJSONObject(i);
                Feature feature = Feature.valueOf(jsonFeature.getString(KEY_FEATURE));
                // A "value" entry bypasses the api, region, RAM and variant checks. For a
                // duplicate feature entry, the last value wins.
                if(jsonFeature.has(KEY_VALUE)) {
                    mValueFeatureMap.put(feature, getMultiValue(jsonFeature));
                } else if (isFeatureSupported(jsonFeature)) {
                    mSupportedFeatureSet.add(feature);
                }
            } catch (JSONException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "config file does not contain the key", e);
                }
            } catch (IllegalArgumentException e) {
                if (Util.DEBUG) {
                    Log.d(TAG, "config file contains incorrect feature", e);
                }
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, toString());

            Log.d(TAG, "created in " + (SystemClock.uptimeMillis() - startTime) + "ms");
        }
    }

    /**
     * Uses the first device entry whose name list matches, either the full device key or the key
     * with its variant stripped. On no match, or on a malformed entry, the result is an empty
     * array, so no features are supported. A malformed entry also stops the search, so later
     * entries are never checked.
     */
    private JSONArray getJsonFeatures(JSONObject jsonObject) {
        String originalDevice = mDevice;
        String strippedDevice = Util.stripVariant(mDevice);

        JSONArray jsonArray = new JSONArray();
        try {
            JSONArray jsonArrayDevices = jsonObject.getJSONArray(KEY_DEVICES);
            for (int i = 0; i < jsonArrayDevices.length(); i++) {
                JSONObject jsonObjectDevice = jsonArrayDevices.getJSONObject(i);
                String deviceName = jsonObjectDevice.getString(KEY_DEVICE);
                if (containsDeviceName(deviceName, originalDevice, strippedDevice)) {
                    jsonArray = jsonObjectDevice.getJSONArray(KEY_FEATURES);
                    break;
                }
            }
        } catch (JSONException ignored) {
            if (Util.DEBUG) {
                Log.d(TAG, "No features for " + mDevice);
            }
        }
        return jsonArray;
    }

    private boolean containsDeviceName(String deviceNamesCsv, String originalDevice, String strippedDevice) {
        if (deviceNamesCsv == null) {
            // Nothing to match.
            return false;
        }
        // Names are not trimmed. For "x, y", device "y" does not match because of the leading
        // space.
        String[] result = deviceNamesCsv.split(COMMA);

        boolean contains = false;
        for (String deviceName : result) {
            if (deviceName != null) {
                if (deviceName.equals(originalDevice) || deviceName.equals(strippedDevice)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Determine if the api, region, minimum RAM and variant requirements of a feature are met
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     * @return true if the feature is supported.
     */
    private boolean isFeatureSupported(JSONObject featureObject) {
        if(featureObject == null) {
            return false;
        }

        // All four checks must pass. A key that is absent counts as passing.
        return supportsApi(featureObject) && supportsRegion(featureObject)
                && supportsMinRAM(featureObject) && supportsVariants(featureObject);
    }

    /**
     * Determine if the feature is supported based on the API requirements
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     */
    private boolean supportsApi(JSONObject featureObject) {
        boolean supported = true;

        if (featureObject.has(KEY_API)) {
            try {
                int api = featureObject.getInt(KEY_API);
                // For example, "api": 29 on SDK 28 fails.
                supported = Build.VERSION.SDK_INT >= api;
            } catch (JSONException e) {
                Log.w(TAG, KEY_API + " not formatted correctly");
                supported = false;
            }
        }

        return supported;
    }

    /**
     * Determine if the feature is supported based on the minimum RAM needed
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     */
    private boolean supportsMinRAM(JSONObject featureObject) {
        boolean supported = true;

        if (featureObject.has(KEY_MIN_RAM)) {
            try {
                int minimumRAM = featureObject.getInt(KEY_MIN_RAM);
                // Strictly less than. A min-ram of 4096 with exactly 4096 total fails. Units are
                // those of Util.getTotalRAMMiB.
                supported = minimumRAM < mTotalRAM;
            } catch (JSONException e) {
                Log.w(TAG, KEY_MIN_RAM + " not formatted correctly");
                supported = false;
            }
        }

        return supported;
    }

    /**
     * Determine if the feature is supported based on the region and exclude-region requirements
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     */
    private boolean supportsRegion(JSONObject featureObject) {
        // if the feature regional restrictions are found and if one of them is false, return false
        return supportsRegion(featureObject, Region.REGION) && supportsRegion(featureObject, Region.EXCLUDE_REGION);
    }

    /**
     * Determine if the feature is supported based on the region and exclude-region requirements
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     * @param key whether the "region" or "exclude-region" is being tested.
     */
    private boolean supportsRegion(JSONObject featureObject, @RegionKey String key) {
        boolean supported = true;
        // The Region constants hold the same strings as KEY_REGION and KEY_EXCLUDE_REGION.
        boolean isRegion = Region.REGION.equals(key);

        // if the filter is not found then we do not provide a region, so it is supported
        if (featureObject.has(key)) {
            // simplified version of (region && simcard-country) || (exclude-region && !simCardCountry)
            supported = !isRegion;

            // if country detected and region requirement met
            if (!TextUtils.isEmpty(mCountry)) {
                // If the country is unknown, a "region" filter fails and an "exclude-region"
                // filter passes.
                try{
                    String regionString = featureObject.getString(key);
                    String[] regionArray = regionString.split(COMMA);
                    // The match is exact, with no trimming or case folding. With country "CA",
                    // "region": "US,CA" passes and "exclude-region": "CA" fails. A malformed value
                    // keeps the result set from the unknown-country case.
                    supported = isRegion == Arrays.asList(regionArray).contains(mCountry);
                } catch (JSONException e) {
                    Log.w(TAG, "region not formatted correctly");
                }
            }
        }

        return supported;
    }

    private static class Region {
        public static final String REGION = "region";
        public static final String EXCLUDE_REGION = "exclude-region";
    }

    /**
     * determine if feature is supported by any variant in the device build
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     */
    private boolean supportsVariants(JSONObject featureObject) {
        return supportsVariant(featureObject, true) && supportsVariant(featureObject, false);
    }

    /**
     * determine if feature is supported by any variant in the device build
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     * @param matchVariant true if one of the variants in the build should be included in the list
     *                     false if none of the variants in the build should be in the list
     */
    private boolean supportsVariant(JSONObject featureObject, boolean matchVariant) {
        String matchKey = matchVariant ? KEY_VARIANT : KEY_EXCLUDE_VARIANT;
        boolean supported = true;

        // if the feature variants are specified
        if (featureObject.has(matchKey)) {
            // simplify (this && build.variant) || (!this && !build.variant) satisfies feature
            supported = !matchVariant;
            try {
                String variants = featureObject.getString(matchKey);
                List<String> variantsArray = Arrays.asList(variants.split(COMMA));
                boolean variantMatch = false;
                for (String variant : variantsArray) {
                    // only need one match if looking for a variant in variants list
                    // if looking for not match then the fact that one matches breaks feature
                    variantMatch |= SettingsHelper.isBuildVariant(variant);
                }
                // Supported when the match result equals matchVariant. A listed variant that is
                // built passes "variant" and fails "exclude-variant". The loop checks every listed
                // name without stopping early.
                supported = !(variantMatch ^ matchVariant);

            } catch (JSONException e) {
                Log.w(TAG, "variant or exclude-variant not formatted correctly");
            }
        }
        return supported;
    }

    /**
     * determine if the value is retrieved correctly
     *
     * @param featureObject JSONObject form of config file array object for a particular feature
     * @return corresponding value if present
     */
    private int getMultiValue(JSONObject featureObject) {
        // Returns INVALID_VALUE (-100) when "value" is not an int.
        int value = INVALID_VALUE;
        if(featureObject.has(KEY_VALUE)) {
            try {
                value = featureObject.getInt(KEY_VALUE);
            } catch (JSONException e) {
                Log.w(TAG, "get values not formatted correctly");
            }
        }
        return value;
    }

    /**
     * return the supported features and the feature values as string
     * @return all supported features and feature values
     */
    @Override
    public String toString() {
        // The two parts are joined with no separator.
        return "mSupportedFeatureSet = " + mSupportedFeatureSet + "mValueFeatureMap = " + mValueFeatureMap.toString();
    }
}
