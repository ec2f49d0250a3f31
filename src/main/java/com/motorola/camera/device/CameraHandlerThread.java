/*
 * Runs a foreground-priority HandlerThread that owns one CameraData container, created once in the
 * constructor and handed out unchanged by getCameraData. CameraData holds the camera manager, its
 * availability callback, media player and recorder objects, an error flag, and a map of per-camera
 * CameraInfo bundles.
 */
package com.motorola.camera.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.device.callables.AbortCapturesListener;
import com.motorola.camera.device.callables.CloseSessionListener;
import com.motorola.camera.device.callables.StopRepeatingListener;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CameraHandlerThread extends HandlerThread {

    private final CameraData mCameraData;

    public CameraHandlerThread() {
        // The thread is named after this class and runs at THREAD_PRIORITY_FOREGROUND.
        super(CameraHandlerThread.class.getSimpleName(), Process.THREAD_PRIORITY_FOREGROUND);
        mCameraData = new CameraData();
    }

    @NonNull
    public CameraData getCameraData() {
        return mCameraData;
    }

    /**
     * Per-camera bundle of camera2 objects and pending listeners; every field is public, mutable
     * and starts null.
     */
    public static final class CameraInfo {
        public CameraCharacteristics mCameraCharacteristics;
        public CameraDevice mCameraDevice;
        public CameraCaptureSession mCaptureSession;
        public StopRepeatingListener mStopRepeatingListener;
        public AbortCapturesListener mAbortCapturesListener;
        public CloseSessionListener mCloseSessionListener;
    }

    public static final class CameraData {
        public CameraManager mCameraManager;
        public CameraManager.AvailabilityCallback mAvailabilityCallback;
        public MediaPlayer mPlayer;
        public Surface mMediaRecorderSurface;
        public MediaRecorder mRecorder;
        /**
         * LinkedHashMap keeps entries in insertion order when iterated.
         */
        public Map<String, CameraInfo> mCameraInfoMap;
        public boolean mCameraError;

        /**
         * Private, so only code inside CameraHandlerThread can build one; the outer constructor
         * makes the single instance.
         */
        private CameraData() {
            mCameraInfoMap = new LinkedHashMap<>();
            mCameraError = false;
        }
    }
}
