/*
 * Combines several FSM runnables into one CameraRunnable, so that one runnable slot, such as a
 * transition's doBefore, can run several steps. The Builder collects the children, and build hands
 * a copy of that list to the private constructor.
 */
package com.motorola.camera.fsm.camera.states.runnables;

import com.motorola.camera.fsm.FsmRunnable;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its child runnables in the order they were added, each with the same state, context and
 * data.
 */
public class CameraListRunnable extends CameraRunnable {
    private final List<FsmRunnable<StateKey, FsmContext>> mRunnables;

    private CameraListRunnable(List<FsmRunnable<StateKey, FsmContext>> runnables) {
        mRunnables = runnables;
    }

    @Override
    public void run(StateKey state, FsmContext fsmContext, Object data) {
        super.run(state, fsmContext, data);
        // The children run one after another on the calling thread; if one throws, the ones after
        // it do not run.
        for (FsmRunnable<StateKey, FsmContext> runnable : mRunnables) {
            runnable.run(state, fsmContext, data);
        }
    }

    public static class Builder {
        private final List<FsmRunnable<StateKey, FsmContext>> mRunnables = new ArrayList<>();

        public Builder add(FsmRunnable<StateKey, FsmContext> runnable) {
            mRunnables.add(runnable);
            return this;
        }

        public CameraListRunnable build() {
            // The list is copied, so calling add on the same Builder afterwards leaves runnables
            // already built unchanged.
            return new CameraListRunnable(new ArrayList<>(mRunnables));
        }
    }
}
