/*
 * Builds the top-bar part of the camera state machine: a parent state holding shared transitions,
 * an idle child that reacts to top-bar events, and an update child that applies a setting change
 * to the preview. Other states enter it through getEntryTransitions, which stores the caller's
 * state key in the HISTORY bundle and the event payload in the TOP_BAR bundle;
 * IsVideoRecordingGuardRunnable later reads that stored key. Closing, back, or a finished preview
 * update lead to HistoryState.HISTORY_KEY. A TOP_BAR_UPDATE is routed by TopBarGuardRunnable flags
 * either to the update child or to a mode change; helper runnables first write the use case, the
 * update type and, for the pro toggle, the target mode into context bundles.
 */
package com.motorola.camera.fsm.camera.states;

import android.hardware.camera2.params.MeteringRectangle;
import android.os.Bundle;

import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.TopBarGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.UpdatePreviewRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.fsm.camera.subfsms.RoiStateMachine;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Objects;

public class TopBarStates implements iCameraState{

    /**
     * The idle and update keys extend this key with a second sub-key.
     */
    public static final StateKey TOP_BAR_KEY = new StateKey(StateKey.Key.TOP_BAR);
    public static final StateKey TOP_BAR_IDLE_KEY = new StateKey(StateKey.Key.TOP_BAR, StateKey.Key.IDLE);
    public static final StateKey TOP_BAR_UPDATE_KEY = new StateKey(StateKey.Key.TOP_BAR, StateKey.Key.UPDATE);

