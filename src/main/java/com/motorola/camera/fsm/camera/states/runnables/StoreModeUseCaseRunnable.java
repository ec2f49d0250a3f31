/*
 * On every run, records the use case fixed at construction under USE_CASE in the MODE bundle. For
 * two use cases it then copies one extra value from the event Bundle.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import android.os.Bundle;

import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

/**
 * Store the use case for a given mode switch into FsmContext
 */
public class StoreModeUseCaseRunnable extends CameraRunnable {
    private final Constants.UseCase mUseCase;

    public StoreModeUseCaseRunnable(Constants.UseCase useCase) {
        mUseCase = useCase;
    }

    @Override
    public void run(StateKey fromState, FsmContext fsmContext, Object obj) {
        super.run(fromState, fsmContext, obj);
        fsmContext.getBundle(FsmContext.BundleType.MODE).putSerializable("USE_CASE",
                mUseCase);
        // For CAMERA_SWITCH the event's SWITCH_TYPE int is copied, or 0 if it is absent. For
        // BACK_SWITCH the event's camera_id string is copied, or null if it is absent. A null
        // event skips both copies, but USE_CASE is still written.
        if (mUseCase == Constants.UseCase.CAMERA_SWITCH && obj != null) {
            Bundle bundle = (Bundle) obj;
            fsmContext.getBundle(FsmContext.BundleType.MODE)
                    .putInt("SWITCH_TYPE",
                            bundle.getInt("SWITCH_TYPE"));
        }
        if (mUseCase == Constants.UseCase.BACK_SWITCH && obj != null) {
            Bundle bundle = (Bundle) obj;
            fsmContext.getBundle(FsmContext.BundleType.MODE)
                    .putString("camera_id",
                            bundle.getString("camera_id"));
        }
    }
}
