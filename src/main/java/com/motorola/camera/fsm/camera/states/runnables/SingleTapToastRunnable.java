/*
 * Shows the cinemagraph shutter tip as a toast each time it runs. It calls Notifier.notify with a
 * ToastFeature built fresh on every call, and ignores the trigger data.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;

public class SingleTapToastRunnable extends CameraRunnable {
    @Override
    public void run(StateKey currentState, FsmContext fsmContext, Object data) {
        super.run(currentState, fsmContext, data);
        Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, new ToastUIComponent.ToastFeature(true, true, R.string.cinemagraph_shutter_tip, true));
    }
}
