/*
 * Tracks which MCF scene and flash expectation apply to captures, deriving them from settings,
 * lux, camera mode and exposure state. updateSceneMode computes a wanted scene into sWaitingScene.
 * That scene is promoted to sCurrentScene only when no capture holds the lock and the MCF state
 * machine allows stream changes. Promotion notifies MCF listeners, re-applies the scene to every
 * streaming request and sends a full-frame config trigger. lockCurrentScene and unlockCurrentScene
 * bracket a capture so the scene stays fixed, and entering mode init resets all three static
 * fields under the class monitor.
 */
package com.motorola.camera.mcfmanagers;

import static com.motorola.camera.mcf.Mcf.SceneMode.DEPTH_RENDER;
import static com.motorola.camera.mcf.Mcf.SceneMode.HDR_BOKEH;
import static com.motorola.camera.mcf.Mcf.SceneMode.HDR_PLUS;
import static com.motorola.camera.mcf.Mcf.SceneMode.NORMAL;
import static com.motorola.camera.mcf.Mcf.SceneMode.SF_BOKEH;

import com.motorola.camera.IqConfigManager;
import com.motorola.camera.IqConfigManager.SceneOverrideSetting;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.RequestWrapper;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.PhotoMode;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * This class is an internal hub of Scene related work that deals with snapshot/burst shots.
 */
public class SceneModeManager extends StateChangeListener {

    /**
     * Scene applied to streaming and captures; replaced as a whole, never mutated, since
     * SceneFlashPair fields are final.
     */
    public static SceneFlashPair sCurrentScene = new SceneFlashPair(NORMAL, false);
    /**
     * Latest requested scene; differs from sCurrentScene while a change is pending because of the
     * capture lock or because stream setup cannot change yet.
     */
    public static SceneFlashPair sWaitingScene = new SceneFlashPair(NORMAL, false);
    /**
     * While true, updateSceneMode only records sWaitingScene and promotion waits for
     * unlockCurrentScene.
     */
    public static boolean sSceneLockedForCapture;

