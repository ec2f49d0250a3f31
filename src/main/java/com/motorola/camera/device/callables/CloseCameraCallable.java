/*
 * Closes one camera device on the camera thread after first resetting and releasing the shared
 * media recorder and media player. Those resets run before the open check, so they happen even
 * when the device is already closed. Closing the device clears its reference in the info record,
 * so later callables see the camera as not opened. Optional KPI records time the release.
 */
package com.motorola.camera.device.callables;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.exception.CameraNotOpenException;

/**
 * A callable to close a camera device.
 *
 * This method operates in conjunction with {@link CameraCallable}, @see super method for details on further behavior.
 */
public class CloseCameraCallable extends CameraCallable<Void> {

   private static final String TAG = CloseCameraCallable.class.getSimpleName();

   public CloseCameraCallable(final String id, final CameraListener callback, final Handler callbackHandler) {
      super(id, callback, callbackHandler);
   }

   @NonNull
   @Override
   public CallableReturn<Void> call() {
      final CameraHandlerThread.CameraData cameraData = getCameraData();

      // The recorder and player live in the thread's shared camera data, not in the record for
      // mCameraId.
      CloseCameraCallable.resetRecorder(cameraData, true);
      MediaPlayerCallable.resetPlayer(cameraData, true);

      // A missing info entry or device gives CameraNotOpenException; because shouldLogExceptions
      // returns false, this result is not logged as a warning.
      if (cameraData.mCameraInfoMap.get(mCameraId) == null || cameraData.mCameraInfoMap.get(mCameraId).mCameraDevice == null) {
         return new CallableReturn<>(new CameraNotOpenException());
      }

      if (Util.KPI)
         CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.HAL_RELEASE);

      if (Util.DEBUG) Log.d(TAG, "closeCamera id:" + mCameraId);

      cameraData.mCameraInfoMap.get(mCameraId).mCameraDevice.close();
      cameraData.mCameraInfoMap.get(mCameraId).mCameraDevice = null;

      if (Util.KPI) CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.HAL_RELEASE);
      return new CallableReturn<>((Void)null);
   }

   /**
    * With release false, the recorder is only reset and detached from its listeners and stays
    * stored; with true, it is also released and both it and its surface reference are cleared.
    */
   static void resetRecorder(final CameraHandlerThread.CameraData cameraData, boolean release) {
      if (cameraData.mRecorder != null) {
         cameraData.mRecorder.reset();
         cameraData.mRecorder.setOnInfoListener(null);
         cameraData.mRecorder.setOnErrorListener(null);
         if (release) {
            if (Util.KPI) CameraApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_RELEASE);
            cameraData.mRecorder.release();
            cameraData.mRecorder = null;
            cameraData.mMediaRecorderSurface = null;
            if (Util.KPI) CameraApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_RELEASE);
         }
      }
   }

   @Override
   public String getTag() {
      return TAG;
   }

   @Override
   protected boolean shouldLogExceptions() {
      return false;
   }
}
