/*
 * Submits a list of capture requests as one burst to the camera's open capture session. Per-frame
 * events from the camera framework pass through an inner CaptureCallback to an optional
 * CaptureRequestListener on the given handler. The outcome of the submission itself goes to the
 * CameraListener through CameraCallable. The forwarding callback is installed only when a request
 * listener exists.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;

import java.util.List;

/**
 * A callable to deliver a burst request to the camera device.
 *
 * This method operates in conjunction with {@link CameraCallable}, @see super method for details on further behavior.
 *
 * @see CaptureRequestCallable for single capture request version
 */
public class CaptureBurstRequestCallable extends CameraCallable<Void> {

   private static final String TAG = CaptureBurstRequestCallable.class.getSimpleName();

   /**
    * The requests are submitted in list order as a single burst, and the first element is also
    * used for the debug surface log.
    */
   private final List<CaptureRequest> mCaptureRequests;
   private final CaptureRequestListener mCaptureRequestListener;
   /**
    * The camera framework calls the capture callback on this handler; it is separate from the
    * callback handler given to the base class, which only receives the submission result.
    */
   private final Handler mHandler;

   public CaptureBurstRequestCallable(final String id, final List<CaptureRequest> request, final CameraListener callback, final CaptureRequestListener requestListener, final Handler handler, final Handler callbackHandler) {
      super(id, callback, callbackHandler);
      mCaptureRequestListener = requestListener;
      mCaptureRequests = request;
      mHandler = handler;
   }

   /**
    * Adapts the framework's CaptureCallback to CaptureRequestListener by dropping the session
    * argument and, for onCaptureStarted, the frame number. It reads mCaptureRequestListener, which
    * is non-null whenever this callback is actually installed.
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
      // The camera id must already have an entry in the info map; only a missing session is turned
      // into an error result here.
      final CameraCaptureSession session = getCameraData().mCameraInfoMap.get(mCameraId).mCaptureSession;
      if (session == null) {
         return new CallableReturn<>(new Exception("Camera isn't opened"));
      }
      if (Util.DEBUG) Log.d(TAG, Util.getSurfaceList(mCaptureRequests.get(0)));
      try {
         // With no request listener the callback is null, so no per-frame events are delivered. A
         // CameraAccessException becomes an error result instead of propagating out of the camera
         // thread.
         session.captureBurst(mCaptureRequests, mCaptureRequestListener != null ? mCaptureListener : null, mHandler);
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
