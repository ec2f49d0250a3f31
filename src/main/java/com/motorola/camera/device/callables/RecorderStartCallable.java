/*
 * Starts the shared MediaRecorder on the camera thread and returns the start time as an
 * elapsedRealtime value in milliseconds. call() first attaches one MediaStatusWrapper as both the
 * info and error listener. It then starts recording, with KPI timing around the start when KPI is
 * on, and returns the timestamp. On a RuntimeException it resets the recorder and returns the
 * exception instead. Recorder info and error events become Status objects, which are handed to the
 * status listener on the UI thread.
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

public class RecorderStartCallable extends CameraCallable<Long> {
    private static final String TAG = RecorderStartCallable.class.getSimpleName();

    /**
     * May be null; the wrapper then drops recorder events instead of forwarding them.
     */
    private final MediaStatusListener mStatusListener;

    public RecorderStartCallable(final MediaStatusListener statusListener,
                                 final CallableListener<Long> callableListener,
                                 final Handler handler) {
        super(null, callableListener, handler);
        mStatusListener = statusListener;

    }

    @NonNull
    @Override
    public CallableReturn<Long> call() {
        if (Util.DEBUG) {
            Log.d(TAG, "Start MediaRecorder");
        }
        final MediaRecorder recorder = getCameraData().mRecorder;
        final MediaStatusWrapper wrapper = new MediaStatusWrapper(mStatusListener);
        // One wrapper serves both listener slots and is set before start(), so any info or error
        // the recorder posts after starting already reaches the status listener.
        recorder.setOnInfoListener(wrapper);
        recorder.setOnErrorListener(wrapper);
        long timestamp;
        try {
            if (Util.KPI) {
                CameraApp.getInstance()
                         .getCameraKpi()
                         .startKpiRecord(CameraKpi.KPI.MR_START);
            }
            // start() throws IllegalStateException, a RuntimeException, when the recorder is not
            // prepared. The timestamp below is read only after start() returns, so it excludes
            // start latency.
            recorder.start();
            if (Util.KPI) {
                CameraApp.getInstance()
                         .getCameraKpi()
                         .endKpiRecord(CameraKpi.KPI.MR_START);
            }
            //Return a timestamp for recorder start time
            timestamp = SystemClock.elapsedRealtime();
        } catch (final RuntimeException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "start recorder failure", e);
            }
            // Passes false here, where the stop path passes true, and resets before handing the
            // exception back as the result.
            CloseCameraCallable.resetRecorder(getCameraData(), false);
            return new CallableReturn<>(e);
        }
        return new CallableReturn<>(timestamp);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private static class MediaStatusWrapper implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
        private final MediaStatusListener mListener;

        private MediaStatusWrapper(final MediaStatusListener listener) {
            mListener = listener;

        }

        @Override
        public void onInfo(final MediaRecorder mr, final int what, final int extra) {
            if (mListener != null) {
                onStatus(new MediaStatusListener.Status(MediaStatusListener.Status.TYPE.INFO, what, extra));
            }
        }

        @Override
        public void onError(final MediaRecorder mr, final int what, final int extra) {
            if (mListener != null) {
                onStatus(new MediaStatusListener.Status(MediaStatusListener.Status.TYPE.ERROR, what, extra));
            }
        }

        private void onStatus(final MediaStatusListener.Status status) {
            // The listener is called on the UI thread, not on the thread the recorder delivers its
            // callbacks on.
            CameraCallable.runOnUiThread(() -> mListener.onStatusCallback(status));
        }
    }
}
