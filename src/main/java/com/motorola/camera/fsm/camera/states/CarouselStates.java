/*
 * Handles a carousel tap from any mode that adds these entry transitions. The tap records the
 * mode's state key in the HISTORY bundle and enters CAROUSEL_CHANGE, which auto-advances straight
 * to HistoryState with that key stored. The parent CAROUSEL state supplies the shared ERROR and
 * CLOSE_APP transitions.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * This state manages transition into and out of the carousel state
 */
public class CarouselStates implements iCameraState {

    /**
     * Parent with no entry or exit code of its own.
     */
    public static final StateKey CAROUSEL_KEY = new StateKey(StateKey.Key.CAROUSEL);
    public static final StateKey CAROUSEL_CHANGE_KEY = new StateKey(StateKey.Key.CAROUSEL, StateKey.Key.CHANGE);

    /**
     * @see com.motorola.camera.fsm.camera.states.iCameraState#configure(com.motorola.camera.fsm.camera.CameraFsm.Builder)
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        final CameraState carousel = CameraState.builder()
                .state(CAROUSEL_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build()).build();

        builder.addState(carousel);
        // Its only transition is an unguarded AUTO_ADVANCE, and it has no code of its own, so the
        // change state leads directly to HistoryState.
        builder.addState(CameraState.builder()
                .state(CAROUSEL_CHANGE_KEY)
                .parent(carousel)
                .autoTransition(true)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.AUTO_ADVANCE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());
    }

    /**
     * Returns a list of transitions that handle a Carousel change
     * so that it can be launched from any mode.
     *
     * @param historyState name of the state transition to return to after carousel change.
     * @return the list of entry transitions
     */
    public static List<CameraTransition> getEntryTransitions(StateKey historyState) {
        // historyState is turned into a string when the mode builds its transitions, not when the
        // tap happens; a null key throws here.
        List<CameraTransition> carouselTransitions = new ArrayList<>();
        carouselTransitions.add(CameraTransition.builder()
                .event(Trigger.Event.CAROUSEL_TAP)
                .to(CAROUSEL_CHANGE_KEY)
                .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY, "HISTORY_STATE", historyState.toString())).build());
        // One transition per call, in a new list each time.
        return carouselTransitions;
    }
}
