package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;

/**
 * {@link GuardedTransitionRunnable} that is used to assert an {@link FsmContext}'s
 * session via {@link SettingsHelper}
 */
public class QcfaSessionGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
  private int mQcfaSession;

  /**
   * @param qcfaSession the session to assert
   */
  public QcfaSessionGuardRunnable(int qcfaSession) {
    mQcfaSession = qcfaSession;
  }

  /**
   * @param target   the target object
   * @param triggers the triggers
   * @return true if the desired transition is allowed, false otherwise
   */
  @Override
  public boolean canTransition(FsmContext target, Object triggers) {
    // Ignores target and triggers. Both checks read global settings, so the transition needs QCFA
    // mode and the given session at the same time.
    return SettingsHelper.isQcfaMode() && SettingsHelper.isQcfaSession(mQcfaSession);
  }
}
