/*
 * Acts only when both conditions hold. The shot type given at construction must be cinemagraph,
 * and FeatureLimiter must report the CINEMAGRAPH feature as limited. Otherwise it runs with no
 * effect.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.limitfunctionality.FeatureLimiter;

/**
 * Closes cinemagraph with a toast when the battery saver limits that feature.
 */
public class BatterySaverModeRunnable extends CameraRunnable {

    private final ShotType mShotType;

    public BatterySaverModeRunnable(ShotType shotType) {
        mShotType = shotType;
    }

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        super.run(state, context,eventData);
        // Any other shot type never reaches the limiter check, so it is neither notified nor
        // closed.
        if (mShotType.isCinemagraph() && FeatureLimiter.isFeatureLimited(
                FeatureLimiter.FeatureType.CINEMAGRAPH)) {
            Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST,
                    R.string.cinemagraph_battery_saver_toast);
            // The toast is requested before the close trigger, so the user sees why the
            // cinemagraph ended.
            context.sendTrigger(new Trigger(
                    Trigger.Event.FORCE_CLOSE_CINEMAGRAPH));
        }
    }
}
