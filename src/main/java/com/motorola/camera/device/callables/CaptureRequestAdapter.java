/*
 * Gives CaptureRequestListener empty implementations of every abstract capture event. A subclass
 * then overrides only the events it needs and still inherits the dumpCapture helper.
 */
package com.motorola.camera.device.callables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

/**
 * Any event a subclass does not override is silently ignored; for example, a subclass that
 * overrides only onCaptureCompleted gets no failure or abort notifications.
 */
public class CaptureRequestAdapter extends CaptureRequestListener {

      @Override
      public void onCaptureStarted(final CaptureRequest request, final long timestamp) { }

      @Override
      public void onCaptureProgressed(final CaptureRequest request, final CaptureResult partialResult) { }

      @Override
      public void onCaptureCompleted(final CaptureRequest request, final TotalCaptureResult result) { }

      @Override
      public void onCaptureFailed(final CaptureRequest request, final CaptureFailure failure) { }

      @Override
      public void onCaptureSequenceCompleted(final int sequence, final long frameNumber) { }

      @Override
      public void onCaptureSequenceAborted(final int sequence) { }

      @Override
      public void onCaptureBufferLost(final CaptureRequest request, final Surface target, final long frameNumber) { }

}
