/*
 * Submits one capture request to the camera's open capture session. It first checks that the
 * session and the camera device both exist and that the request's surface description names a
 * surface. Frame events pass through an inner CaptureCallback to an optional
 * CaptureRequestListener on the camera-service handler. Success or failure of the submission
 * itself reaches the CameraListener through CameraCallable's callback handler.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;

/**
 * A callable to deliver a single capture request to the camera device.
 *
 * This method operates in conjunction with {@link CameraCallable}, @see super method for details on further behavior.
 *
 * @see CaptureBurstRequestCallable for burst capture version
 */
public class CaptureRequestCallable extends CameraCallable<Void> {

   private static final String TAG = CaptureRequestCallable.class.getSimpleName();
   /**
    * This text is searched for in the output of Util.getSurfaceList; if it is absent, the request
    * is treated as having no usable target surface.
    */
   private static final String SURFACE_TAG = "Surface";

   private final CaptureRequest mCaptureRequest;
   private final CaptureRequestListener mCaptureRequestListener;
   /**
    * The camera framework runs the capture callback on this handler, which is independent of the
    * callback handler given to the base class.
    */
   private final Handler mCameraServiceHandler;

   public CaptureRequestCallable(final String id, final CaptureRequest request, final CameraListener callback, final CaptureRequestListener requestListener, final Handler cameraServiceHandler, final Handler callbackHandler) {
      super(id, callback, callbackHandler);

      mCaptureRequestListener = requestListener;
      mCaptureRequest = request;
      mCameraServiceHandler = cameraServiceHandler;
   }

   /**
    * Forwards each framework capture event to mCaptureRequestListener without the session
    * argument; onCaptureStarted also drops the frame number. The session only receives this
    * callback when that listener is non-null, so these calls never see a null listener.
    */
   private final CameraCaptureSession.CaptureCallback mCaptureListener = new CameraCaptureSession.CaptureCallback() {
      @Override
      public void onCaptureStarted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, final long timestamp, final long frameNumber) {
         mCaptureRequestListener.onCaptureStarted(request, timestamp);
      }

      @Override
      public void onCaptureProgressed(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final CaptureResult partialResult) {
         mCaptureRequestListener.onCaptureProgressed(request, partialResult);
      }

      @Override
      public void onCaptureCompleted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final TotalCaptureResult result) {
         mCaptureRequestListener.onCaptureCompleted(request, result);
      }

      @Override
      public void onCaptureFailed(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final CaptureFailure failure) {
         mCaptureRequestListener.onCaptureFailed(request, failure);
      }

      @Override
      public void onCaptureSequenceCompleted(@NonNull final CameraCaptureSession session, final int sequence, final long frameNumber) {
         mCaptureRequestListener.onCaptureSequenceCompleted(sequence, frameNumber);
      }

      @Override
      public void onCaptureSequenceAborted(@NonNull final CameraCaptureSession session, final int sequence) {
         mCaptureRequestListener.onCaptureSequenceAborted(sequence);
      }

      @Override
      public void onCaptureBufferLost(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request, @NonNull final Surface target, final long frameNumber) {
         mCaptureRequestListener.onCaptureBufferLost(request, target, frameNumber);
      }
   };

   @NonNull
   @Override
   public CallableReturn<Void> call() {
      final CameraCaptureSession session = getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;
      final CameraDevice device = getCameraData().mCameraInfoMap.get(mCameraId).mCameraDevice;
      // Both must be set, so a session whose device has already been closed and nulled by
      // CloseCameraCallable is also treated as not opened.
      if (session == null || device == null) {
         return new CallableReturn<>(new Exception("Camera isn't opened"));
      }
      final String surfaceList = Util.getSurfaceList(mCaptureRequest);
      if (Util.DEBUG)
         Log.d(TAG, surfaceList);
      // The surface string is built even without debug logging because this check needs it. A
      // request whose description lacks the tag is refused with an error that carries the camera
      // id.
      if (surfaceList.indexOf(SURFACE_TAG) < 0) {
         return new CallableReturn<>(new Exception("Null surface detected, id=" + mCameraId));
      }
      try {
         // Without a request listener no capture callback is installed and frame events are
         // dropped; a CameraAccessException is returned as an error result.
         session.capture(mCaptureRequest, mCaptureRequestListener != null ? mCaptureListener : null, mCameraServiceHandler);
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