    @Override
    public void configure(CameraFsm.Builder builder) {
        // Both children name this state as their parent. Leaving it clears the TOP_BAR bundle. The
        // two STORAGE_CHANGED transitions are told apart by the MediaMountedGuardRunnable flag,
        // and the permission route adds StoragePermissionGuardRunnable in a guard list. The MCF
        // scene and skip-pattern transitions have no target and turn off the change event, so they
        // only run their McfStateMachine runnable.
        CameraState topBar = CameraState.builder()
                .state(TOP_BAR_KEY)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.TOP_BAR, true))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STORAGE_CHANGED)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STORAGE_CHANGED)
                        .to(SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new MediaMountedGuardRunnable(true))
                                .add(new StoragePermissionGuardRunnable())
                                .build()
                        )
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_SCENE_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SceneUpdateRunnable())
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MCF_SKIP_PATTERN_UPDATE)
                        .fireChangeEvent(false)
                        .doBefore(new McfStateMachine.SkipPatternUpdateRunnable())
                        .build()
                )
                .build();

        // The parent is built and added first because both children take this built object in
        // parent().
        builder.addState(topBar);

        // TOP_BAR_OPEN while already open has no target and only re-stores the payload into the
        // TOP_BAR bundle. Five TOP_BAR_UPDATE transitions differ only in their TopBarGuardRunnable
        // flags. The (false, false) case goes to the update child; the other four go to
        // MODE_CHANGE_KEY with TOP_BAR_CHANGE, MONO_SWITCH, pro-mode or MODE_SWITCH data stored
        // first. A media-control camera switch needs SwitchGuardRunnable(true) and a history state
        // that is not video capture or pause.
        builder.addState(CameraState.builder()
                .state(TOP_BAR_IDLE_KEY)
                .parent(topBar)
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_OPEN)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.TOP_BAR))
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_CLOSE)
                        .to(HistoryState.HISTORY_KEY)
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_UPDATE)
                        .to(TopBarStates.TOP_BAR_UPDATE_KEY)
                        .guard(new TopBarGuardRunnable(false, false))
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.TOP_BAR))
                        .build()
                )
                .transition((CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_UPDATE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new TopBarGuardRunnable(false, true))
                        .doBefore(new StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase.TOP_BAR_CHANGE))
                        .build()
                ))
                .transition((CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_UPDATE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new TopBarGuardRunnable(true, false))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.MONO_SWITCH))
                        .build()
                ))
                .transition((CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_UPDATE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new TopBarGuardRunnable(false, false, true))
                        .doBefore(new StoreProModeUpdateRunnable(Constants.UseCase.MODE_SWITCH))
                        .build()
                ))
                .transition((CameraTransition.builder()
                        .event(Trigger.Event.TOP_BAR_UPDATE)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new TopBarGuardRunnable(false, false, false, true))
                        .doBefore(new StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase.MODE_SWITCH))
                        .build()
                ))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MEDIA_CONTROL_SWITCH_CAMERA)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard((new GuardedTransitionListRunnable.Builder()
                                .add(new SwitchGuardRunnable(true))
                                .add(new IsVideoRecordingGuardRunnable(false))
                                .build()
                        ))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.BACK_KEY)
                        .to(HistoryState.HISTORY_KEY)
                        .build()
                )
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SETTINGS_LIST_OPENED)
                        .to(SettingsStates.SETTINGS_OPEN_KEY)
                        .build()
                )
                .build()
        );

        // The update child runs UpdatePreviewForTopbarRunnable as its always-code and waits for
        // SET_REPEATING_COMPLETE before returning to history.
        builder.addState(CameraState.builder()
                .state(TOP_BAR_UPDATE_KEY)
                .parent(topBar)
                .alwaysCode(new UpdatePreviewForTopbarRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build()
                )
                .build()
        );
    }

    /**
     * The caller passes its own state key as start. Its string form is stored under HISTORY_STATE,
     * where IsVideoRecordingGuardRunnable compares it with the video capture and pause keys. The
     * TOP_BAR_OPEN payload is also stored in the TOP_BAR bundle, as the idle child does on a
     * repeat open.
     */
    public static CameraTransition getEntryTransitions(StateKey start) {
        return CameraTransition.builder()
                .event(Trigger.Event.TOP_BAR_OPEN)
                .to(TOP_BAR_IDLE_KEY)
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                FsmContext.BundleType.HISTORY,
                                "HISTORY_STATE",
                                start.toString()
                        ))
                        .add(new StoreEventBundleRunnable(FsmContext.BundleType.TOP_BAR))
                        .build()
                )
                .build();
    }

    /**
     * Adds to the superclass's use-case storage by copying SETTING_UPDATE_TYPE from the event
     * payload into the SETTINGS bundle. The payload must be a Bundle or the cast throws
     * ClassCastException; a missing entry is copied as null.
     */
    private static class StoreUpdateTypeAndUseCaseRunnable extends StoreModeUseCaseRunnable {
        public StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase useCase) {
            super(useCase);
        }

        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object object) {
            super.run(stateKey, fsmContext, object);
            Bundle updateTypeBundle = (Bundle) object;
            fsmContext.getBundle(FsmContext.BundleType.SETTINGS).putSerializable(
                    "SETTING_UPDATE_TYPE",
                    updateTypeBundle.getSerializable("SETTING_UPDATE_TYPE")
            );
        }
    }

    /**
     * Adds the target mode to what its superclass stores: the pro toggle plus the macro flag pick
     * one of four mode numbers, written under MODE in the MODE bundle.
     */
    private static class StoreProModeUpdateRunnable extends StoreUpdateTypeAndUseCaseRunnable {
        public StoreProModeUpdateRunnable(Constants.UseCase useCase) {
            super(useCase);
        }

        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object object) {
            super.run(stateKey, fsmContext, object);
            Setting mode = SettingsManager.get(SettingsManager.TOP_BAR_PRO);
            boolean isMacro = SettingsHelper.isMacroPhotoMode();
            int newMode;
            // The setting value is cast to int, so it must hold an Integer. Example: value 1 with
            // macro on gives 27, and with macro off gives 4, both mapped by getIdleStateKey to
            // PRO_PHOTO_IDLE_KEY. Any other value gives 25 or 0, both mapped to PHOTO_IDLE_KEY.
            if (1 == (int)mode.getValue()) {
                newMode = isMacro ? 27 : 4;
            } else {
                newMode = isMacro ? 25 : 0;
            }
            fsmContext.getBundle(FsmContext.BundleType.MODE).putInt(
                    "MODE",
                    newMode
            );
        }
    }

    /**
     * Passes when "recording" matches the expected flag, where recording means the top bar was
     * opened from VIDEO_CAPTURING_KEY or VIDEO_PAUSED_KEY. With false, as used for the
     * media-control switch, a top bar opened during recording blocks the switch.
     */
    private static class IsVideoRecordingGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
        private boolean mIsVideoRecording;

        private IsVideoRecordingGuardRunnable(boolean isVideoRecording) {
            mIsVideoRecording = isVideoRecording;
        }
        @Override
        public boolean canTransition(FsmContext fsmContext, Object object) {
            Bundle bundle = fsmContext.getBundle(FsmContext.BundleType.HISTORY);
            String historyState = bundle.getString("HISTORY_STATE");
            // If HISTORY_STATE is absent the string is null, both equals checks are false, and the
            // state counts as not recording.
            boolean isVideoCapturing = VideoStates.VIDEO_CAPTURING_KEY.toString().equals(historyState);
            boolean isVideoPaused = VideoStates.VIDEO_PAUSED_KEY.toString().equals(historyState);

            return mIsVideoRecording == (isVideoCapturing || isVideoPaused);
        }
    }

    private static class UpdatePreviewForTopbarRunnable extends UpdatePreviewRunnable {
        @Override
        public void run(StateKey stateKey, FsmContext fsmContext, Object object) {
            // The payload's SETTING string names the changed setting. Objects.equals below also
            // handles a null key without throwing.
            SettingsManager.Key key = SettingsManager.getKey(((Bundle)object).getString("SETTING"));
            // A FACE_BEAUTY change first resets exposure and metering. Exposure compensation goes
            // back to its default in both the setting and ExposureStateMachine, the ROI
            // sub-machine is reset, DTFE is turned off, and ROI returns to the default rectangles.
            if (Objects.equals(key, SettingsManager.FACE_BEAUTY)) {
                int defaultAeCompensation = (int)SettingsManager.get(SettingsManager.AE_COMPENSATION).getDefaultValue();
                SettingsManager.set(SettingsManager.AE_COMPENSATION,  defaultAeCompensation);
                ExposureStateMachine.setExposureCompensation(fsmContext, defaultAeCompensation);
                RoiStateMachine roiStateMachine = (RoiStateMachine) fsmContext.getSubStateMachine(FsmContext.SubStateMachineType.ROI);
                roiStateMachine.resetState();
                SettingsManager.set(SettingsManager.DTFE, false);
                SettingsManager.set(SettingsManager.ROI, SettingsManager.DEFAULT_ROI_RECT.toArray(new MeteringRectangle[0]));
            }
            // The superclass preview update runs for every setting, after any reset above.
            super.run(stateKey, fsmContext, object);
        }
    }
}
