/*
 * Points the shared photos launch flow at the portrait editor component in the photo-editor
 * package, builds its store link by formatting GOOGLE_PLAY_URI with that package, and checks
 * whether the component resolves on this device.
 */
package com.motorola.camera.provider.photos;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

public class PortraitActivity extends PhotosActivity {
    private static final String PACKAGE_NAME = "com.motorola.photoeditor";
    private static final String CLASS_NAME = "com.android.gallery3d.filtershow.FilterShowPortraitActivity";

    @Override
    protected ComponentName getTargetComponent() {
        return new ComponentName(PACKAGE_NAME, CLASS_NAME);
    }

    @Override
    protected Uri getGooglePlayUri() {
        return Uri.parse(String.format(GOOGLE_PLAY_URI, PACKAGE_NAME));
    }

    public static boolean hasHandlerActivity(Context context) {
        return PhotosProviderUtils.hasHandlerActivity(context, PACKAGE_NAME, CLASS_NAME);
    }
}
