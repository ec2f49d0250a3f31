/*
 * Fills in the builder of each request wrapper from that wrapper's own template on an opened
 * camera device. The result carries no value, because the builders are written into the wrapper
 * objects the caller passed in.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.motorola.camera.fsm.RequestWrapper;

import java.util.List;

public class CreateCaptureRequestsCallable extends CameraCallable<Void> {
    private static final String TAG = CreateCaptureRequestsCallable.class.getSimpleName();
    private final List<RequestWrapper> mRequests;

    public CreateCaptureRequestsCallable(String cameraId, List<RequestWrapper> requests, CameraListener listener, Handler handler) {
        super(cameraId, listener, handler);
        mRequests = requests;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        CameraDevice cameraDevice = getCameraData().mCameraInfoMap.get(mCameraId).mCameraDevice;

        if (cameraDevice == null) {
            return new CallableReturn<Void>(new Exception("Camera isn't opened"));
        }
        try {
            // The first CameraAccessException stops the loop and is returned. Wrappers earlier in
            // the list keep their new builders, and later ones are left as they were. An empty
            // list yields success with nothing changed.
            for (RequestWrapper rwrap : mRequests) {
                rwrap.mBuilder = cameraDevice.createCaptureRequest(rwrap.mTemplate);
            }
        } catch (CameraAccessException e) {
            return new CallableReturn<Void>(e);
        }
        return new CallableReturn<Void>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
