/*
 * Registers the online help states as a nested chain: ONLINE_HELP is the parent, ONLINE_HELP_OPEN
 * is its child, and ONLINE_HELP_OPENED is the child of OPEN. OPEN moves to OPENED on
 * ONLINE_HELP_OPEN_FINISHED. Leaving help by BACK_KEY or ONLINE_HELP_HIDE returns to the screen
 * that opened it, picked by which SESSION bundle key is present: ONLINE_HELP_FROM_MODE leads to
 * the mode UI and ONLINE_HELP_FROM_SETTING to the opened settings state. Each exit clears the key
 * it matched, and this code only reads and clears those keys.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.runnables.BundleHasKeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleKeyRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;

/**
 * This camera FSM state handles ONLINE_HELP events.
 */

public class OnlineHelpStates implements iCameraState {

    /**
     * The OPEN and OPENED keys are two-part keys that start with the ONLINE_HELP key, matching
     * their place as child states under ONLINE_HELP.
     */
    public static final StateKey ONLINE_HELP_KEY = new StateKey(StateKey.Key.ONLINE_HELP);
    public static final StateKey ONLINE_HELP_OPEN_KEY =
        new StateKey(StateKey.Key.ONLINE_HELP, StateKey.Key.OPEN);
    public static final StateKey ONLINE_HELP_OPENED_KEY =
        new StateKey(StateKey.Key.ONLINE_HELP, StateKey.Key.OPENED);

    /**
     * Configure Online help states.
     * @param builder FSM builder.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {

        // The parent holds the transitions shared across help. ERROR stores the error before
        // moving to ERROR, and CLOSE_APP and INACTIVE_TIMEOUT hand over to Main's lifecycle
        // states. If neither origin key is in SESSION, both BACK_KEY guards fail. Each origin key
        // is cleared in doAfter, after the guard has read it, so a later help visit does not see a
        // stale origin. The settings route also stores the ONLINE_HELP use case first.
        CameraState state = CameraState.builder()
            .state(ONLINE_HELP_KEY)
            .transition(CameraTransition.builder()
                            .event(Trigger.Event.ERROR)
                            .to(ErrorState.ERROR_KEY)
                            .doBefore(new StoreErrorRunnable())
                            .build())
            // Navigation event transitions.
            .transition(CameraTransition.builder()
                .event(Trigger.Event.CLOSE_APP)
                .to(Main.CLOSE_KEY)
                .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.INACTIVE_TIMEOUT)
                .to(Main.INACTIVITY_KEY)
                .build())

            .transition(CameraTransition.builder()
                .event(Trigger.Event.BACK_KEY)
                .guard(new BundleHasKeyGuardRunnable(
                    FsmContext.BundleType.SESSION,
                    "ONLINE_HELP_FROM_MODE"))
                .to(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .doAfter(new ClearBundleKeyRunnable(FsmContext.BundleType.SESSION,
                        "ONLINE_HELP_FROM_MODE"))
                .build())

            .transition(CameraTransition.builder()
                .event(Trigger.Event.BACK_KEY)
                .guard(new BundleHasKeyGuardRunnable(
                    FsmContext.BundleType.SESSION,
                    "ONLINE_HELP_FROM_SETTING"))
                .to(SettingsStates.SETTINGS_OPENED_KEY)
                .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.ONLINE_HELP))
                .doAfter(new ClearBundleKeyRunnable(FsmContext.BundleType.SESSION,
                        "ONLINE_HELP_FROM_SETTING"))
                .build())

            .build();

        // The state is registered before the variable is reassigned, because the next builder
        // passes this same object to parent().
        builder.addState(state);

        // ONLINE_HELP Open.
        state = CameraState.builder()
            .state(ONLINE_HELP_OPEN_KEY)
            .parent(state)
            .transition(CameraTransition.builder()
                .event(Trigger.Event.ONLINE_HELP_OPEN_FINISHED)
                .to(ONLINE_HELP_OPENED_KEY)
                .build())

            .transition(CameraTransition.builder()
                .event(Trigger.Event.ONLINE_HELP_HIDE)
                .guard(new BundleHasKeyGuardRunnable(
                    FsmContext.BundleType.SESSION,
                    "ONLINE_HELP_FROM_MODE"))
                .to(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .doAfter(new ClearBundleKeyRunnable(FsmContext.BundleType.SESSION,
                        "ONLINE_HELP_FROM_MODE"))
                .build())

            .transition(CameraTransition.builder()
                .event(Trigger.Event.ONLINE_HELP_HIDE)
                .guard(new BundleHasKeyGuardRunnable(
                    FsmContext.BundleType.SESSION,
                    "ONLINE_HELP_FROM_SETTING"))
                .to(SettingsStates.SETTINGS_OPENED_KEY)
                .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.ONLINE_HELP))
                .doAfter(new ClearBundleKeyRunnable(FsmContext.BundleType.SESSION,
                        "ONLINE_HELP_FROM_SETTING"))
                .build())

            .build();

        // OPEN, now registered, becomes OPENED's parent. OPEN and OPENED each declare the same two
        // ONLINE_HELP_HIDE routes, so hiding help returns to its origin from either child.
        builder.addState(state);

        // ONLINE_HELP Opened.
        state = CameraState.builder()
            .state(ONLINE_HELP_OPENED_KEY)
            .parent(state)

            .transition(CameraTransition.builder()
                .event(Trigger.Event.ONLINE_HELP_HIDE)
                .guard(new BundleHasKeyGuardRunnable(
                    FsmContext.BundleType.SESSION,
                    "ONLINE_HELP_FROM_MODE"))
                .to(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .doAfter(new ClearBundleKeyRunnable(FsmContext.BundleType.SESSION,
                        "ONLINE_HELP_FROM_MODE"))
                .build())

            .transition(CameraTransition.builder()
                .event(Trigger.Event.ONLINE_HELP_HIDE)
                .guard(new BundleHasKeyGuardRunnable(
                    FsmContext.BundleType.SESSION,
                    "ONLINE_HELP_FROM_SETTING"))
                .to(SettingsStates.SETTINGS_OPENED_KEY)
                .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.ONLINE_HELP))
                .doAfter(new ClearBundleKeyRunnable(FsmContext.BundleType.SESSION,
                        "ONLINE_HELP_FROM_SETTING"))
                .build())

            .transition(CameraTransition.builder()
                .event(Trigger.Event.ONLINE_HELP_READING)
                .build())

            .build();

        // OPENED declares ONLINE_HELP_READING with no target and no action, so that event does not
        // move the FSM out of OPENED.
        builder.addState(state);

    }
}
