/*
 * Fixes the panorama's stored exposure time and ISO into the preview and still request builders,
 * then runs the normal focus/exposure lock with LockType.PANORAMA.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.panorama.PanoHelper;

public class PanoFocusExposureLockRunnable extends FocusExposureLockRunnable {
    private static final String TAG = PanoFocusExposureLockRunnable.class.getSimpleName();

    public PanoFocusExposureLockRunnable(boolean isLock) {
        super(LockType.PANORAMA, isLock);
    }

    @Override
    public void run(StateKey state, FsmContext context, Object bundle) {
        CaptureRequest.Builder previewRequestBuilder = getBuilder(context, true, true);
        CaptureRequest.Builder stillRequestBuilder = getBuilder(context, true, false);

        preserveExposure(previewRequestBuilder, context);
        // Both builders are changed before super.run is called.
        preserveExposure(stillRequestBuilder, context);

        super.run(state, context, bundle);
    }

    private void preserveExposure(CaptureRequest.Builder requestBuilder, FsmContext context) {
        // Preserve exposure and ISO by setting explicit values
        Bundle modeBundle = context.getModeSetup().getModeBundle();
        long exposureTime = modeBundle.getLong("PANO_SENSOR_EXPOSURE_TIME");
        int iso = modeBundle.getInt("PANO_SENSOR_SENSITIVITY");
        if (Util.DEBUG) {
            Log.d(TAG, "preserveExposure exposureTime = " + exposureTime
                    + ", iso = " + iso);
        }

        // Bundle.getLong and getInt return 0 for a missing key, so if either value was never
        // stored the builders are left untouched.
        if (exposureTime > 0 && iso > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            requestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            requestBuilder.set(
                    CaptureRequest.SENSOR_FRAME_DURATION, PanoHelper.PANO_SENSOR_FRAME_DURATION);
            // Per camera2, turning AE off makes the explicit exposure time, sensitivity and frame
            // duration set above take effect.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        }
    }
}
