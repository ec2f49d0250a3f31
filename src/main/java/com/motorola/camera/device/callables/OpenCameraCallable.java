/*
 * Asks the camera service to open one camera and keeps the shared camera data in step with the
 * device's state callbacks, passing each callback on to an OpenCameraListener. call() returns at
 * once if the device is already open and fails if device policy disables cameras. Otherwise it
 * calls openCamera, retrying on argument and security errors. A successful return only means the
 * request was accepted; the device arrives later in onOpened, on mHandler, which stores it in the
 * camera's CameraInfo.
 */
package com.motorola.camera.device.callables;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.exception.CameraDisabledException;

public class OpenCameraCallable extends CameraCallable<Void> {
    private static final String TAG = OpenCameraCallable.class.getSimpleName();
    /**
     * Delay in milliseconds between attempts. With 25 tries, up to 24 sleeps add 4.8 seconds
     * before the last failure is returned.
     */
    private static final int OPEN_RETRY_SLEEP = 200;
    private static final int OPEN_RETRY_NUM = 25;
    private final CameraDevice.StateCallback mStateListener = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            final String cameraId = cameraDevice.getId();
            if (Util.DEBUG) Log.d(TAG, "onOpened cid:" + cameraId);
            // The id must already have a CameraInfo entry, such as the characteristics scan
            // creates.
            getCameraData().mCameraInfoMap.get(cameraId).mCameraDevice = cameraDevice;
            // A successful open clears any error flag left by an earlier onError.
            getCameraData().mCameraError = false;
            postCallback(() -> mOpenCameraListener.onOpened(cameraId));
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            final String cameraId = cameraDevice.getId();
            if (Util.DEBUG) Log.d(TAG, "onDisconnect cid:" + cameraId);
            // Disconnect and error keep the CameraDevice reference and drop only the session
            // fields; onClosed is the only callback that clears the device, which lets call() open
            // the camera again.
            clearCameraInfo(cameraId, true);
            postCallback(() -> mOpenCameraListener.onDisconnected(cameraId));
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            final String cameraId = cameraDevice.getId();
            if (Util.DEBUG) Log.d(TAG, "onError cid:" + cameraId + " err:" + error);
            getCameraData().mCameraError = true;
            clearCameraInfo(cameraId, true);
            postCallback(() -> mOpenCameraListener.onError(cameraId, error));
        }

        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            final String cameraId = cameraDevice.getId();
            if (Util.DEBUG) Log.d(TAG, "onClosed cid:" + cameraId);
            clearCameraInfo(cameraId, false);
            postCallback(() -> mOpenCameraListener.onClosed(cameraId));
        }

        // The flag controls only the device reference; the capture session and its close listener
        // are cleared in every case.
        private void clearCameraInfo(String cameraId, boolean keepCameraDevice) {
            CameraHandlerThread.CameraInfo info = getCameraData().mCameraInfoMap.get(cameraId);
            if (!keepCameraDevice) {
                info.mCameraDevice = null;
            }
            info.mCaptureSession = null;
            info.mCloseSessionListener = null;
        }
    };

    private final Handler mHandler;
    private final OpenCameraListener mOpenCameraListener;

    public OpenCameraCallable(String cameraId, CameraListener listener,
            OpenCameraListener openCameraListener, Handler callbackHandler, Handler handler) {
        super(cameraId, listener, callbackHandler);
        mOpenCameraListener = openCameraListener;
        mHandler = handler;
    }

    @NonNull
    @Override
    public CallableReturn<Void> call() {
        // A second open request for an id that already holds a device is answered with success,
        // and no new open is made.
        if (getCameraData().mCameraInfoMap.get(mCameraId).mCameraDevice != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "Camera is already opened");
            }
            return new CallableReturn<>((Void) null);
        }

        DevicePolicyManager dpm = (DevicePolicyManager) CameraApp.getInstance()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin asks whether any active admin disables the camera.
        if (dpm.getCameraDisabled(null)) {
            return new CallableReturn<>(new CameraDisabledException());
        }

        int tries = OPEN_RETRY_NUM;
        while (true) {
            try {
                getCameraData().mCameraManager.openCamera(mCameraId, mStateListener, mHandler);
                break;
            } catch (CameraAccessException exception) {
                // Access errors are returned at once, without retrying.
                if (Util.DEBUG) Log.d(TAG, "CameraAccessException: Can't open camera " + mCameraId);
                return new CallableReturn<>(exception);
            } catch (IllegalArgumentException |SecurityException exception) {
                // Example: tries starts at 25; after the 25th failed attempt it reaches 0 and that
                // exception is returned, so openCamera runs at most 25 times.
                tries--;
                if (Util.DEBUG) Log.d(TAG, exception.getClass().getSimpleName() +
                        ": Can't open camera " + mCameraId);

                if (tries <= 0) {
                    return new CallableReturn<>(exception);
                }

                try {
                    Thread.sleep(OPEN_RETRY_SLEEP);
                } catch (java.lang.InterruptedException ex) {
                    Log.e(TAG, "InterruptedException: while opening camera " + mCameraId);
                    // An interrupt during the wait ends the retries and is returned as the error.
                    return new CallableReturn<>(ex);
                }
            }
        }

        return new CallableReturn<>((Void) null);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
