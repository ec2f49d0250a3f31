/*
 * Starts a repeating preview request for wide selfie capture with auto-exposure and white balance
 * locked and simple face detection on. run() edits the mode's preview builder and submits it
 * through CameraService, with this object as the error listener and the inner listener for
 * results, then restores the builder. Each completed result sends SET_REPEATING_COMPLETE tagged
 * with the current state and stores face rectangles in the mode bundle; a submission error sends
 * ERROR.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;

import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.AbstractMode;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.settings.SettingsManager;

/**
 * Calls capture request during wide selfie mode
 */
public class WideSelfieCaptureRequestRunnable extends CameraRunnable implements CameraListener {
  private final static String TAG = WideSelfieCaptureRequestRunnable.class.getSimpleName();

  /**
   * Only onCaptureCompleted acts; the started, progressed, failed and sequence callbacks do
   * nothing.
   */
  private final SetRepeatingRequestListener mSetRepeatingRequestListener =
      new SetRepeatingRequestListener() {
        @Override
        public void onCaptureStarted(CaptureRequest request, long timestamp) {
        }
        @Override
        public void onCaptureProgressed(CaptureRequest request, CaptureResult partialResult) {
        }
        @Override
        public void onCaptureCompleted(CaptureRequest request, TotalCaptureResult result) {
          // Sent for every completed frame of the repeating request, not just the first; the face
          // data is stored after the trigger goes out.
          getFsmContext().sendTrigger(
              new Trigger(Trigger.Event.SET_REPEATING_COMPLETE, getState()));
          Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
          // Overwritten each frame, so the bundle holds the faces of the latest result under
          // WIDE_SELFIE_FACE_RECT.
          getFsmContext().getModeSetup().getModeBundle().putParcelableArray(
              "WIDE_SELFIE_FACE_RECT", PanoHelper.getWideSelfieFaceRects(faces));
        }
        @Override
        public void onCaptureFailed(CaptureRequest request, CaptureFailure failure) {
        }
        @Override
        public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {
        }
        @Override
        public void onCaptureSequenceAborted(int sequenceId) {
        }
      };

  @Override
  public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
    super.run(stateKey, fsmContext, extra);
    AbstractMode mode = fsmContext.getModeSetup();
    CaptureRequest.Builder builder = mode.getBuilder(RequestBuilders.REPEATING_PREVIEW_REQUEST);
    builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
    builder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
    builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);

    CameraService.setRepeatingRequest(SettingsManager.getCurrentCameraId(), builder.build(), this,
            mSetRepeatingRequestListener, fsmContext.getHandler());
    // The builder belongs to the mode; resetting the locks and face mode after build keeps them
    // out of later requests, while the request already built keeps its values.
    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
    builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
    builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
  }

  @Override
  public void onError(Exception exception) {
    getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR, getState()));
  }

  @Override
  public void onComplete(Void value) {
  }
}
