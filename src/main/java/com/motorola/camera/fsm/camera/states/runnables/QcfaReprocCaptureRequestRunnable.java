/*
 * Prepares the requests used for a QCFA reprocess shot. run first asks CameraService to create
 * builders for the mode's streaming requests; their listener then calls setupStreamingRequests. If
 * the raw capture holder has a capture result, run also asks for a reprocess request built from
 * it. onComplete configures that builder as a SINGLE shot and sends
 * QCFA_CREATE_REPROC_REQUEST_COMPLETE, without waiting for the streaming callback. A missing raw
 * result, or any error in either request, sends ERROR.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import com.motorola.camera.ShotType;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.CreateCaptureRequestListener;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.CaptureHolder;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

public class QcfaReprocCaptureRequestRunnable extends CameraRunnable
        implements CreateCaptureRequestListener {
  private static final String TAG = QcfaReprocCaptureRequestRunnable.class.getSimpleName();

  /**
   * Listener for the streaming builders; it keeps its own FsmContext because it is a static class.
   */
  private static class CreateCaptureRequestsListener implements CameraListener {
    private final FsmContext mFsmContext;

    private CreateCaptureRequestsListener(FsmContext fsmContext) {
      mFsmContext = fsmContext;
    }

    @Override
    public void onComplete(Void value) {
      // setup the preview surfaces when the request is built
      mFsmContext.getModeSetup().setupStreamingRequests(mFsmContext);
    }

    @Override
    public void onError(Exception e) {
      // Failing to create the streaming builders moves the state machine to ERROR.
      mFsmContext.sendTrigger(new Trigger(Trigger.Event.ERROR));
    }
  }

  @Override
  public void run(StateKey sourceState, FsmContext fsmContext, Object payload) {
    super.run(sourceState, fsmContext, payload);

    CreateCaptureRequestsListener createCaptureRequestsListener =
            new CreateCaptureRequestsListener(fsmContext);

    // The streaming requests are issued first, and still go out when the reprocess request below
    // can't be made.
    List<RequestWrapper> requestList = fsmContext.getModeSetup().getStreamingRequests();
    CameraService.createCaptureRequests(SettingsManager.getCurrentCameraId(),
            requestList,
            createCaptureRequestsListener,
            fsmContext.getHandler());

    CaptureHolder raw = ImageCaptureManager.getRawCaptureHolder();

    // Both the holder and its capture result are needed, since the reprocess request is built from
    // that result.
    if(raw != null && raw.mResult != null)
    {
      CameraService.createReprocCaptureRequest(SettingsManager.getCurrentCameraId(),
              raw.mResult,
              this,
              fsmContext.getHandler());
    }
    else
    {
      Log.e(TAG, "Missing capture result for reproc request");
      // Without a raw result no reprocess builder will arrive, so ERROR is sent at once.
      getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
    }
  }

  /**
   * Receives the reprocess builder created from the raw capture result.
   */
  @Override
  public void onComplete(CaptureRequest.Builder builder) {
    FsmContext fsmContext = getFsmContext();

    // The builder is set up as a SINGLE shot before the completion trigger, so the next state
    // finds it configured.
    fsmContext.getModeSetup().setupReprocCaptureRequest(fsmContext, ShotType.SINGLE, builder);

    fsmContext.sendTrigger(new Trigger(Trigger.Event.QCFA_CREATE_REPROC_REQUEST_COMPLETE));
  }

  @Override
  public void onError(Exception e) {
    // Failing to create the reprocess builder moves the state machine to ERROR.
    getFsmContext().sendTrigger(new Trigger(Trigger.Event.ERROR));
  }
}
