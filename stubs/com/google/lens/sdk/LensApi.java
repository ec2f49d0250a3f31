/*
 * Stand-in for com.google.lens.sdk.LensApi of the Google Lens SDK (no registry serves it). Lens
 * counts as available when the Lens app package is installed on the device; the checks answer on
 * the main thread, and the launches start that app.
 */
package com.google.lens.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LensApi {
    /** The app that provides Lens and its AR stickers. */
    private static final String LENS_PACKAGE = "com.google.ar.lens";
    private static final String EXTRA_LENS_MODE = "lens_mode";

    public static final int LENS_AVAILABLE = 0;
    public static final int LENS_UNAVAILABLE = 1;

    /** The status a check reports: LENS_AVAILABLE or LENS_UNAVAILABLE. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LensAvailabilityStatus {
    }

    public interface LensAvailabilityCallback {
        void onAvailabilityStatusFetched(@LensAvailabilityStatus int status);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LensApi(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
    }

    public void checkLensAvailability(LensAvailabilityCallback callback) {
        final int status = getStatus();
        mHandler.post(() -> callback.onAvailabilityStatusFetched(status));
    }

    public void checkArStickersAvailability(LensAvailabilityCallback callback) {
        checkLensAvailability(callback);
    }

    public void launchLensActivity(Activity activity) {
        launchLensActivity(activity, 0);
    }

    /**
     * Starts the Lens app in the given mode (1 opens its AR stickers); does nothing when it is not
     * installed.
     */
    public void launchLensActivity(Activity activity, int mode) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(LENS_PACKAGE);
        if (intent != null) {
            activity.startActivity(intent.putExtra(EXTRA_LENS_MODE, mode));
        }
    }

    private int getStatus() {
        try {
            mContext.getPackageManager().getPackageInfo(LENS_PACKAGE, 0);
            return LENS_AVAILABLE;
        } catch (PackageManager.NameNotFoundException e) {
            return LENS_UNAVAILABLE;
        }
    }
}
