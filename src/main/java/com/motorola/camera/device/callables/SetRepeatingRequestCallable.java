/*
 * Sets one CaptureRequest as the repeating request on a camera's capture session, and camera2 then
 * submits it again and again until it is replaced or stopped. The session comes from the shared
 * camera data, keyed by camera id. If a SetRepeatingRequestListener is given, the inner
 * CaptureCallback relays each capture event to it on the camera service handler, without the
 * session. Otherwise no callback is registered. A missing session or a CameraAccessException
 * becomes an error result instead of an exception.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;

public class SetRepeatingRequestCallable extends CameraCallable<Void> {
    private static final String TAG = SetRepeatingRequestCallable.class.getSimpleName();

    /**
     * May be null, in which case mCaptureListener is not handed to camera2 and its forwarding
     * calls cannot run.
     */
    private final SetRepeatingRequestListener mSetRepeatingRequestListener;

    private final CaptureRequest mCaptureRequest;

    /**
     * Built once per callable, it reads the listener field only when an event fires.
     * onCaptureStarted forwards the timestamp but not the frame number.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureListener = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, final long timestamp, final long frameNumber) {
            mSetRepeatingRequestListener.onCaptureStarted(request, timestamp);
        }

        @Override
        public void onCaptureProgressed(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final CaptureResult partialResult) {
            mSetRepeatingRequestListener.onCaptureProgressed(request, partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final TotalCaptureResult result) {
            mSetRepeatingRequestListener.onCaptureCompleted(request, result);
        }

        @Override
        public void onCaptureFailed(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final CaptureFailure failure) {
            mSetRepeatingRequestListener.onCaptureFailed(request, failure);
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull final CameraCaptureSession session, final int sequenceId, final long frameNumber) {
            mSetRepeatingRequestListener.onCaptureSequenceCompleted(sequenceId, frameNumber);
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull final CameraCaptureSession session, final int sequenceId) {
            mSetRepeatingRequestListener.onCaptureSequenceAborted(sequenceId);
        }

        @Override
        public void onCaptureBufferLost(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final Surface target, final long frameNumber) {
            mSetRepeatingRequestListener.onCaptureBufferLost(request, target, frameNumber);
        }
    };

    private final Handler mCameraServiceHandler;

    public SetRepeatingRequestCallable(final String cameraId,
                                       final CaptureRequest captureRequest,
                                       final CameraListener cameraListener,
                                       final SetRepeatingRequestListener setRepeatingRequestListener,
                                       final Handler cameraServiceHandler,
                                       final Handler callbackHandler) {
        // callbackHandler goes to the base callable for result delivery. cameraServiceHandler,
        // stored as mCameraServiceHandler, receives the camera2 capture callbacks.
        super(cameraId, cameraListener, callbackHandler);
        mSetRepeatingRequestListener = setRepeatingRequestListener;
        mCaptureRequest = captureRequest;
        mCameraServiceHandler = cameraServiceHandler;

    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        // The session lives on the shared per-camera info, so this uses whichever session is
        // configured at the moment call() runs.
        final CameraCaptureSession captureSession = getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;
        if (captureSession == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }
        if (Util.DEBUG) {
            Log.d(TAG, Util.getSurfaceList(mCaptureRequest));
        }
        try {
            // Replaces any earlier repeating request or burst on this session. An invalid request
            // or a closed session raises IllegalArgumentException or IllegalStateException, and
            // neither is caught here.
            captureSession.setRepeatingRequest(mCaptureRequest, mSetRepeatingRequestListener != null ? mCaptureListener : null,
                    mCameraServiceHandler);
        } catch (final CameraAccessException e) {
            // Camera access failures, such as a disconnected device, are returned rather than
            // thrown.
            return new CallableReturn<>(e);
        }
        // (Void) null selects the value constructor, so callers see success with no payload.
        return new CallableReturn<>((Void)null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
