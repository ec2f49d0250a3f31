/*
 * Turns one capture request into the burst list a constrained high-speed session needs, using the
 * session already stored for this camera. The framework validates the request, not this code, and
 * any rejection it reports comes back as an error result.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.List;

public class CreateHighSpeeedCaptureRequestsCallable extends CameraCallable<List<CaptureRequest>> {
    private static final String TAG = CreateHighSpeeedCaptureRequestsCallable.class.getSimpleName();

    private final CaptureRequest mCaptureRequest;

    public CreateHighSpeeedCaptureRequestsCallable(String cameraId, CaptureRequest captureRequest, CallableListener listener, Handler handler) {
        super(cameraId, listener, handler);
        mCaptureRequest = captureRequest;
    }

    @NonNull
    @Override
    public CallableReturn<List<CaptureRequest>> call() {
        // Unlike the builder callables, this reads the session rather than the device. It
        // therefore works only after a session has been configured and stored, and a null session
        // is reported with the camera-not-opened message.
        CameraCaptureSession captureSession = getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;

        if (captureSession == null) {
            return new CallableReturn<List<CaptureRequest>>(new Exception("Camera isn't opened"));
        }

        // Only a constrained high-speed session can build these lists, so a session of any other
        // kind fails here without calling the framework.
        if (!(captureSession instanceof CameraConstrainedHighSpeedCaptureSession)) {
            return new CallableReturn<List<CaptureRequest>>(new Exception("Not a CameraConstrainedHighSpeedCaptureSession"));
        }

        List<CaptureRequest> requestList;

        try {
            // IllegalArgumentException covers a request the high-speed session rejects, and
            // IllegalStateException covers a session that has been closed; both come back as error
            // results.
            requestList = ((CameraConstrainedHighSpeedCaptureSession)captureSession).createHighSpeedRequestList(mCaptureRequest);
        } catch (IllegalArgumentException | CameraAccessException | IllegalStateException e) {
            return new CallableReturn<List<CaptureRequest>>(e);
        }

        return new CallableReturn<List<CaptureRequest>>(requestList);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
