package com.motorola.camera.fsm.camera.states.runnables.guards;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.panorama.PanoHelper;

/**
 * A Guard runnable that blocks the state transition if a focus mode
 * update in panorama mode will not cause a state change.
 */
public class PanoFocusGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

    final boolean mIsAuto;

    public PanoFocusGuardRunnable(boolean isAuto) {
        mIsAuto = isAuto;
    }

    @Override
    public boolean canTransition(FsmContext context, Object params) {
        // Built with true, this passes only for auto focus on the rear camera. Built with false,
        // it passes whenever either condition is not met. Event params are not read.
        return (mIsAuto == (PanoHelper.isFocusModeAuto() && PanoHelper.isRearCamera()));
    }
}
