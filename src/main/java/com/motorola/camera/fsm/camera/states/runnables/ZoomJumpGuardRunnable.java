/*
 * Guards zoom jump transitions so that each of two zoom state machines, one built for blending and
 * one not, takes the jump only when the current camera's blending status matches it.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class ZoomJumpGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

  final boolean mInBlending;

  /**
   * ZoomJumpGuardRunnable
   * @param inBlending should true when constructing the blending zoom state machine
   */
  public ZoomJumpGuardRunnable(boolean inBlending) {
    mInBlending = inBlending;
  }

  @Override
  public boolean canTransition(FsmContext fsmContext, Object extra) {
    boolean isBlending =
            SettingsHelper.isZoomBlendingSupported() && SettingsManager.isCurrentZoomBlendingCamera();
    // A guard built with true passes only when blending is supported and the current camera is a
    // blending camera; a guard built with false passes in every other case.
    return mInBlending == isBlending;
  }
}
