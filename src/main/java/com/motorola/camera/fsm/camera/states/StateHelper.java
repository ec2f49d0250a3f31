/*
 * Groups the camera state machine's state keys into named phases (app init, camera open, mode
 * init, mode teardown, idle, app closing, first use) and offers predicates that tell whether a
 * ChangeEvent enters or leaves one of those phases. It also builds per-mode transitions into idle:
 * getIdleTransitions makes one guarded CameraTransition per mode, getIdleStateKey supplies each
 * target, and at runtime IsModeGuardRunnable lets only the transition for the current mode pass.
 * The key collections are filled once in the static initializer and cannot be modified afterwards.
 * App init and camera switch share one key set and are told apart by the use case stored in the
 * FsmContext.
 */
package com.motorola.camera.fsm.camera.states;

import androidx.annotation.NonNull;

import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.PanoStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.modes.ProPhotoStates;
import com.motorola.camera.fsm.camera.states.modes.TextModeStates;
import com.motorola.camera.fsm.camera.states.modes.UltraWidePhotoStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.modes.WideSelfieStates;
import com.motorola.camera.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StateHelper {

    /**
     * The camera-switch helpers reuse this same collection, so its predicates also check the use
     * case in the context.
     */
    public static final Collection<StateKey> STATE_KEYS_APP_INIT = Collections.singletonList(
            CameraModeSwitch.MODE_KEY
    );

    public static final Collection<StateKey> STATE_KEYS_CAMERA_OPEN = Collections.singletonList(
            CameraModeSwitch.MODE_OPEN_CAMERA_KEY
    );

    /**
     * Entering is tested on the wait-for-surfaces key and exiting on the mode key, so entering
     * MODE_KEY alone does not count as entering mode init.
     */
    public static final Collection<StateKey> STATE_KEYS_MODE_INIT;

    public static final Collection<StateKey> STATE_KEYS_MODE_TEARDOWN = Collections.singletonList(
            CameraModeSwitch.MODE_TEARDOWN_KEY
    );

    /**
     * Holds every key getIdleStateKey can return, so isEnteringIdle and isExitingIdle match any
     * idle state reached through getIdleTransitions; an idle key added there must be added here
     * too.
     */
    public static final Collection<StateKey> STATE_KEYS_IDLE;

    /**
     * Error and close states both count as the app closing.
     */
    public static final Collection<StateKey> STATE_KEYS_APP_CLOSING;

    public static final Collection<StateKey> STATE_KEYS_FIRST_USE;

    static {
        // The variable is reassigned to a fresh list for each constant, so no two constants share
        // a backing list.
        List<StateKey> list = new ArrayList<>(2);
        list.add(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY);
        list.add(CameraModeSwitch.MODE_KEY);
        STATE_KEYS_MODE_INIT = Collections.unmodifiableList(list);

        list = new ArrayList<>(8);
        list.add(PanoStates.PANO_IDLE_KEY);
        list.add(WideSelfieStates.LENOVO_SELFIE_IDLE_KEY);
        list.add(PhotoStates.PHOTO_IDLE_KEY);
        list.add(ProPhotoStates.PRO_PHOTO_IDLE_KEY);
        list.add(UltraWidePhotoStates.ULTRA_WIDE_PHOTO_IDLE_KEY);
        list.add(VideoStates.VIDEO_IDLE_KEY);
        list.add(TextModeStates.TEXT_IDLE_KEY);
        list.add(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY);
        STATE_KEYS_IDLE = Collections.unmodifiableList(list);

        list = new ArrayList<>(2);
        list.add(ErrorState.ERROR_KEY);
        list.add(Main.CLOSE_KEY);
        STATE_KEYS_APP_CLOSING = Collections.unmodifiableList(list);

        list = new ArrayList<>(8);
        list.add(FirstUseStates.FIRST_USE_DTFE_KEY);
        list.add(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY);
        list.add(FirstUseStates.FIRST_USE_DEPTH_PHOTO_KEY);
        list.add(FirstUseStates.FIRST_USE_SEGMENTATION_PHOTO_KEY);
        list.add(FirstUseStates.FIRST_USE_MONO_PHOTO_KEY);
        list.add(FirstUseStates.FIRST_USE_PANORAMA_KEY);
        list.add(FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY);
        list.add(FirstUseStates.FIRST_USE_SELFIE_PORTRAIT_KEY);
        list.add(FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY);
        list.add(FirstUseStates.FIRST_USE_SINGLE_BOKEH_KEY);
        list.add(FirstUseStates.HELP_MODE_INFO_KEY);
        list.add(FirstUseStates.FIRST_USE_CLI_KEY);
        STATE_KEYS_FIRST_USE = Collections.unmodifiableList(list);

    }

    /**
     * All transitions share one event and differ only in guard and target. Example: modes {0, 2}
     * yield a transition to PHOTO_IDLE_KEY guarded by mode 0 and one to PANO_IDLE_KEY guarded by
     * mode 2. An empty collection gives an empty list, a null element throws NullPointerException
     * when it is unboxed, and an unknown mode throws while the list is built rather than when the
     * event arrives. The two-argument overload passes null for doBefore and action.
     */
    static List<CameraTransition> getIdleTransitions(@NonNull Trigger.Event event,
                                                     @NonNull Collection<Integer> modes,
                                                     CameraRunnable doBefore,
                                                     CameraRunnable action) {
        List<CameraTransition> idleTransitions = new ArrayList<>(modes.size());
        for (int mode : modes) {
            idleTransitions.add(
                    CameraTransition.builder().event(event)
                    .guard(new IsModeGuardRunnable(mode))
                            .to(getIdleStateKey(mode))
                    .doBefore(doBefore)
                    .doAfter(action)
                    .build()
            );
        }
        return idleTransitions;
    }

    static List<CameraTransition> getIdleTransitions(@NonNull Trigger.Event event,
                                                     @NonNull Collection<Integer> modes) {
        return getIdleTransitions(event, modes, null, null);
    }

    /**
     * Several mode numbers share one idle state: for example, 0, 6 and 25 all give PHOTO_IDLE_KEY,
     * and 4 and 27 both give PRO_PHOTO_IDLE_KEY. Any number not listed throws RuntimeException.
     */
    private static StateKey getIdleStateKey(int mode) {
        switch (mode) {
            case 0:
            case 6:
            case 7:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
                return PhotoStates.PHOTO_IDLE_KEY;
            case 1:
            case 8:
            case 10:
            case 13:
            case 15:
            case 20:
            case 22:
            case 26:
                return VideoStates.VIDEO_IDLE_KEY;
            case 2:
                return PanoStates.PANO_IDLE_KEY;
            case 3:
                return VideoStates.VIDEO_IDLE_KEY;
            case 4:
            case 27:
                return ProPhotoStates.PRO_PHOTO_IDLE_KEY;
            case 5:
                return UltraWidePhotoStates.ULTRA_WIDE_PHOTO_IDLE_KEY;
            case 9:
                return WideSelfieStates.LENOVO_SELFIE_IDLE_KEY;
            case 14:
                return TextModeStates.TEXT_IDLE_KEY;
            case 19:
                return CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY;
            default:
                throw new RuntimeException("Unsupported mode:" + mode);
        }
    }

    public static Collection<StateKey> getAppInitStateKeys() {
        return STATE_KEYS_APP_INIT;
    }

    /**
     * Leaving the shared key counts as leaving app init only when the context's use case is
     * CAMERA_INIT; under CAMERA_SWITCH, isExitingCameraSwitch matches instead.
     */
    public static boolean isExitingAppInit(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isExiting(STATE_KEYS_APP_INIT) &&
                CameraModeSwitch.isUseCase(changeEvent.getContext(), Constants.UseCase.CAMERA_INIT);
    }

    public static Collection<StateKey> getCameraOpenKeys() {
        return STATE_KEYS_CAMERA_OPEN;
    }

    public static boolean isExitingCameraOpen(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isExiting(STATE_KEYS_CAMERA_OPEN);
    }

    public static Collection<StateKey> getModeInitKeys() {
        return STATE_KEYS_MODE_INIT;
    }

    /**
     * Only the first of the two mode-init keys marks entry.
     */
    public static boolean isEnteringModeInit(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isEntering(CameraModeSwitch.MODE_WAIT_FOR_SURFACES_KEY);
    }

    /**
     * Only the last mode-init key marks exit, so leaving the wait-for-surfaces key does not count.
     */
    public static boolean isExitingModeInit(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isExiting(CameraModeSwitch.MODE_KEY);
    }

    public static Collection<StateKey> getModeTeardownKeys() {
        return STATE_KEYS_MODE_TEARDOWN;
    }

    public static boolean isEnteringModeTeardown(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isEntering(CameraModeSwitch.MODE_TEARDOWN_KEY);
    }

    public static boolean isExitingModeTeardown(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isExiting(CameraModeSwitch.MODE_TEARDOWN_KEY);
    }

    public static Collection<StateKey> getCameraSwitchKeys() {
        return STATE_KEYS_APP_INIT;  // CameraInit and CameraSwitch use CameraModeSwitch
    }

    /**
     * Uses the same key set as app init, so the CAMERA_SWITCH use case is what separates a switch
     * from the first initialisation.
     */
    public static boolean isEnteringCameraSwitch(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isEntering(STATE_KEYS_APP_INIT) &&
                CameraModeSwitch.isUseCase(changeEvent.getContext(), Constants.UseCase.CAMERA_SWITCH);
    }

    public static boolean isExitingCameraSwitch(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isExiting(STATE_KEYS_APP_INIT) &&
                CameraModeSwitch.isUseCase(changeEvent.getContext(), Constants.UseCase.CAMERA_SWITCH);
    }

    public static Collection<StateKey> getIdleKeys() {
        return STATE_KEYS_IDLE;
    }

    public static boolean isEnteringIdle(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isEntering(STATE_KEYS_IDLE);
    }

    public static boolean isExitingIdle(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isExiting(STATE_KEYS_IDLE);
    }

    public static Collection<StateKey> getAppClosingKeys() {
        return STATE_KEYS_APP_CLOSING;
    }

    public static boolean isEnteringAppClosing(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isEntering(STATE_KEYS_APP_CLOSING);
    }

    public static boolean isExitingAppClosing(ChangeEvent<StateKey, FsmContext> changeEvent) {
        return changeEvent.isExiting(STATE_KEYS_APP_CLOSING);
    }

    public static Collection<StateKey> getFirstUseKeys() {
        return STATE_KEYS_FIRST_USE;
    }

    /**
     * Ignores both the context and the payload. Its result depends only on the mode setting at the
     * moment the event is handled.
     */
    private static class IsModeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

        final int mMode;

        private IsModeGuardRunnable(int mode) {
            mMode = mode;
        }

        @Override
        public boolean canTransition(FsmContext context, Object object) {
            return SettingsHelper.isCurrentMode(mMode);
        }
    }
}
