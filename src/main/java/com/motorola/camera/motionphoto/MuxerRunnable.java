/*
 * Writes queued encoded video samples into a temporary MPEG-4 file with MediaMuxer on a worker
 * thread, then reports the path, job id, start time and a failure flag to a VideoSaveListener.
 * encodeData must run first: it loads the initial samples, creates the file and muxer, and starts
 * the muxer if a format is known; otherwise onFormatChanged can start it later. run() then drains
 * the shared queue until requestStop, or a sample past the stop time, clears mRunning. The queue
 * is shared between the producer calling addEncoderBuffer and the run() thread, with wait and
 * notify on mBufferCheck.
 */
package com.motorola.camera.motionphoto;

import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.saving.FileName;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.SettingsManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

public class MuxerRunnable implements Runnable {
    private static final String TAG = MuxerRunnable.class.getSimpleName();
    private static final int TRACK_INDEX_UNKNOWN = -1;
    private static final String JOBID_SUFFIX = "_job_";
    /**
     * Static, so one lock and wait set is shared by every instance; a notifyAll from one instance
     * also wakes run() threads of others, which simply recheck their own queue.
     */
    private static final Object mBufferCheck = new Object();
    private volatile boolean mRunning;
    private Vector<EncoderBuffer> mEncoderBuffer;
    private MediaMuxer mMediaMuxer;
    private int mVideoTrack = TRACK_INDEX_UNKNOWN;
    private String mVideoPath;
    private long mStartTimeUs;
    private long mStopTimeUs;
    private int mJobId;

    private VideoSaveListener mSaveListener;

    public interface VideoSaveListener {
        void onVideoSaveComplete(String videoPath, int jobId, long startTimeUs, boolean saveFailed);
    }

    public MuxerRunnable(VideoSaveListener listener) {
        if (mEncoderBuffer == null) {
            mEncoderBuffer = new Vector<>();
        }
        mSaveListener = listener;
    }

    /**
     * The start time is taken from the first list element, so the list is expected in presentation
     * order; an empty list leaves it 0, and run() then adopts the first drained sample's time.
     * Returns this so the caller can hand it straight to a thread.
     */
    public MuxerRunnable encodeData(List<EncoderBuffer> dataList, MediaFormat mediaFormat,
            int jpegOrientation, int jobId, long stopTimeUs) {
        mEncoderBuffer.clear();
        mEncoderBuffer.addAll(dataList);
        mStartTimeUs = mEncoderBuffer.isEmpty() ? 0 : mEncoderBuffer.get(0).getPresentationTimeUs();
        mStopTimeUs = stopTimeUs;

        resetMuxer(jpegOrientation, mediaFormat, jobId);
        return this;
    }

