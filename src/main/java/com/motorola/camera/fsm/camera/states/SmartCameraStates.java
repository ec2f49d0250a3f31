/*
 * Registers the Smart Camera parent state and four child states, all built with one shared parent.
 * That parent handles CLOSE_APP, the EXIT_SMART_CAMERA and SMART_CANCEL_BUTTON returns to idle,
 * and the inactivity timeout. When the flow is left, the reason is recorded in the SMART_CAMERA
 * bundle under RETURN_ACTION as CANCEL, BACK_BUTTON, TOUCH_OUTSIDE, RETRY or CAMERA_TIMEOUT, and
 * the parent's exit code clears that bundle. The action UI and processing states open the terms
 * screen after saving their own key as HISTORY_STATE, and every exit listed on the terms screen
 * goes to HistoryState.HISTORY_KEY.
 */
package com.motorola.camera.fsm.camera.states;

import com.motorola.camera.analytics.AlwaysAwareData;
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
import com.motorola.camera.fsm.camera.states.runnables.StoreSerializableBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.settings.SettingsManager;

/**
 * The purpose of this class to define the states associated with the
 * Smart Camera feature.
 */
public class SmartCameraStates implements iCameraState {
    private static final String TAG = CameraModeSwitch.class.getSimpleName();

    /**
     * Represents the state associated with the high-level Smart Camera feature.
     */
    public static final StateKey SMART_CAMERA_KEY =
            new StateKey(StateKey.Key.SMART_CAMERA);

    /**
     * Represents the state associated with the Smart Camera action bar UIs.
     */
    public static final StateKey SMART_CAMERA_ACTIONS_UI_KEY =
            new StateKey(StateKey.Key.SMART_CAMERA, StateKey.Key.SMART_CAMERA_ACTIONS_UI);

    /**
     * Represents the state associated with the terms and conditions screen.
     */
    public static final StateKey SMART_CAMERA_TERMS_KEY =
            new StateKey(StateKey.Key.SMART_CAMERA, StateKey.Key.SMART_CAMERA_TERMS);

    /**
     * Represents the state when no results are returned.
     */
    public static final StateKey SMART_CAMERA_NO_RESULTS_KEY = new StateKey(
            StateKey.Key.SMART_CAMERA, StateKey.Key.SMART_CAMERA_NO_RESULTS);

    /**
     * This is the SmartCamera state when the image is being processed.
     */
    public static final StateKey SMART_CAMERA_PROCESSING_KEY = new StateKey(
            StateKey.Key.SMART_CAMERA, StateKey.Key.SMART_CAMERA_PROCESSING);

