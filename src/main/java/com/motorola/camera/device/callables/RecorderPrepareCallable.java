/*
 * Configures the shared MediaRecorder from a MediaRecorderData description, points it at the given
 * output file and at the data's input surface, and prepares it. On success the surface is saved in
 * the shared camera data and returned. Any failure closes this callable's file descriptor, resets
 * the recorder and returns the error. Unexpected runtime exceptions are wrapped in
 * DriveStateUnknownException.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.exception.DriveStateUnknownException;

import java.io.IOException;

public class RecorderPrepareCallable extends CameraCallable<Surface> {
    private static final String TAG = RecorderPrepareCallable.class.getSimpleName();

    private final MediaRecorderData mData;
    private final ParcelFileDescriptor mFileDescriptor;

    public RecorderPrepareCallable(MediaRecorderData data, ParcelFileDescriptor outputFile,
            RecorderPrepareListener listener, Handler handler) {
        super(null, listener, handler);
        mData = data;
        // The callable keeps its own ParcelFileDescriptor wrapper, which cleanup closes on
        // failure; a null output file stays null and is rejected in call().
        mFileDescriptor = outputFile != null ? new ParcelFileDescriptor(outputFile) : null;
    }

    @NonNull
    @Override
    public CallableReturn<Surface> call() {
        if (Util.DEBUG) {
            Log.d(TAG, "Prepare MediaRecorder: " + mData);
        }

        if (mFileDescriptor == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "FileDescriptor is null");
            }
            // Reported as DriveStateUnknownException with no cause.
            CloseCameraCallable.resetRecorder(getCameraData(), false);
            return new CallableReturn<>(new DriveStateUnknownException(null));
        }

        try {
            return new CallableReturn<>(prepareRecorder());
        } catch (IllegalStateException | IllegalArgumentException | IOException exception) {
            if (Util.DEBUG) {
                Log.d(TAG, "Prepare MediaRecorder", exception);
            }
            cleanup();
            CloseCameraCallable.resetRecorder(getCameraData(), false);
            return new CallableReturn<>(exception);
        } catch (RuntimeException e) {
            if (Util.DEBUG) {
                Log.d(TAG, "Prepare MediaRecorder", e);
            }
            cleanup();
            CloseCameraCallable.resetRecorder(getCameraData(), false);
            return new CallableReturn<>(new DriveStateUnknownException(e));
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private MediaRecorder getRecorder() {
        CameraHandlerThread.CameraData cameraData = getCameraData();
        // An existing recorder is reset rather than replaced, so the same instance is configured
        // again on each prepare.
        if (cameraData.mRecorder == null) {
            cameraData.mRecorder = new MediaRecorder();
        } else {
            CloseCameraCallable.resetRecorder(cameraData, false);
        }
        return cameraData.mRecorder;
    }

    private void cleanup() {
        Util.closeSilently(mFileDescriptor);
    }

    private Surface prepareRecorder() throws IOException {
        // Audio is set up only for a positive channel count; with 0, both the audio source and the
        // encoder settings are skipped.
        boolean audio = mData.mAudioChannels > 0;
        MediaRecorder recorder = getRecorder();

        if (audio) {
            // MediaRecorder needs its sources set before setOutputFormat and its encoders after
            // it, which is why the audio setup is split around the format call.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(mData.mFileFormat);

        if (audio) {
            recorder.setAudioChannels(mData.mAudioChannels);
            recorder.setAudioEncoder(mData.mAudioCodec);
            recorder.setAudioEncodingBitRate(mData.mAudioBitRate);
            recorder.setAudioSamplingRate(mData.mAudioSampleRate);
        }
        recorder.setVideoEncoder(mData.mVideoCodec);
        recorder.setVideoEncodingBitRate(mData.mVideoBitRate);
        // The upper bound of the record frame-rate range becomes the encoded frame rate, for
        // example 30 for a range of 15 to 30.
        recorder.setVideoFrameRate(mData.mVideoFrameRateRecord.getUpper());
        recorder.setVideoSize(mData.mVideoFrameSize.getWidth(), mData.mVideoFrameSize.getHeight());
        if (mData.mVideoFrameRateCapture > 0) {
            // With a separate capture rate, the output frame rate is fixed at 30, replacing the
            // value set above. A capture rate of 120 therefore plays back four times slower.
            recorder.setVideoFrameRate(30);
            recorder.setCaptureRate(mData.mVideoFrameRateCapture);
        }
        // No orientation hint is written for flipped video.
        if (!mData.mVideoFlip) {
            recorder.setOrientationHint(mData.mOrientation);
        }

        if (mData.mVideoDuration > 0) {
            // The value is multiplied by 1000 into the milliseconds that setMaxDuration takes, so
            // 10 becomes 10000; 0 or less sets no limit.
            recorder.setMaxDuration(1000 * mData.mVideoDuration);
        }

        if (mData.mMaxFileSize > 0) {
            recorder.setMaxFileSize(mData.mMaxFileSize);
        }

        if (Util.DEBUG) {
            Log.d(TAG, "MaxFileSize:" + mData.mMaxFileSize);
        }

        if (mData.mLocation != null) {
            recorder.setLocation((float) mData.mLocation.getLatitude(), (float) mData.mLocation.getLongitude());
        }

        if (Util.DEBUG) {
            Log.d(TAG, "MediaRecorder OutputFile: " + mFileDescriptor);
        }
        recorder.setOutputFile(mFileDescriptor.getFileDescriptor());

        // A missing surface throws before prepare, so it goes through the same cleanup and reset
        // path in call() as a failed prepare.
        if (mData.mSurface == null) {
            Log.w(TAG, "record surface is null.");
            throw new IOException("record surface is null");
        }
        recorder.setInputSurface(mData.mSurface);

        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_PREPARE);
        }
        recorder.prepare();
        if (Util.KPI) {
            CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_PREPARE);
        }
        // Saved in the shared camera data only after prepare has succeeded.
        getCameraData().mMediaRecorderSurface = mData.mSurface;
        return getCameraData().mMediaRecorderSurface;
    }
}
