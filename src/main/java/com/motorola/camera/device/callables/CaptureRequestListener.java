/*
 * Defines the capture events that callers of the capture callables receive: the framework
 * CaptureCallback events without the session argument. It also has a verbose-only helper that logs
 * a completed result together with its request. Subclasses must call dumpCapture themselves,
 * because the callables only forward events.
 */
package com.motorola.camera.device.callables;

import android.annotation.SuppressLint;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.Util;

/**
 * A callback interface for various camera device background method calls that are related to a
 * capture request.
 */

@SuppressWarnings("all")
public abstract class CaptureRequestListener  {

   private static final String TAG = CaptureRequestListener.class.getSimpleName();

   /**
    * Only the start timestamp is passed on; the frame number that the framework supplies is
    * dropped.
    */
   public abstract void onCaptureStarted(CaptureRequest request, long timestamp);

   public abstract void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult);

   public abstract void onCaptureCompleted(CaptureRequest request, TotalCaptureResult totalCaptureResult);

   public abstract void onCaptureFailed(CaptureRequest request, CaptureFailure failure);

   public abstract void onCaptureSequenceCompleted(int sequenceId, long frameNumber);

   public abstract void onCaptureSequenceAborted(int sequenceId);

   public abstract void onCaptureBufferLost(CaptureRequest request, Surface target, long frameNumber);

   @SuppressLint("LogConditional")
   protected void dumpCapture(CaptureRequest request, TotalCaptureResult totalCaptureResult) {
      // Returns at once unless Util.VERBOSE is set, so the key iteration and logging are skipped
      // otherwise.
      if (!Util.VERBOSE) return;

      Log.v(TAG, "onCaptureCompleted -> TotalCaptureResult:");
      for (CaptureResult.Key k : totalCaptureResult.getKeys()) {
         // Region and face keys hold arrays whose default string form would not show their
         // contents, so each element is logged on its own line; a null array logs nothing.
         if (CaptureResult.CONTROL_AE_REGIONS.equals(k) || CaptureResult.CONTROL_AF_REGIONS.equals(k)) {
            MeteringRectangle[] rects = (MeteringRectangle[]) totalCaptureResult.get(k);
            if (rects != null) {
               for (MeteringRectangle r : rects) {
                  Log.v(TAG,  k.getName() + " : " + r.getRect() + " weight(" + r.getMeteringWeight() + ")"  );
               }
            }
         } else if (CaptureResult.STATISTICS_FACES.equals(k)) {
            Face[] faces = (Face[]) totalCaptureResult.get(k);
            if (faces != null) {
               for (Face f : faces) {
                  Log.v(TAG,  k.getName() + " : " + f.toString());
               }
            }
         } else {
            Log.v(TAG,  k.getName() + " : " + totalCaptureResult.get(k));
         }
      }

      // Next, every key of the originating request is logged with its value, so result and request
      // settings can be compared.
      Log.v(TAG, "     for CaptureRequest:");
      for (CaptureRequest.Key k : request.getKeys()) {
         Log.v(TAG,  k.getName() + " : " + request.get(k));
      }
   }
}
