/*
 * Stops the shared MediaRecorder and returns an elapsedRealtime timestamp in milliseconds, taken
 * just before stop() is called, with stop() timed as a KPI. The recorder is reset in every
 * outcome: success, failure, or no recorder, which yields -1.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;

public class RecorderStopCallable extends CameraCallable<Long> {
    private static final String TAG = RecorderStopCallable.class.getSimpleName();

    public RecorderStopCallable(final CallableListener callableListener,
                                final Handler handler) {
        super(null, callableListener, handler);
    }

    @NonNull
    @Override
    public CallableReturn<Long> call() {
        if (Util.DEBUG) {
            Log.d(TAG, "stopping recorder");
        }
        final MediaRecorder recorder = getCameraData().mRecorder;
        // Stays -1 when there is no recorder, and callers receive that as a normal result, not an
        // error.
        long timestamp = -1;
        try {
            if (recorder != null) {
                //Return a timestamp for recorder stop time
                timestamp = SystemClock.elapsedRealtime();
                CameraApp.getInstance()
                         .getCameraKpi()
                         .startKpiRecord(CameraKpi.KPI.MR_STOP);
                // stop() throws a RuntimeException when no valid data was recorded; that case
                // comes back as the error result.
                recorder.stop();
                CameraApp.getInstance()
                         .getCameraKpi()
                         .endKpiRecord(CameraKpi.KPI.MR_STOP);
            }
        } catch (final RuntimeException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "stop recorder failure: " + e);
            }
            return new CallableReturn<>(e);
        } finally {
            // Runs even after the catch returns, so a failed stop still leaves the recorder reset.
            CloseCameraCallable.resetRecorder(getCameraData(), true);
        }
        if (Util.DEBUG) {
            Log.d(TAG, "recorder stopped");
        }
        return new CallableReturn<>(timestamp);
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
