/*
 * Cleanup on app exit. It dumps the ImageCaptureManager capture queue, clears the SESSION bundle,
 * and then resolves the ERROR_RETRY bundle. A pending retry flag sends ERROR_RETRY and stays set;
 * otherwise that bundle is emptied.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.saving.ImageCaptureManager;

public class CloseAppExitRunnable extends CameraRunnable {

    @Override
    public void run(StateKey state, FsmContext context, Object eventData) {
        super.run(state, context, eventData);

        ImageCaptureManager.dumpCaptureQueue();

        context.clearBundle(FsmContext.BundleType.SESSION);

        // Re-send a pending error retry, otherwise reset the retry state.
        Bundle bundle = context.getBundle(FsmContext.BundleType.ERROR_RETRY);
        // No retry bundle means there is nothing to re-send or reset.
        if (bundle == null) {
            return;
        }
        // A missing flag reads as false, so the bundle is cleared.
        if (bundle.getBoolean("error_retry", false)) {
            // The bundle is kept here, so the flag is still set for the retry that this trigger
            // starts.
            context.sendTrigger(new Trigger(Trigger.Event.ERROR_RETRY));
        } else {
            bundle.clear();
        }
    }
}