    /**
     * Branches are tested in order and the first match wins: ready single bokeh, then MFNR modes
     * (lux-based override, then HDR pro), then mode 33, then mode 6. The video check runs last and
     * overrides any of them.
     */
    public static Mcf.SceneMode getModeSpecificScene(Mcf.SceneMode mode,
                                                     boolean isFlash, boolean isCliDisplay) {
        if (SettingsHelper.isSingleBokehMode() && SettingsHelper.isDepthShotReady()) {
            // HDR bokeh needs both an HDR incoming scene and support on this display; an HDR
            // request on an unsupported display gives SF_BOKEH.
            boolean isHdr = mode.isHdr() && SettingsHelper.isMcfHdrScBokehSupported(isCliDisplay);
            mode = isHdr ? HDR_BOKEH : SF_BOKEH;
        } else if (SettingsHelper.isMfnrEnabledForCurrentMode()) {
            // Overrides are looked up only when the config has them; flash picks the "flash"
            // bucket before the HDR setting is consulted.
            if (IqConfigManager.getInstance().mHasSceneOverrides) {
                SceneOverrideSetting setting;
                if (isFlash) {
                    ArrayList<SceneOverrideSetting> bucket = IqConfigManager.getInstance().
                            mSceneOverrides.get("flash");
                    setting = IqConfigManager.getSettingFromListForLux(bucket);
                } else {
                    // Values 0 and 1 pick fixed buckets; any other value is treated as auto, where
                    // the bucket depends on whether the incoming scene is HDR.
                    switch ((Integer) SettingsManager.get(SettingsManager.HDR).mValue) {
                        case 0: {
                            ArrayList<SceneOverrideSetting> bucket = IqConfigManager.getInstance().
                                    mSceneOverrides.get("hdr_off");
                            setting = IqConfigManager.getSettingFromListForLux(bucket);
                            break;
                        }
                        case 1: {
                            ArrayList<SceneOverrideSetting> bucket = IqConfigManager.getInstance().
                                    mSceneOverrides.get("hdr_on");
                            setting = IqConfigManager.getSettingFromListForLux(bucket);
                            break;
                        }
                        default: {
                            if (mode.isHdr()) {
                                ArrayList<SceneOverrideSetting> bucket =
                                        IqConfigManager.getInstance().mSceneOverrides
                                        .get("hdr_auto_on");
                                setting = IqConfigManager.getSettingFromListForLux(bucket);
                            } else {
                                ArrayList<SceneOverrideSetting> bucket =
                                        IqConfigManager.getInstance().mSceneOverrides
                                        .get("hdr_auto_off");
                                setting = IqConfigManager.getSettingFromListForLux(bucket);
                            }
                            break;
                        }
                    }
                }

                // A null lookup result keeps the incoming mode unchanged.
                if (setting != null) {
                    mode = setting.sceneMode;
                }
            }

            // Runs after the override lookup, so HDR pro replaces any override scene.
            if (SettingsHelper.isHdrProMode() == true) {
                boolean debugFrameStack =
                        (Boolean) SettingsManager.get(SettingsManager.DEBUG_QC_MFNR_SINGLE_FRAME).mValue;
                if (debugFrameStack) {
                    mode = Mcf.SceneMode.HAL_FRAME_STACK;
                } else {
                    mode = Mcf.SceneMode.HDR_ADVANCED;
                }
            }
        } else if (SettingsHelper.isCurrentMode(33)) {
            mode = HDR_PLUS;
        } else if (SettingsHelper.isCurrentMode(6)) {
            boolean isHdr = mode.isHdr() && SettingsHelper.isMcfHdrBokehSupported(isCliDisplay);
            mode = isHdr ? HDR_BOKEH : DEPTH_RENDER;
        }

        // Video mode always uses the normal scene
        if(SettingsHelper.isVideoMode()) {
            mode = NORMAL;
        }

        return mode;
    }

    /**
     * Static synchronized, so it holds the SceneModeManager.class monitor; the nested block below
     * re-enters the same monitor.
     */
    public static synchronized void updateSceneMode(Mcf.SceneMode mode, FsmContext context) {
        boolean isFlash;
        boolean useSuperNightMode;
        Mcf.SceneMode modeSpecificSceneMode;

        // Starts from the applied flag; the super night path keeps it, so super night and super
        // portrait scenes inherit the previous flash expectation.
        isFlash = sCurrentScene.mIsFlash;
        if (SettingsHelper.isSuperNightMode() || SettingsHelper.isSuperPortraitMode()) {
            useSuperNightMode = true;
        } else {
            boolean isCliDisplay = context.isCliDisplay();
            int flashSetting = (Integer) SettingsManager.get(SettingsManager.FLASH).mValue;

            // Automatic super night needs mode 0, device support, flash setting 0, low lux, a
            // non-CLI display and the rear camera.
            useSuperNightMode = (SettingsHelper.getCurrentMode() == 0 &&
                    SettingsHelper.isSuperNightSupported() &&
                    flashSetting == 0 &&
                    SettingsHelper.isLuxLowEnoughForSuperNight() &&
                    isCliDisplay == false &&
                    !SettingsManager.isCurrentFrontCamera());
        }

        // Lux is checked again here, so explicit super night or super portrait modes still fall
        // back to the normal path when lux is too high.
        boolean shouldUseSuperNightMode = useSuperNightMode &&
                SettingsHelper.isLuxLowEnoughForSuperNight();


        if (shouldUseSuperNightMode) {
            modeSpecificSceneMode = (SettingsHelper.isSuperPortraitMode()) ?
                    Mcf.SceneMode.SUPER_PORTRAIT : Mcf.SceneMode.SUPER_NIGHT;
        } else {
            // Flash is expected when the requested scene is a flash scene or the HAL would fire
            // flash.
            isFlash = mode.isFlash() || isHalFlash(context);
            modeSpecificSceneMode =
                getModeSpecificScene(mode, isFlash, context.isCliDisplay());
        }

        synchronized (SceneModeManager.class) {
            sWaitingScene = new SceneFlashPair(modeSpecificSceneMode, isFlash);
        }

        // When locked, promotion is deferred to unlockCurrentScene.
        if (!sSceneLockedForCapture) {
            updateCurrentScene(context);
        }
    }

