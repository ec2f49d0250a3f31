package com.motorola.camera.fsm.camera.states;

import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsManager;

import java.util.List;

/**
 * The viewfinder switch: applies the chosen viewfinder and returns to the state it came from.
 */
public class ViewfinderStates implements iCameraState {
    private static final String TAG = ViewfinderStates.class.getSimpleName();

    public static final StateKey VIEWFINDER_KEY = new StateKey(StateKey.Key.VIEWFINDER);

    @Override
    public void configure(CameraFsm.Builder builder) {
        // The new viewfinder is set on entry, so the preview reads it when the state is exited.
        // The state passes straight on to history, which returns to the idle state stored by the
        // entry transition.
        builder.addState(CameraState.builder()
                .state(VIEWFINDER_KEY)
                .alwaysCode(new SetViewfinderRunnable())
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.VIEWFINDER))
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }

    /**
     * VIEWFINDER_SWITCH from the given state, which is stored as the history to return to. The
     * trigger's Bundle, if any, carries the chosen viewfinder under "VIEWFINDER".
     */
    public static CameraTransition getEntryTransitions(StateKey start) {
        return CameraTransition.builder()
                .event(Trigger.Event.VIEWFINDER_SWITCH)
                .to(VIEWFINDER_KEY)
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE", start.toString()))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.VIEWFINDER))
                        .build())
                .build();
    }

    /**
     * Sets the viewfinder stored in the VIEWFINDER bundle. Without one, the next allowed value is
     * taken, wrapping around.
     */
    private static class SetViewfinderRunnable extends CameraRunnable {
        @Override
        public void run(StateKey state, FsmContext fsmContext, Object data) {
            super.run(state, fsmContext, data);
            Bundle bundle = fsmContext.getBundle(FsmContext.BundleType.VIEWFINDER);
            int viewfinder;
            if (bundle.containsKey("VIEWFINDER")) {
                viewfinder = bundle.getInt("VIEWFINDER");
            } else {
                Setting<Integer> setting = SettingsManager.get(SettingsManager.VIEWFINDER);
                List<Integer> values = setting.getAllowedValues();
                if (values == null || values.isEmpty()) {
                    return;
                }
                viewfinder = values.get((values.indexOf(setting.getValue()) + 1) % values.size());
            }
            if (Util.DEBUG) Log.d(TAG, "viewfinder:" + viewfinder);
            SettingsManager.set(SettingsManager.VIEWFINDER, viewfinder);
        }
    }
}
