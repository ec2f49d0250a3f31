/*
 * A guard that allows a transition only on the first tap-anywhere use while the capture action is
 * 0, and not in spot color or cinemagraph mode or on the CLI display. Both arguments are ignored.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

public class TapAnyWhereFirstUseGuardRunnable implements
        GuardedTransitionRunnable<FsmContext> {

    @Override
    public boolean canTransition(FsmContext t, Object object) {
        // These two values are read before the && chain, so they are fetched even when the capture
        // action check fails.
        boolean isFirstTime =
                SettingsManager.get(SettingsManager.FIRST_TIME_TAP_ANYWHERE_USE).getValue();
        boolean isCli = SettingsHelper.isCurrentDisplayCli();
        return isTapAnyWhere() && isFirstTime && !SettingsHelper.isSpotColorMode() &&
                !SettingsHelper.isCinemagraphMode() && !isCli;
    }

    private boolean isTapAnyWhere() {
        return SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue() == 0;
    }
}