    @Override
    public void configure(CameraFsm.Builder builder) {
        // Holds the handlers shared by every child. For SMART_CANCEL_BUTTON, getIdleTransitions
        // receives the event, the mode list, null and a runnable that records CANCEL.
        // EXIT_SMART_CAMERA gets only the event and mode list, so no RETURN_ACTION is written here
        // for it. The timeout transition records CAMERA_TIMEOUT in its after step, once the move
        // to the inactivity state has been made.
        final CameraState smartState = CameraState.builder()
                .state(SMART_CAMERA_KEY)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.EXIT_SMART_CAMERA, SettingsManager.MODE_VALUES))
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.SMART_CANCEL_BUTTON, SettingsManager.MODE_VALUES, null,
                        new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                "RETURN_ACTION", AlwaysAwareData.Actions.CANCEL)))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .doAfter(new CameraListRunnable.Builder()
                                .add(new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                        "RETURN_ACTION",
                                        AlwaysAwareData.Actions.CAMERA_TIMEOUT))
                                .build()
                        )
                        .build())
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.SMART_CAMERA))
                .build();

        // smartState is built once and passed as the parent object of each child below.
        builder.addState(smartState);

        // Repeating LAUNCH_SMART_ACTIONS_UI here goes to idle, while from the processing state the
        // same event opens this state. TERMS_CHECK records this state's key as history, so
        // leaving the terms screen returns here. The Wi-Fi
        // trigger is stored in its own bundle before the move.
        builder.addState(CameraState.builder()
                .state(SMART_CAMERA_ACTIONS_UI_KEY)
                .parent(smartState)
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.BACK_KEY, SettingsManager.MODE_VALUES, null,
                        new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                "RETURN_ACTION", AlwaysAwareData.Actions.BACK_BUTTON)))
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.LAUNCH_SMART_ACTIONS_UI, SettingsManager.MODE_VALUES))
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.SINGLE_TAP_UP, SettingsManager.MODE_VALUES, null,
                        new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                "RETURN_ACTION", AlwaysAwareData.Actions.TOUCH_OUTSIDE)))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TERMS_CHECK)
                        .to(SMART_CAMERA_TERMS_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                        "HISTORY_STATE", SMART_CAMERA_ACTIONS_UI_KEY
                                                .toString()))
                                .add(new StoreTermSettingRunnable())
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ALWAYS_AWARE_CONNECT_WIFI)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.WIFI))
                        .to(AlwaysAwareStates.CONNECT_WIFI_KEY)
                        .build())
                .build());

        // BACK_KEY, TERMS_ACCEPTED and TERMS_DENIED all go to HistoryState.HISTORY_KEY. No
        // runnable is attached to any of them here, so this state records neither the accept nor
        // the deny outcome.
        builder.addState(CameraState.builder()
                .state(SMART_CAMERA_TERMS_KEY)
                .parent(smartState)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TERMS_ACCEPTED)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TERMS_DENIED)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());

        // Back and retry return to idle with BACK_BUTTON or RETRY stored as RETURN_ACTION. A
        // repeated NO_RESULTS re-enters this same state.
        builder.addState(CameraState.builder()
                .state(SMART_CAMERA_NO_RESULTS_KEY)
                .parent(smartState)
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.BACK_KEY, SettingsManager.MODE_VALUES, null,
                        new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                "RETURN_ACTION", AlwaysAwareData.Actions.BACK_BUTTON)))
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.SMART_RETRY_BUTTON, SettingsManager.MODE_VALUES, null,
                        new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                "RETURN_ACTION", AlwaysAwareData.Actions.RETRY)))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.NO_RESULTS)
                        .to(SMART_CAMERA_NO_RESULTS_KEY)
                        .build())
                .build());

        // Back, tap-outside and TERMS_CHECK behave as in the action UI state, but this state's own
        // key is saved as history. A repeated LAUNCH_SMART_PROCESSING returns to idle,
        // LAUNCH_SMART_ACTIONS_UI opens the action UI, and NO_RESULTS opens the no-results screen.
        builder.addState(CameraState.builder()
                .state(SMART_CAMERA_PROCESSING_KEY)
                .parent(smartState)
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.BACK_KEY, SettingsManager.MODE_VALUES, null,
                        new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                "RETURN_ACTION", AlwaysAwareData.Actions.BACK_BUTTON)))
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.LAUNCH_SMART_PROCESSING, SettingsManager.MODE_VALUES))
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.SINGLE_TAP_UP, SettingsManager.MODE_VALUES, null,
                        new StoreSerializableBundleRunnable(FsmContext.BundleType.SMART_CAMERA,
                                "RETURN_ACTION", AlwaysAwareData.Actions.TOUCH_OUTSIDE)))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TERMS_CHECK)
                        .to(SMART_CAMERA_TERMS_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                                        "HISTORY_STATE", SMART_CAMERA_PROCESSING_KEY
                                                .toString()))
                                .add(new StoreTermSettingRunnable())
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LAUNCH_SMART_ACTIONS_UI)
                        .to(SMART_CAMERA_ACTIONS_UI_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.NO_RESULTS)
                        .to(SMART_CAMERA_NO_RESULTS_KEY)
                        .build())
                .build());
    }

    /**
     * Runs in the before step of both TERMS_CHECK transitions, after the history key is stored. It
     * copies the data object passed to run into the SMART_CAMERA bundle under SETTING. That object
     * must be a String or null, since any other type fails the cast with a ClassCastException. The
     * value sits in the same bundle that the parent state's exit code clears.
     */
    public static class StoreTermSettingRunnable extends CameraRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object data) {
            super.run(stateKey, fsmContext, data);
            fsmContext.getBundle(FsmContext.BundleType.SMART_CAMERA).putString("SETTING", (String) data);
        }
    }
}
