/*
 * Stops the repeating request or burst on one camera's capture session. When a
 * StopRepeatingListener is given, it is recorded on that camera's shared info. A missing session,
 * a CameraAccessException and an IllegalStateException all come back as error results.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.motorola.camera.device.CameraHandlerThread;

public class StopRepeatingRequestCallable extends CameraCallable<Void> {
    private static final String TAG = StopRepeatingRequestCallable.class.getSimpleName();

    private final StopRepeatingListener mStopRepeatingListener;

    public StopRepeatingRequestCallable(final String cameraId,
                                        final StopRepeatingListener stopRepeatingListener,
                                        final CameraListener cameraListener,
                                        final Handler callbackHandler) {
        super(cameraId, cameraListener, callbackHandler);
        mStopRepeatingListener = stopRepeatingListener;

    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        final CameraHandlerThread.CameraInfo ci = getCameraData().mCameraInfoMap.get(mCameraId);
        final CameraCaptureSession captureSession = ci.mCaptureSession;
        if (captureSession == null) {
            return new CallableReturn<>(new Exception("Camera isn't opened"));
        }
        // A null listener leaves any listener stored earlier on this CameraInfo untouched. A new
        // one is stored before stopRepeating(), so it is already in place when the call is made.
        if (mStopRepeatingListener != null) {
            ci.mStopRepeatingListener = mStopRepeatingListener;
        }
        try {
            // Only cancels future repeats; captures already in flight still complete.
            captureSession.stopRepeating();
        } catch (final CameraAccessException e) {
            return new CallableReturn<>(e);
        } catch (final IllegalStateException e) {
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>((Void)null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
