/*
 * Installs a list of CaptureRequests as a repeating burst on one camera's capture session, looked
 * up by id in the shared camera data. When a SetRepeatingRequestListener is supplied, an inner
 * CaptureCallback forwards every camera2 capture event to it on the camera service handler,
 * dropping the session argument. Without a listener, camera2 receives no callback at all. Errors
 * come back as the call's result rather than being thrown: a missing session, or a
 * CameraAccessException from the framework.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.List;

public class SetRepeatingBurstCallable extends CameraCallable<Void> {
    private static final String TAG = SetRepeatingBurstCallable.class.getSimpleName();

    /**
     * Optional; when null, mCaptureListener is never registered, so its calls through this field
     * never run.
     */
    private final SetRepeatingRequestListener mSetRepeatingRequestListener;

    /**
     * Passed straight to setRepeatingBurst, which runs through the requests in list order and
     * repeats the whole list until it is replaced or stopped.
     */
    private final List<CaptureRequest> mCaptureRequests;

    /**
     * Reads mSetRepeatingRequestListener only when each event fires; onCaptureStarted passes on
     * the timestamp but not the frame number.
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

    public SetRepeatingBurstCallable(final String cameraId,
                                     final List<CaptureRequest> captureRequests,
                                     final CameraListener cameraListener,
                                     final SetRepeatingRequestListener setRepeatingRequestListener,
                                     final Handler cameraServiceHandler,
                                     final Handler callbackHandler) {
        // The callable's own listener uses callbackHandler. Capture callbacks are delivered on
        // cameraServiceHandler, which is kept in mCameraServiceHandler.
        super(cameraId, cameraListener, callbackHandler);
        mSetRepeatingRequestListener = setRepeatingRequestListener;
        mCaptureRequests = captureRequests;
        mCameraServiceHandler = cameraServiceHandler;

    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        // A null session is returned as an error result with the message below, and no request is
        // sent.
        final CameraCaptureSession captureSession = getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;
        if (captureSession == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }
        try {
            // setRepeatingBurst replaces any repeating request or burst already active on this
            // session. IllegalArgumentException and IllegalStateException are not caught here and
            // reach the caller of call().
            captureSession.setRepeatingBurst(mCaptureRequests, mSetRepeatingRequestListener != null ? mCaptureListener : null, mCameraServiceHandler);
        } catch (final CameraAccessException e) {
            return new CallableReturn<>(e);
        }
        // The cast picks the value constructor of CallableReturn over the one taking an exception,
        // which marks success.
        return new CallableReturn<>((Void)null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