    /**
     * Reports the applied scene, not any pending one.
     */
    public static synchronized boolean isFlashExpected() {
        return sCurrentScene.mIsFlash;
    }

    /**
     * Flash setting 1 always gives true, setting 2 only when the AE state is 4, anything else or a
     * null setting false. Example: setting 2 with no exposure info leaves exposureState null, so
     * the result is false.
     */
    public static boolean isHalFlash(FsmContext context) {
        ExposureStateMachine.ExposureInfo exposureInfo =
                ((ExposureStateMachine) context.mSubStateMachineMap.get(FsmContext.SubStateMachineType.EXPOSURE))
                        .getExposureInfo(SettingsManager.getCurrentCameraId());
        Integer exposureState = null;
        if (exposureInfo != null) {
            exposureState = exposureInfo.mState;
        }

        Integer flashMode = (Integer) SettingsManager.get(SettingsManager.FLASH).mValue;
        // AE state 4: flash required
        boolean flashRequired = exposureState != null && (4 == exposureState);
        return (flashMode != null
                && (1 == flashMode
                || (2 == flashMode && flashRequired)));
    }

    /**
     * Modes with MCF use the tracked scene flag; other modes ask the HAL-based check directly.
     */
    public static boolean isFlashExpected(FsmContext context) {
        return (SettingsHelper.isMcfSupportedByCurrentMode()) ? isFlashExpected() : isHalFlash(context);
    }

    public static synchronized Mcf.SceneMode getCurrentScene() {
        return sCurrentScene.mScene;
    }

    /**
     * Example: if the MCF machine already holds as many non-fast captures as the scene's job limit
     * and no flash is expected, the result is FAST_NORMAL. Single bokeh without a ready depth shot
     * yields NORMAL instead of the stored scene.
     */
    public static synchronized Mcf.SceneMode getNextCaptureScene(FsmContext context) {
        if (SceneModeManager.isFastCapture(context, sCurrentScene.mScene) && !sCurrentScene.mIsFlash) {
            // Flash captures never take the fast path
            return Mcf.SceneMode.FAST_NORMAL;
        }
        return (SettingsHelper.isSingleBokehMode() && !SettingsHelper.isDepthShotReady()) ?
                NORMAL : sCurrentScene.mScene;
    }

    /**
     * Fast capture is chosen once in-flight non-fast captures reach the per-scene limit from
     * SingleShotStates.
     */
    public static boolean isFastCapture(FsmContext context, Mcf.SceneMode scene) {
        int maxJobs = SingleShotStates.getMaxAllowedJobs(scene);
        McfStateMachine stateMachine =
                (McfStateMachine) context.mSubStateMachineMap.get(FsmContext.SubStateMachineType.MCF);
        return stateMachine.getTotalNonFastCapture() >= maxJobs;
    }

    /**
     * For modes without MCF, the scene is refreshed first so the flash flag reflects the current
     * HAL state; if no lock is held yet, that refresh may also promote before the lock is set.
     */
    public static synchronized void lockCurrentScene(FsmContext context) {
        if (!SettingsHelper.isMcfSupportedByCurrentMode()) {
            updateSceneMode(sCurrentScene.mScene, context);
        }

        sSceneLockedForCapture = true;
    }

    /**
     * Does nothing when not locked; otherwise any scene requested during the capture is promoted
     * now, if stream setup allows.
     */
    public static synchronized void unlockCurrentScene(FsmContext context) {
        if (sSceneLockedForCapture) {
            // unlock scene; if scene mode changed while locked, will update
            sSceneLockedForCapture = false;
            updateCurrentScene(context);
        }
    }

