package com.motorola.camera.provider.photos;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.photoroll.LaunchGalleryTask;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Calls the filters provider of the Photos app. The provider must belong to a trusted partner
 * (R.array.trusted_certificates), otherwise construction throws SecurityException.
 */
public class PhotosProviderCaller {
    private static final String TAG = PhotosProviderCaller.class.getSimpleName();

    static final String AUTHORITY = LaunchGalleryTask.getPackageGooglePhotos() + ".filters";

    static final String METHOD_VERSION = "version";
    static final String METHOD_FILTERS = "filters";
    static final String METHOD_APPLY_FILTER = "apply_filter";
    static final String EXTRA_FILTER_ID = "filter_id";
    static final String EXTRA_OUTPUT_URI = "output_uri";

    /**
     * The first provider version that serves filters.
     */
    private static final int MIN_FILTERS_VERSION = 1;

    private final ContentResolver mResolver;

    public PhotosProviderCaller(Context context) {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        TrustedPartners trustedPartners = new TrustedPartners(context, new HashSet<>(Arrays.asList(
                context.getResources().getStringArray(R.array.trusted_certificates))));
        if (provider == null || !trustedPartners.isTrustedApplication(provider.packageName)) {
            throw new SecurityException("Untrusted or missing provider " + AUTHORITY);
        }
        mResolver = context.getContentResolver();
    }

    public static boolean isValidVersion(int version) {
        return version >= MIN_FILTERS_VERSION;
    }

    @Nullable
    public Bundle getVersion() {
        return call(METHOD_VERSION, null, null);
    }

    /**
     * @return the filters as lists under filter_ids, filter_names, filter_isGrayscale and
     * filter_bitmaps, or null
     */
    @Nullable
    public Bundle getFilters() {
        return call(METHOD_FILTERS, null, null);
    }

    /**
     * Applies a filter to the image at fromPath and writes the result to toUri.
     *
     * @return the provider's answer, null when the filter could not be applied
     */
    @Nullable
    public Bundle applyFilter(String fromPath, int filterId, Uri toUri) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_FILTER_ID, filterId);
        extras.putParcelable(EXTRA_OUTPUT_URI, toUri);
        return call(METHOD_APPLY_FILTER, fromPath, extras);
    }

    @Nullable
    private Bundle call(String method, @Nullable String arg, @Nullable Bundle extras) {
        if (Util.DEBUG) Log.d(TAG, "call " + method + " arg=" + arg);
        return mResolver.call(AUTHORITY, method, arg, extras);
    }
}
