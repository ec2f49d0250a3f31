/*
 * Queries the camera service for every camera id, stores each camera's characteristics in the
 * shared camera data and in a map returned to the listener, and chooses one high-quality camcorder
 * profile for the app. Cameras without a stream configuration map are logged and skipped. A camera
 * access failure ends the whole scan and returns that exception instead of the map.
 */
package com.motorola.camera.device.callables;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

import java.util.HashMap;
import java.util.Map;

public class GetCharacteristicsCallable extends CameraCallable<Map<String, CameraCharacteristics>> {
    private static final String TAG = GetCharacteristicsCallable.class.getSimpleName();

    public GetCharacteristicsCallable(GetCharacteristicsListener listener, Handler handler) {
        super(null, listener, handler);
    }

    @NonNull
    @Override
    public CallableReturn<Map<String, CameraCharacteristics>> call() {
        // Keyed by camera id and filled only for cameras that pass the stream-configuration check,
        // so it may hold fewer entries than the id list.
        final Map<String, CameraCharacteristics> cameraCharacteristics = new HashMap<>();
        try {
            CameraHandlerThread.CameraData cameraData = getCameraData();
            // Kept in the shared camera data so that later callables, such as the camera open, use
            // the same manager.
            cameraData.mCameraManager =
                    (CameraManager) CameraApp.getInstance().getSystemService(Context.CAMERA_SERVICE);

            // Stays null until some camera yields a profile; once one is found, later cameras are
            // not queried for it.
            CamcorderProfile camcorderProfile = null;

            if (Util.DEBUG) {
                Log.d(TAG, "Camera numbers: " + cameraData.mCameraManager.getCameraIdList().length);
            }

            for (String cameraId: cameraData.mCameraManager.getCameraIdList()) {
                try {
                    CameraHandlerThread.CameraInfo cameraInfo = new CameraHandlerThread.CameraInfo();
                    cameraInfo.mCameraCharacteristics = cameraData.mCameraManager.getCameraCharacteristics(
                            cameraId);

                    final StreamConfigurationMap streamConfigs = cameraInfo.mCameraCharacteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Throwing here sends this camera to the per-camera catch below, so it is
                    // skipped without stopping the loop over the remaining ids.
                    if (streamConfigs == null) {
                        throw new IllegalArgumentException("SCALER_STREAM_CONFIGURATION_MAP:null");
                    }

                    cameraCharacteristics.put(cameraId, cameraInfo.mCameraCharacteristics);
                    cameraData.mCameraInfoMap.put(cameraId, cameraInfo);

                    if (Util.DEBUG) {
                        Log.d(TAG, "CameraCharacteristics for camera: " + cameraId
                                + " CameraCharacteristics: " + cameraInfo.mCameraCharacteristics);
                    }

                    if (camcorderProfile == null) {
                        try {
                            // Camera ids are strings. A non-numeric id makes parseInt throw
                            // NumberFormatException, a RuntimeException, which the catch below
                            // swallows so that the next camera is tried for a profile.
                            final int numericCameraId = Integer.parseInt(cameraId);
                            camcorderProfile = CamcorderProfile.get(numericCameraId, CamcorderProfile.QUALITY_HIGH);
                        } catch (RuntimeException exception) {
                            // This camera does not support camera profiles.
                        }
                    }
                } catch (IllegalArgumentException exception) {
                    Log.e(TAG, "Exception getting characteristics for camera with id " + cameraId, exception);
                }
            }
            // Stored even when no camera produced a profile, in which case it is null.
            CameraApp.getInstance().setCamcorderProfile(camcorderProfile);
        } catch (CameraAccessException exception) {
            return new CallableReturn<>(exception);
        }
        return new CallableReturn<>(cameraCharacteristics);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
