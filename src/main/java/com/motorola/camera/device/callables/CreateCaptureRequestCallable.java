/*
 * Builds a capture request builder from a template on a camera device that is already open. The
 * callable returns the builder, or the failure, wrapped in a CallableReturn instead of throwing.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest.Builder;
import android.os.Handler;

import androidx.annotation.NonNull;

public class CreateCaptureRequestCallable extends CameraCallable<Builder> {
    private static final String TAG = CreateCaptureRequestCallable.class.getSimpleName();
    private final int mTemplate;

    public CreateCaptureRequestCallable(String cameraId, int template, CreateCaptureRequestListener listener, Handler handler) {
        super(cameraId, listener, handler);
        mTemplate = template;
    }

    @NonNull
    @Override
    public CallableReturn<Builder> call() {
        // The device comes from the shared per-camera info map. A null device means the camera has
        // not been opened, so an error result is returned before the framework is called.
        CameraDevice cameraDevice = getCameraData().mCameraInfoMap.get(mCameraId).mCameraDevice;

        if (cameraDevice == null) {
            return new CallableReturn<Builder>(new Exception("Camera Isn't Opened"));
        }
        try {
            Builder builder = cameraDevice.createCaptureRequest(mTemplate);
            return new CallableReturn<Builder>(builder);
        } catch (CameraAccessException e) {
            return new CallableReturn<Builder>(e);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
