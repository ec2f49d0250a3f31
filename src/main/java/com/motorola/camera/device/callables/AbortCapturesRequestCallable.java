/*
 * Aborts the pending and in-flight captures of one camera's open capture session on the camera
 * thread. The outcome is returned as a CallableReturn, which CameraCallable.run then delivers to
 * the listener. An optional abort listener is stored on the camera's info record before the abort,
 * so other camera code can read it there. A missing session gives an error result and no abort is
 * attempted.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.motorola.camera.device.CameraHandlerThread;

public class AbortCapturesRequestCallable extends CameraCallable<Void> {

   private static final String TAG = AbortCapturesRequestCallable.class.getSimpleName();
   private final AbortCapturesListener mAbortCapturesListener;

   public AbortCapturesRequestCallable(final String id, final AbortCapturesListener abortCapturesListener, final CameraListener callback, final Handler handler) {
      super(id, callback, handler);

      mAbortCapturesListener = abortCapturesListener;
   }

   @NonNull
   @Override
   public CallableReturn<Void> call() {
      final CameraHandlerThread.CameraInfo cameraInfo = getCameraData().mCameraInfoMap.get(mCameraId);
      CameraCaptureSession session = getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;

      if (session == null) {
         return new CallableReturn<>(new Exception("Camera isn't opened"));
      }
      // A null listener leaves any listener stored earlier on the info record in place instead of
      // clearing it.
      if (mAbortCapturesListener != null) {
         cameraInfo.mAbortCapturesListener = mAbortCapturesListener;
      }
      try {
         session.abortCaptures();
      } catch (final CameraAccessException ex) {
         return new CallableReturn<>(ex);
      }
      return new CallableReturn<>((Void)null);
   }

   @Override
   public String getTag() {
      return TAG;
   }


}
