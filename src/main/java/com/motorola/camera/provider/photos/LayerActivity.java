/*
 * Points the redirecting PhotosActivity base at one fixed editor component, uses that package's
 * Play Store page as the fallback, and lets callers ask beforehand whether a handler for the
 * component exists.
 */
package com.motorola.camera.provider.photos;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

/**
 * Starts the editing photo activity.
 */
public class LayerActivity extends PhotosActivity {

    private static final String PACKAGE_NAME = "com.motorola.photoeditor";
    private static final String CLASS_NAME = "com.android.gallery3d.filtershow.FilterShowLayerActivity";

    @Override
    protected ComponentName getTargetComponent() {
        return new ComponentName(PACKAGE_NAME, CLASS_NAME);
    }

    @Override
    protected Uri getGooglePlayUri() {
        // Fills the base class's market format string with PACKAGE_NAME, giving a details URI for
        // that package.
        return Uri.parse(String.format(GOOGLE_PLAY_URI, PACKAGE_NAME));
    }

    public static boolean hasHandlerActivity(Context context) {
        return PhotosProviderUtils.hasHandlerActivity(context, PACKAGE_NAME, CLASS_NAME);
    }

}
