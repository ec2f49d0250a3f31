/*
 * Checks, on entry to its state, the current mode's required surface keys against the surfaces
 * held by the SurfaceManager.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.SurfaceManager.SurfaceKey;
import com.motorola.camera.fsm.camera.Trigger;

import java.util.Collection;

/**
 * Sends SURFACES_COMPLETE once all surfaces required by the current mode are available.
 */
public class WaitingForSurfacesRunnable extends CameraRunnable {
  @Override
  public void run(StateKey stateKey, FsmContext fsmContext, Object fsmExtra) {
    super.run(stateKey, fsmContext, fsmExtra);

    final SurfaceManager surfaceManager = fsmContext.getSurfaceManager();
    final Collection<SurfaceKey> requiredSurfaces = fsmContext.getModeSetup().getAllRequiredSurfaceKeys();

    // When any required surface is missing, nothing is sent, so this run by itself does not
    // advance the state machine.
    if (surfaceManager.hasAllSurfaces(requiredSurfaces)) {
      fsmContext.sendTrigger(new Trigger(Trigger.Event.SURFACES_COMPLETE));
    }
  }
}
