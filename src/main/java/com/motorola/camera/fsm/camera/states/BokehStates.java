/*
 * Drives real-time bokeh editing as a loop between two child states under one parent. Another mode
 * enters through getEntryTransitions, which saves that mode's state key in the HISTORY bundle and
 * goes to SET. SET applies the bokeh level and region to the streaming requests and resubmits the
 * repeating request, DRAG waits for the next change, and a completion event returns through
 * HistoryState. Drag and update events that arrive while SET waits for its request are only
 * recorded as flags in the BOKEH bundle, and DRAG checks those flags on entry.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.ShotType;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;

import java.util.ArrayList;
import java.util.List;

/**
 * This state is responsible for managing Bokeh(Real Time) mode.
 */
public class BokehStates implements iCameraState {
    /**
     * Parent state whose ERROR and CLOSE_APP transitions cover both SET and DRAG.
     */
    public static final StateKey BOKEH_KEY = new StateKey(StateKey.Key.BOKEH);

    public static final StateKey BOKEH_SET_KEY = new StateKey(StateKey.Key.BOKEH, StateKey.Key.SET);
    public static final StateKey BOKEH_DRAG_KEY = new StateKey(StateKey.Key.BOKEH, StateKey.Key.DRAG);

    /**
     * @see com.motorola.camera.fsm.camera.states.iCameraState#configure(com.motorola.camera.fsm.camera.CameraFsm.Builder)
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        // Clearing the BOKEH bundle on exit drops the BOKEH_SET and BOKEH_DONE flags, so a later
        // entry into bokeh starts with neither flag set.
        CameraState bokeh = CameraState.builder()
                .state(BOKEH_KEY)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.BOKEH))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .build();

        builder.addState(bokeh);

        // While the request is being submitted, drag, update and complete events do not leave SET:
        // those transitions have no target and fire no change event, and only store a flag.
        // SET_REPEATING_COMPLETE then moves to DRAG, which acts on the flags. Example: drag A
        // enters SET; drags B and C arrive before the request completes and both set BOKEH_SET to
        // true; on completion DRAG sees the flag, clears it and returns to SET, so B and C cost
        // one extra pass instead of two.
        builder.addState(CameraState.builder()
                .state(BOKEH_SET_KEY)
                .parent(bokeh)
                .alwaysCode(new BokehSetRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(BOKEH_DRAG_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOKEH_DRAG)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.BOKEH, "BOKEH_SET", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOKEH_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.BOKEH, "BOKEH_SET", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOKEH_COMPLETE)
                        .fireChangeEvent(false)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.BOKEH, "BOKEH_DONE", true))
                        .build())
                .build());

        // With autoTransition set, the AUTO_ADVANCE transitions are tried on entry: a pending
        // BOKEH_SET flag is reset to false in doBefore and loops back to SET, and resetting it
        // first keeps the next visit to DRAG from looping again; otherwise a pending BOKEH_DONE
        // leaves through HistoryState. The BOKEH_SET transition is declared first. With neither
        // flag set, DRAG waits: a new drag or update goes straight to SET, and BOKEH_COMPLETE goes
        // to history.
        builder.addState(CameraState.builder()
                .state(BOKEH_DRAG_KEY)
                .parent(bokeh)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(BOKEH_SET_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.BOKEH, "BOKEH_SET", true, false))
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.BOKEH, "BOKEH_SET", false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(HistoryState.HISTORY_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.BOKEH, "BOKEH_DONE", true, false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOKEH_DRAG)
                        .to(BOKEH_SET_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOKEH_UPDATE)
                        .to(BOKEH_SET_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BOKEH_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }

    /**
     * Returns a list of transitions that enter the Bokeh states
     * so that it can be launched from any mode.
     *
     * @param historyState name of the state transition to return to after Bokeh edit.
     * @return the list of entry transitions
     */
    public static List<CameraTransition> getEntryTransitions(StateKey historyState) {
        // A mode adds these so that a BOKEH_DRAG from it stores historyState's string form under
        // HISTORY_STATE before entering SET; HistoryState is later reached with that value stored.
        // A new list is built on each call, so every mode gets its own transition objects, and a
        // null historyState throws here.
        List<CameraTransition> settingsTransitions = new ArrayList<>();
        settingsTransitions.add(CameraTransition.builder()
                .event(Trigger.Event.BOKEH_DRAG)
                .to(BOKEH_SET_KEY)
                .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", historyState.toString()))
                .build());
        return settingsTransitions;
    }

    /**
     * Repeating-request runnable that first writes the bokeh settings into the mode's streaming
     * request builders.
     */
    public static class BokehSetRunnable extends SetRepeatingRequestRunnable {
        @Override
        public void run(StateKey currentState, FsmContext fsmContext, Object transitionData) {
            // Runs before super.run, so the request that SetRepeatingRequestRunnable sends carries
            // the new level and region.
            setupBokeh(fsmContext);
            super.run(currentState, fsmContext, transitionData);
        }

        private void setupBokeh(FsmContext fsmContext) {
            // Level and ROI are set on every streaming request, each with its own camera id, using
            // the PREVIEW context and the SINGLE shot type; if there are no streaming requests,
            // nothing changes before super.run.
            for (RequestWrapper request : fsmContext.getModeSetup().getStreamingRequests()){
                RequestBuilderHelper.setRTBokehLevel(RequestBuilderHelper.ModeContext.PREVIEW, fsmContext,
                        request.mCameraId, request.mBuilder, ShotType.SINGLE);
                RequestBuilderHelper.setRTBokehRoi(RequestBuilderHelper.ModeContext.PREVIEW, fsmContext,
                        request.mCameraId, request.mBuilder, ShotType.SINGLE);
            }
        }
    }
}
