/*
 * Closes the camera's current capture session and clears it from the camera's info record, so
 * capture callables then report the camera as not opened. An optional close listener is stored on
 * the info record before the session is closed.
 */
package com.motorola.camera.device.callables;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

/**
 * A callable to close a camera capture session.
 *
 * This method operates in conjunction with {@link CameraCallable}, @see super method for details on further behavior.
 */
public class CloseCaptureSessionCallable extends CameraCallable<Void> {

   private static final String TAG = CloseCaptureSessionCallable.class.getSimpleName();
   private final CloseSessionListener mCloseSessionListener;

   public CloseCaptureSessionCallable(final String id, final CloseSessionListener closeSessionListener, final CameraListener callback, final Handler callbackHandler) {
      super(id, callback, callbackHandler);
      this.mCloseSessionListener = closeSessionListener;
   }

   @NonNull
   @Override
   public CallableReturn<Void> call() {
      final CameraHandlerThread.CameraInfo cameraInfo = getCameraData().mCameraInfoMap.get(mCameraId);

      // Closing twice gives an error result on the second call, because the first call set the
      // session to null.
      if (cameraInfo.mCaptureSession == null) {
         return new CallableReturn<>(new Exception("Camera session isn't opened"));
      }
      if (mCloseSessionListener != null) {
         // When no listener is passed, the stored one stays in place, so a listener from an
         // earlier close may remain.
         cameraInfo.mCloseSessionListener = mCloseSessionListener;
      }
      if (Util.DEBUG) Log.d(TAG, "closing capture session id:" + mCameraId);
      cameraInfo.mCaptureSession.close();
      cameraInfo.mCaptureSession = null;
      return new CallableReturn<>((Void)null);
   }

   @Override
   public String getTag() {
      return TAG;
   }

}
