/*
 * Registers or unregisters the one camera availability callback kept in the shared camera data,
 * choosing by whether a callback was passed. Both paths first fetch the system CameraManager and
 * store it in the camera data, so later callables on the same thread can use it. The result is
 * always an empty success.
 */
package com.motorola.camera.device.callables;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraHandlerThread;

public class AddOrRemoveAvailabilityListenerCallable extends CameraCallable<Void> {

   private static final String TAG = AddOrRemoveAvailabilityListenerCallable.class.getSimpleName();
   private final CameraManager.AvailabilityCallback mAvailabilityCallback;
   private final Handler mCameraServiceHandler;

   public AddOrRemoveAvailabilityListenerCallable(final CameraListener cameraListener, final CameraManager.AvailabilityCallback availabilityCallback, final Handler cameraServiceHandler, final Handler cameraResultHandler) {
      // There is no camera id for this call, so the base class gets null and its log lines show a
      // null id.
      super(null, cameraListener, cameraResultHandler);
      mCameraServiceHandler = cameraServiceHandler;
      mAvailabilityCallback = availabilityCallback;
   }

   @NonNull
   @Override
   public CallableReturn<Void> call() {
      final CameraHandlerThread.CameraData cameraData = getCameraData();
      cameraData.mCameraManager = (CameraManager) CameraApp.getInstance().getSystemService(Context.CAMERA_SERVICE);
      // A non-null callback means register it; null means remove whatever callback is stored.
      if (mAvailabilityCallback != null) {
         cameraData.mAvailabilityCallback = mAvailabilityCallback;
         // Availability events arrive on the camera-service handler, while this callable's own
         // completion goes to the result handler given to the base class.
         cameraData.mCameraManager.registerAvailabilityCallback(cameraData.mAvailabilityCallback, mCameraServiceHandler);
         if (Util.DEBUG) Log.d(TAG, "Registered Camera Availability Callback " + mAvailabilityCallback);
      } else {
         // The stored callback is needed to unregister, so it is cleared only after this call.
         // Nothing is stored when the app closes before it registered one.
         if (cameraData.mAvailabilityCallback != null) {
            cameraData.mCameraManager.unregisterAvailabilityCallback(cameraData.mAvailabilityCallback);
         }
         cameraData.mAvailabilityCallback = null;
         if (Util.DEBUG) Log.d(TAG, "Unregistered Camera Availability Callback " + cameraData.mAvailabilityCallback);
      }
      return new CallableReturn<>((Void)null);
   }

   @Override
   public String getTag() {
      return TAG;
   }

}