    /**
     * If stream setup cannot change, the waiting scene stays pending until a later call.
     */
    public static synchronized void updateCurrentScene(FsmContext context) {
        if (!sCurrentScene.equals(sWaitingScene)) {
            McfStateMachine stateMachine =
                    (McfStateMachine) context.mSubStateMachineMap.get(FsmContext.SubStateMachineType.MCF);

            if (stateMachine.canSafelyChangeStreamSetup()) {
                writeCurrentSceneAndNotify(context);
            }
        }
    }

    public static synchronized void writeCurrentSceneAndNotify(FsmContext context) {
        // Promote the waiting scene and notify the MCF listeners
        sCurrentScene = new SceneFlashPair(sWaitingScene.mScene, sWaitingScene.mIsFlash);

        McfStateMachine mcfStateMachine = (McfStateMachine)
                context.mSubStateMachineMap.get(FsmContext.SubStateMachineType.MCF);
        Mcf.SceneMode scene = sCurrentScene.mScene;
        // Listeners are held as Object and cast to McfStateAdapter, so any other type would throw
        // ClassCastException.
        for (Object listener : mcfStateMachine.mStateListeners) {
            ((McfStateMachine.McfStateAdapter) listener).onDeducedSceneMode(scene);
        }

        updateStreamingRequests(context);
    }

    /**
     * Not synchronized itself; writeCurrentSceneAndNotify calls it while holding the class
     * monitor. Each streaming request's builder is updated in place before the trigger asks the
     * FSM to apply the new configuration.
     */
    public static void updateStreamingRequests(FsmContext context) {
        ArrayList<RequestWrapper> requests = context.getModeSetup().getStreamingRequests();
        for (RequestWrapper request : requests) {
            RequestBuilderHelper.processMcfSceneMode(PhotoMode.getModeContextForStreaming(request.mCameraId), context,
                    request.mId, request.mCameraId, request.mBuilder);
        }
        Trigger trigger = new Trigger(Trigger.Event.MCF_FULL_FRAME_CONFIG_UPDATE);
        ((CameraFsm) context.mCameraFsm).sendTrigger(trigger);
    }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Only mode-init states are of interest.
        return StateHelper.STATE_KEYS_MODE_INIT;
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // A new mode starts from NORMAL mapped through the mode rules, with flash from the HAL
        // check. Clearing the lock here stops a lock left over from the previous mode from
        // blocking promotion.
        if (StateHelper.isEnteringModeInit(event)) {
            // Set Current Mode Scene

            FsmContext context = event.mFsmContext;
            synchronized (SceneModeManager.class) {
                boolean isFlash = isHalFlash(context);

                Mcf.SceneMode currentModeScene =
                        getModeSpecificScene(NORMAL, isFlash, context.isCliDisplay());

                sSceneLockedForCapture = false;
                sCurrentScene = new SceneFlashPair(currentModeScene, isFlash);
                sWaitingScene = new SceneFlashPair(currentModeScene, isFlash);
            }
        }
    }

    /**
     * Immutable pair of scene and flash flag, compared by value so updateCurrentScene can detect a
     * pending change.
     */
    public static class SceneFlashPair {
        public final boolean mIsFlash;
        public final Mcf.SceneMode mScene;

        private SceneFlashPair(Mcf.SceneMode scene, boolean isFlash) {
            mScene = scene;
            mIsFlash = isFlash;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            // Exact class match is required, so instances of a subclass never compare equal.
            if (o != null && o.getClass() == SceneFlashPair.class) {
                SceneFlashPair that = (SceneFlashPair) o;
                isEqual = this.mIsFlash == that.mIsFlash &&
                        this.mScene == that.mScene;
            }

            return isEqual;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mScene, mIsFlash);
        }

        @Override
        public String toString() {
            return "SceneFlashPair{" +
                    "mScene=" + mScene +
                    ", mIsFlash=" + mIsFlash +
                    '}';
        }
    }
}
