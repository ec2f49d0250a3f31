/*
 * Builds a reprocess request builder from an earlier capture result on an opened camera device. It
 * returns the builder or the failure wrapped in a CallableReturn and reports to the same listener
 * type as the template-based callable.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import androidx.annotation.NonNull;

public class CreateReprocCaptureRequestCallable extends CameraCallable<Builder> {
    private static final String TAG = CreateReprocCaptureRequestCallable.class.getSimpleName();
    private final TotalCaptureResult mTotalCaptureResult;

    public CreateReprocCaptureRequestCallable(String cameraId, TotalCaptureResult totalCaptureResult, CreateCaptureRequestListener listener, Handler handler) {
        super(cameraId, listener, handler);
        mTotalCaptureResult = totalCaptureResult;
    }

    @NonNull
    @Override
    public CallableReturn<Builder> call() {
        // A null device means no camera is open, and the error result is returned before the
        // framework is asked for anything.
        CameraDevice cameraDevice = getCameraData().mCameraInfoMap.get(mCameraId).mCameraDevice;

        if (cameraDevice == null) {
            return new CallableReturn<Builder>(new Exception("Camera Isn't Opened"));
        }
        try {
            // The builder starts from the given capture result instead of a template, so the
            // reprocess request follows that earlier capture.
            Builder builder = cameraDevice.createReprocessCaptureRequest(mTotalCaptureResult);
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
