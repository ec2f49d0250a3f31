/*
 * Builds the explicit intent that starts a live stream in the live-stream package, and checks
 * whether any activity resolves it. The launch form carries a camera extra chosen from the current
 * camera: 0 for back, 1 for front, 2 for anything else. The query form omits the extra, since
 * extras do not affect intent resolution.
 */
package com.motorola.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

public class MotoLiveStreamHelper {
    private static final String TAG = MotoLiveStreamHelper.class.getSimpleName();
    private static final String PACKAGE_MOTO_LIVESTREAM = "com.motorola.livestream";
    private static final String MOTO_LIVE_STREAM_ACTION = "com.motorola.livestream.intent.ACTION_CREATE_LIVE_STREAM";
    private static final String MOTO_LIVE_STREAM_EXTRA_CAMERA = "com.motorola.livestream.intent.EXTRA_CAMERA";
    private static final int MOTO_LIVE_STREAM_EXTRA_CAMERA_REAR = 0;
    private static final int MOTO_LIVE_STREAM_EXTRA_CAMERA_FRONT = 1;
    private static final int MOTO_LIVE_STREAM_EXTRA_CAMERA_EXTERNAL = 2;

    /**
     * Create the Moto Live Stream intent for the current camera
     */
    public static Intent createMotoLiveStreamIntent() {
        return createMotoLiveStreamIntent(false);
    }

    private static Intent createMotoLiveStreamIntent(boolean forQueryOnly) {
        Intent intent = new Intent().setAction(MOTO_LIVE_STREAM_ACTION).
                setPackage(PACKAGE_MOTO_LIVESTREAM);

        if (!forQueryOnly) {
            // Defaults to rear. The back-camera check runs first, and a current id matching
            // neither back nor front is reported as external (2).
            int cameraType = MOTO_LIVE_STREAM_EXTRA_CAMERA_REAR;
                if (SettingsHelper.isCurrentBackCamera()) {
                    cameraType = MOTO_LIVE_STREAM_EXTRA_CAMERA_REAR;
                } else if (SettingsManager.getCurrentCameraId()
                        .equals(SettingsManager.getFrontCamera())) {
                    cameraType = MOTO_LIVE_STREAM_EXTRA_CAMERA_FRONT;
                } else {
                    cameraType = MOTO_LIVE_STREAM_EXTRA_CAMERA_EXTERNAL;
                }
            intent.putExtra(MOTO_LIVE_STREAM_EXTRA_CAMERA, cameraType);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "Created Live intent: " + intent);
        }
        return intent;
    }

    public static boolean isMotoLiveIntentSupported() {
        Intent intent = createMotoLiveStreamIntent(true);
        List<ResolveInfo> list = CameraApp.getInstance().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null or empty list counts as unsupported.
        boolean result = list != null && !list.isEmpty();
        if (Util.DEBUG) {
            Log.d(TAG, "is Live intent supported: " + result);
        }
        return result;
    }
}
