package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.subfsms.ZoomStateMachine;
import com.motorola.camera.settings.SettingsManager;

/**
 * Update the builder and set the repeating request
 */
public class ZoomJumpRunnable extends SetRepeatingRequestRunnable {

  /**
   * Runs only when the extra is a Bundle containing ZOOM_JUMP_X. Otherwise nothing is done, not
   * even super.run.
   */
  @Override
  public void run(StateKey stateKey, FsmContext fsmContext, Object extra) {
    // Parse the extra Bundle and apply the jump value only if it is supplied.
    if (extra instanceof Bundle) {
      Bundle extraBundle = (Bundle) extra;
      if (extraBundle.containsKey("ZOOM_JUMP_X")) {
        final float roiX = extraBundle.getFloat("ZOOM_JUMP_X");
        ZoomStateMachine zoomStateMachine =
                (ZoomStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.ZOOM);
        // The jump value must be applied before super.run so the repeating request is built from
        // the updated zoom.
        zoomStateMachine.updateJumpValue(roiX, SettingsManager.getCurrentCameraId(), fsmContext);
        // Finally, continue with the normal SetRepeatingRequestRunnable logic
        super.run(stateKey, fsmContext, extra);
      }
    }
  }
}
