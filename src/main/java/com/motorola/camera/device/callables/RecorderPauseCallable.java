/*
 * Pauses or resumes the shared MediaRecorder, as the constructor flag chooses, and returns the
 * elapsedRealtime time in milliseconds, read right after the call succeeds.
 */
package com.motorola.camera.device.callables;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;

public class RecorderPauseCallable extends CameraCallable<Long> {
    private static final String TAG = RecorderPauseCallable.class.getSimpleName();

    private final boolean mPause;

    public RecorderPauseCallable(boolean isPause, CallableListener<Long> listener,
            Handler handler) {
        super(null, listener, handler);
        mPause = isPause;
    }

    @NonNull
    @Override
    public CallableReturn<Long> call() {
        long videoPauseTimestamp;
        if (Util.DEBUG) {
            Log.d(TAG, (mPause ? "pausing" : "resuming") + " video capture");
        }
        try {
            if (mPause) {
                getCameraData().mRecorder.pause();
            } else {
                getCameraData().mRecorder.resume();
            }
            // Read after pause or resume returns, in both directions, so it marks when the
            // recorder changed state. elapsedRealtime counts from boot, including deep sleep.
            videoPauseTimestamp = SystemClock.elapsedRealtime();
        } catch (IllegalStateException exception) {
            // A recorder in the wrong state for pause or resume is reset before the exception is
            // returned.
            CloseCameraCallable.resetRecorder(getCameraData(), false);
            return new CallableReturn<Long>(exception);
        }
        return new CallableReturn<>(videoPauseTimestamp);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
