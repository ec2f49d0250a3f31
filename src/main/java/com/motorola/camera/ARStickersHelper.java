/*
 * Tracks whether the Google AR stickers feature can be offered, using a lazily created singleton
 * whose flags are filled in asynchronously. initialize() starts one availability check per reset,
 * and only when the app feature is supported; the check's callback then sets either the ready flag
 * or the unavailable flag. reset() clears all three flags so that the check can run again.
 * isARStickersReady() also requires the package to be installed. shouldShowMode() limits the mode
 * to the back, non-mod camera, and getARStickersUri() builds a Play Store link for the package.
 */
package com.motorola.camera;

import android.net.Uri;
import android.util.Log;

import com.google.lens.sdk.LensApi;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class ARStickersHelper {
    private static final String TAG = ARStickersHelper.class.getSimpleName();
    private static final String GOOGLE_PLAY_URI = "https://play.google.com/store/apps/details?id=";
    private static final String GOOGLE_AR_STICKERS = "com.google.ar.lens";

    private static ARStickersHelper sInstance;

    private boolean mARStickersReady = false;
    private boolean mIsARStickersUnavailable = false;
    private boolean mARStickersInitialized = false;

    private ARStickersHelper() {
    }

    public static ARStickersHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ARStickersHelper();
        }
        return sInstance;
    }

    public void reset() {
        mARStickersInitialized = false;
        mIsARStickersUnavailable = false;
        mARStickersReady = false;
    }

    public void initialize() {
        if (!CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.GOOGLE_AR_STICKERS)
            || mARStickersInitialized) {
            return;
        }
        LensApi lensApi = new LensApi(CameraApp.getInstance());
        // The flag is set before the asynchronous answer arrives, so a second call made while the
        // check is pending returns early instead of starting another check.
        mARStickersInitialized = true;
        // Status 0: available, 1: not available on this device
        lensApi.checkArStickersAvailability(status -> {
            if (status == 0) {
                mARStickersReady = true;
            } else if (status == 1) {
                mIsARStickersUnavailable = true;
            }
            if (Util.DEBUG) {
                Log.d(TAG, "AR Stickers Helper Initialized. Status: " + status);
            }
        });
    }

    public boolean isARStickersReady() {
        // The ready flag reflects only the last check, so the package is looked up again on each
        // call.
        return Util.isPackageInstalled(GOOGLE_AR_STICKERS) && mARStickersReady;
    }


    public boolean shouldShowMode() {
        // This is true once the check has answered either way, not only when stickers are ready.
        return (mIsARStickersUnavailable || mARStickersReady)
                && (SettingsManager.isCurrentBackCamera()
                && !SettingsHelper.isModCamera());
    }

    public Uri getARStickersUri() {
        return Uri.parse(GOOGLE_PLAY_URI + GOOGLE_AR_STICKERS);
    }
}
