/*
 * Clears the camera's entry in a suggestion content provider that belongs to another app.
 * removeSmartCamSuggestion first calls supportsMaya, which checks that the provider's package is
 * enabled, that the device declares the required system feature and that the provider answers a
 * query. Only then does it write the no-suggestion value, and any failure along the way ends the
 * call quietly.
 */
package com.motorola.camera.detector;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;

public class SmartCamMayaUtil {
    private static final String TAG = SmartCamMayaUtil.class.getSimpleName();

    private static final String SUGGESTION_PATH = "smartcamera";
    private static final String NO_SUGGESTION = "no suggestion";
    private static final String PACKAGE_MOTO_APP = "com.motorola.moto";
    private static final String SUGGESTION_PROVIDER =
            "com.motorola.assist.provider.SuggestionProvider";
    private static final String FEATURE_MAYA = "com.motorola.software.mya";
    private static final String CONTENT_KEY = "content";

    /**
     * Returns true only when all three checks pass in order; a missing package or a provider that
     * rejects the URI yields false instead of an exception.
     */
    private static boolean supportsMaya() {
        try {
            PackageManager pm = CameraApp.getInstance().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(PACKAGE_MOTO_APP, 0);
            if (!info.enabled) {
                return false;
            }

            boolean hasMaya = pm.hasSystemFeature(FEATURE_MAYA);
            if (!hasMaya) {
                return false;
            }

            Uri uri = (new Uri.Builder()).scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(SUGGESTION_PROVIDER).appendPath(SUGGESTION_PATH).build();
            ContentResolver resolver = CameraApp.getInstance().getContentResolver();
            // A null cursor means the resolver found no provider for the authority; the cursor is
            // only a presence probe and is closed at once.
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.close();
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Moto app not found");
            }
            return false;
        } catch (IllegalArgumentException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Smart Camera not supported by Maya");
            }
            return false;
        }
    }

    public static void removeSmartCamSuggestion() {
        if (!supportsMaya()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CONTENT_KEY, NO_SUGGESTION);

        try {
            Uri uri = (new Uri.Builder()).scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(SUGGESTION_PROVIDER).appendPath(SUGGESTION_PATH).build();
            ContentResolver resolver = CameraApp.getInstance().getContentResolver();
            // The update carries no selection, so the provider decides which row the value
            // replaces; the returned row count is only logged.
            int rowsUpdated = resolver.update(uri, values, null, null);
            if (Util.DEBUG) {
                Log.d(TAG, "Maya notified successfully, update return: " + rowsUpdated);
            }
        } catch (Exception ex) {
            if (Util.DEBUG) {
                Log.w(TAG, "Error on notifying Moto app", ex);
            }
        }
    }
}