    /**
     * The job id goes into the file name and is kept for the listener. On IOException the muxer is
     * not started, so run() exits at once and stop() reports failure if no muxer exists.
     */
    private void resetMuxer(int jpegOrientation, MediaFormat mediaFormat, int jobId) {
        try {
            FileName fileName = new FileName(ShotType.VIDEO, System.currentTimeMillis());
            fileName.suffix(JOBID_SUFFIX + jobId);
            mJobId = jobId;
            mVideoPath = Storage.getPath(Storage.createTemporaryFile(fileName));
            if (Util.DEBUG) {
                Log.d(TAG, String.format("resetMuxer mJobId:%s, mVideoPath:%s", mJobId, mVideoPath));
            }

            mMediaMuxer = new MediaMuxer(mVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mMediaMuxer.setOrientationHint(getOrientationHint(jpegOrientation));

            requestStart(mediaFormat);
        } catch (IOException e) {
            Log.e(TAG, "Create MediaMuxer failed, " + e.getMessage());
        }
    }

    /**
     * A null format or a failed addTrack leaves mRunning false, which keeps run() from looping and
     * makes addEncoderBuffer drop samples.
     */
    private void requestStart(MediaFormat videoFormat) {
        if (Util.DEBUG) Log.d(TAG, "requestStart videoFormat:" + videoFormat);

        if (videoFormat == null) {
            Log.w(TAG, "No video format, aborting start");
            return;
        }

        mVideoTrack = mMediaMuxer.addTrack(videoFormat);
        if (Util.DEBUG) Log.d(TAG, "VideoTrack:" + mVideoTrack);
        if (mVideoTrack == TRACK_INDEX_UNKNOWN) {
            return;
        }

        mMediaMuxer.start();
        mRunning = true;
        if (Util.DEBUG) Log.d(TAG, "Start muxer, save file to:" + mVideoPath);
    }

    /**
     * Only starts the muxer while it is not yet running, so later format changes are ignored.
     */
    public void onFormatChanged(MediaFormat mediaFormat) {
        if (mRunning) {
            return;
        }
        requestStart(mediaFormat);
    }

    /**
     * Samples arriving before the muxer starts or after a stop request are dropped; notifyAll
     * wakes run() if it is waiting on an empty queue.
     */
    public void addEncoderBuffer(EncoderBuffer bufferInfo) {
        if (mEncoderBuffer != null && mRunning) {
            synchronized (mBufferCheck) {
                mEncoderBuffer.addElement(bufferInfo);
                mBufferCheck.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (mRunning) {
            synchronized (mBufferCheck) {
                // Waits only when there is nothing to drain and no stop has been requested; a
                // spurious wakeup just goes round the outer loop again.
                if (mEncoderBuffer.isEmpty() && mRunning) {
                    try {
                        mBufferCheck.wait();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Forced wakeup from wait");
                    }
                }
            }
            // Drained outside the lock, relying on Vector's per-call synchronization; requestStop
            // can clear the queue between checks.
            while (!mEncoderBuffer.isEmpty()) {
                EncoderBuffer encoderBuffer = mEncoderBuffer.remove(0);
                long newPresentationTimeUs = encoderBuffer.getPresentationTimeUs();

                if (mStartTimeUs == 0) {
                    mStartTimeUs = newPresentationTimeUs;
                }
                // A late sample is not written and ends the recording. Example: stop time
                // 5,000,000 with queued samples at 4,900,000, 5,100,000 and 5,200,000 writes the
                // first, drops the second, and requestStop resets mStopTimeUs to 5,200,000 and
                // clears the rest.
                if (newPresentationTimeUs > mStopTimeUs) {
                    requestStop();
                    continue;
                }

                ByteBuffer byteBuffer = encoderBuffer.getByteBuffer(bufferInfo);
                mMediaMuxer.writeSampleData(mVideoTrack, byteBuffer, bufferInfo);
            }
        }

        stop();
    }

    /**
     * Microseconds to milliseconds by integer division, e.g. start 1,000,000 and stop 3,500,000
     * give 2500.
     */
    public Long getDurationMs() {
        return (mStopTimeUs - mStartTimeUs) / 1000L;
    }

    /**
     * Callable from any thread. If samples are still queued, the stop time becomes the first
     * unwritten sample's time before they are discarded; the notifyAll lets a waiting run() see
     * mRunning false and exit.
     */
    public void requestStop() {
        if (Util.DEBUG) Log.d(TAG, "requesting stop");
        mRunning = false;

        synchronized (mBufferCheck) {
            if (mEncoderBuffer != null && mEncoderBuffer.size() > 0) {
                mStopTimeUs = mEncoderBuffer.get(0).getPresentationTimeUs();
                mEncoderBuffer.clear();
            }
            mBufferCheck.notifyAll();
        }
    }

    private void stop() {
        if (Util.DEBUG) Log.d(TAG, "MediaMuxer stop");

        boolean failed = false;
        // Discards anything still queued and wakes any waiter before the muxer is finalized.
        synchronized (mBufferCheck) {
            mEncoderBuffer.clear();
            mBufferCheck.notifyAll();
        }

        if (mMediaMuxer == null) {
            Log.e(TAG, "MediaMuxer was not created");
            failed = true;
        } else {
            try {
                // stop() throws if no sample was written; that counts as a failure, and release
                // still follows.
                mMediaMuxer.stop();
            } catch (IllegalStateException ex) {
                Log.e(TAG, "MediaMuxer stop failed, Received 0 buffers and encoded 0 frames");
                failed = true;
            } finally {
                mMediaMuxer.release();
            }
        }

        if (Util.DEBUG) {
            Log.d(TAG, String.format("mStartTimeUs:%s,mStopTimeUs:%s", mStartTimeUs, mStopTimeUs));
        }
        // Clips shorter than one second are treated as failed
        if (mStartTimeUs == 0 || mStopTimeUs == 0
                || mStopTimeUs - mStartTimeUs < 1000000L) {
            // Example: start 2,000,000 and stop 2,800,000 span 800,000 µs, so the save is marked
            // failed even if the muxer stopped cleanly.
            failed = true;
        }

        // The listener is called whether or not the save failed, with the temporary path either
        // way.
        if (mSaveListener != null) {
            mSaveListener.onVideoSaveComplete(mVideoPath, mJobId, mStartTimeUs, failed);
        }
    }

    /**
     * Reads lens facing and sensor orientation from the camera characteristics and passes them
     * with the JPEG orientation to Util.correctOrientationRelativeToSensor; the result becomes the
     * muxer's rotation hint.
     */
    private int getOrientationHint(int jpegOrientation) {
        int lensFacing = SettingsManager.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        int sensorOrientation = SettingsManager.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION);
        int orientationHint = Util.correctOrientationRelativeToSensor(jpegOrientation, lensFacing, sensorOrientation);
        if (Util.DEBUG) {
            Log.d(TAG, String.format("orientation:%d orientationHint:%d",
                    jpegOrientation, orientationHint));
        }
        return orientationHint;
    }
}
