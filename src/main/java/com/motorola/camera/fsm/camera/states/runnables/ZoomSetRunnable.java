/*
 * Applies a zoom change through the zoom sub-machine, resubmits the repeating request, and waits
 * for the zoom state to report back. run() calls zoom before super.run builds and sets the
 * request, and registers this listener afterwards; the callback sends one trigger and then
 * unregisters itself.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.hardware.camera2.CaptureRequest;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collections;
import java.util.List;

/**
 * Update the builder and set the repeating request
 */
public class ZoomSetRunnable extends SetRepeatingRequestRunnable implements ZoomStateMachine.ZoomListener {

  @Override
  public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
    ZoomStateMachine zoomStateMachine =
            (ZoomStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.ZOOM);

    zoomStateMachine.zoom(fsmContext, SettingsManager.getCurrentCameraId());
    super.run(stateKey, fsmContext, extra);

    zoomStateMachine.addStateListener(this);
  }

  @Override
  protected List<CaptureRequest> buildRequests(String cameraId, CaptureRequest.Builder builder,
                                               int outputMasks, boolean forceCaptureBuild) {
    // With no outputs or no forced build, the builder is used as is. Otherwise FULL_YUV is removed
    // only for this build and then re-added, so the request omits that surface while the builder
    // keeps its targets.
    if (outputMasks == 0 || !forceCaptureBuild) {
      return Collections.singletonList(builder.build());
    }
    removeTarget(cameraId, builder, SurfaceManager.SurfaceType.FULL_YUV);
    final CaptureRequest captureRequest = builder.build();
    addTarget(cameraId, builder, SurfaceManager.SurfaceType.FULL_YUV);

    return Collections.singletonList(captureRequest);
  }

  @Override
  public void onZoomStateChange(ZoomStateMachine.ZoomState zoomState, float oldZoom, float newZoom) {
    // If the old and new zoom values are equal, the zoom had no effect and ZOOM_EXIT is sent; any
    // change sends ZOOM_COMPLETE.
    if (newZoom != oldZoom) {
      getFsmContext().sendTrigger(new Trigger(Trigger.Event.ZOOM_COMPLETE));
    } else {
      getFsmContext().sendTrigger(new Trigger(Trigger.Event.ZOOM_EXIT));
    }
    // Unregistering is posted to the handler instead of being done inside the callback, so the
    // listener list does not change during this notification.
    getFsmContext().getHandler().post(new Runnable() {
      @Override
      public void run() {
        ZoomStateMachine zoomStateMachine =
                (ZoomStateMachine) getFsmContext().getSubStateMachine(FsmContext.SubStateMachineType.ZOOM);
        zoomStateMachine.removeStateListener(ZoomSetRunnable.this);
      }
    });
  }
}
