/*
 * Builds the burst (multishot) part of the camera state machine and supplies the runnables that
 * drive it. Other states enter through getEntryTransitions on a touch or key long-press, which
 * records where to return in the HISTORY bundle. The child states then run in order: wait for
 * memory, lock focus, configure the request, run a repeating burst, stop it, unlock focus, and
 * return to history. When the stop completes, the key status saved in the MULTI_SHOT bundle can
 * instead hand control to single-shot focus locking. Static MTK capability flags are set on entry
 * to the parent state and read when the burst is built.
 */
package com.motorola.camera.fsm.camera.states;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.JsonConfig;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.CameraStateManager;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.SetRepeatingRequestListener;
import com.motorola.camera.device.callables.StopRepeatingListener;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.FsmContext.SubStateMachineType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.SurfaceManager;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.RequestBuilderHelper;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureImageCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CopyCameraKeyStatusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CopyFocusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.MsLockRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreCameraKeyStatusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreFocusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.CameraKeyStatusGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable.KeyCondition;
import com.motorola.camera.fsm.camera.states.runnables.guards.LongPressGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.LongPressStopGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.ServiceModeGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.MultiShotStateMachine;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.saving.location.StorageLocation;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import static com.motorola.camera.fsm.camera.StateKey.Key.CAPTURE;
import static com.motorola.camera.fsm.camera.StateKey.Key.CONFIGURE_CAPTURE_REQUEST;
import static com.motorola.camera.fsm.camera.StateKey.Key.LOCK_FOCUS;
import static com.motorola.camera.fsm.camera.StateKey.Key.MULTISHOT;
import static com.motorola.camera.fsm.camera.StateKey.Key.STOPPING;
import static com.motorola.camera.fsm.camera.StateKey.Key.UNLOCK_FOCUS;
import static com.motorola.camera.fsm.camera.StateKey.Key.WAIT_FOR_MEMORY;
import static com.motorola.camera.fsm.camera.Trigger.Event.ERROR;
import static com.motorola.camera.fsm.camera.Trigger.Event.MEMORY_NOT_AVAILABLE;
import static com.motorola.camera.fsm.camera.Trigger.Event.STOP_COMPLETE;

/**
 * Multishot states
 */
public class MultiShotStates implements iCameraState {
    /**
     * Log tag shared by every runnable in this class.
     */
    private static final String TAG = MultiShotStates.class.getSimpleName();

    /**
     * Value written to the MTK cshot capture-request key, only when both MTK flags below are true.
     */
    private static final int[] FAST_MODE_MTK = new int[] {1};
    /**
     * Static and written by MsSetupRunnable on each entry on MTK hardware, then read by
     * MsCaptureRunnable when it builds the burst.
     */
    private static boolean mMtkCshotSupport = false;
    private static boolean mMtkSpeedUpSupported = false;
    /**
     * Upper bound for the per-second request count derived from exposure time; an exposure of 10
     * ms gives 100, which is clamped to 30.
     */
    private static final int MAX_FPS = 30;
    /**
     * Divisor applied to the target burst rate when saving to storage location 2 in manual
     * exposure, or when the rate feature is limited.
     */
    private static final int SDCARD_THROTTLE_FACTOR = 3;

    /**
     * Registers the parent multishot state first and then each child state, naming the parent
     * state object in every child.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {

        // Parent state: its entry and exit runnables bracket the whole burst, and it carries the
        // ERROR, CLOSE_APP and stop-request transitions. Of the two KEY transitions, the first
        // fires on any key up when the key-status guard passes with (false,false), saving the key
        // status and event. The second fires only on the camera key up with (true,true), saving
        // just the key status.
        CameraState multiShot = CameraState.builder()
                .state(MULTI_SHOT_KEY)
                .entryCode(new MsSetupRunnable())
                .exitCode(new MsTeardownRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new StoreErrorRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.LONG_PRESS)
                        .to(MS_STOP_CAPTURE_KEY)
                        .doBefore(new StoreEventBundleRunnable(BundleType.MULTI_SHOT))
                        .guard(new LongPressStopGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .to(MS_STOP_CAPTURE_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreCameraKeyStatusRunnable(BundleType.MULTI_SHOT))
                                .add(new StoreEventBundleRunnable(BundleType.MULTI_SHOT))
                                .build())
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new KeyGuardRunnable(KeyCondition.ON_UP))
                                .add(new CameraKeyStatusGuardRunnable(false,false,BundleType.MULTI_SHOT))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .to(MS_STOP_CAPTURE_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new KeyGuardRunnable(new Integer[] {KeyEvent.KEYCODE_CAMERA},KeyCondition.ON_UP))
                                .add(new CameraKeyStatusGuardRunnable(true,true,BundleType.MULTI_SHOT))
                                .build())
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreCameraKeyStatusRunnable(BundleType.MULTI_SHOT))
                                .build())
                        .build())
                .build();

        // Added before the children, which reference this same object through parent().
        builder.addState(multiShot);

        // Waits for storage: MEMORY_AVAILABLE starts focus locking, while MEMORY_NOT_AVAILABLE
        // uses the shared idle transitions for the photo modes and so leaves the burst without
        // capturing.
        builder.addState(CameraState.builder()
                .state(MS_WAIT_FOR_MEMORY_KEY)
                .parent(multiShot)
                .alwaysCode(new WaitForMemoryRunnable(ShotType.SINGLE))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.MEMORY_AVAILABLE)
                        .to(MS_LOCK_FOCUS_KEY)
                        .build())
                .transitions(StateHelper.getIdleTransitions(Trigger.Event.MEMORY_NOT_AVAILABLE, SingleShotStates.PHOTO_MODES))
                .build());

        // Locks focus; on LOCK_COMPLETE the focus data goes into the MULTI_SHOT bundle, where the
        // stop state can later copy it into the SINGLE_SHOT bundle.
        builder.addState(CameraState.builder()
                        .state(MS_LOCK_FOCUS_KEY)
                        .parent(multiShot)
                        .alwaysCode(new MsLockRunnable(true))
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.LOCK_COMPLETE)
                                .to(MS_CONFIGURE_CAPTURE_REQUEST_KEY)
                                .doBefore(new StoreFocusRunnable(BundleType.MULTI_SHOT))
                                .build())
                        .build());

        // Builds the capture request for ShotType.MULTI; CREATE_REQUEST_COMPLETE moves on to the
        // burst itself.
        builder.addState(CameraState.builder()
                .state(MS_CONFIGURE_CAPTURE_REQUEST_KEY)
                .parent(multiShot)
                .alwaysCode(new ConfigureImageCaptureRequestRunnable(ShotType.MULTI))
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                        .to(MS_CAPTURE_KEY)
                        .build())
                .build());

        // Runs the repeating burst. CAPTURE_COMPLETE has no target, so it is absorbed here and the
        // burst keeps running. MEMORY_NOT_AVAILABLE, which the capture callback sends when space
        // runs out, handles the full storage and then stops the burst.
        builder.addState(CameraState.builder()
                        .state(MS_CAPTURE_KEY)
                        .parent(multiShot)
                        .alwaysCode(new MsCaptureRunnable())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.CAPTURE_COMPLETE)
                                .build())
                        .transition(CameraTransition.builder()
                                .doBefore(new MemoryNotAvailableRunnable())
                                .event(Trigger.Event.MEMORY_NOT_AVAILABLE)
                                .to(MS_STOP_CAPTURE_KEY)
                                .build())
                        .build());

        // Three STOP_COMPLETE transitions are told apart only by the key-status guard.
        // (false,false) unlocks focus and returns. The (false,true) and (true,true) cases copy key
        // status and focus to the SINGLE_SHOT bundle and go straight to single-shot focus locking.
        // The targetless KEY transition keeps recording key status while the stop is pending, so
        // the guards see the latest status.
        builder.addState(CameraState.builder()
                .state(MS_STOP_CAPTURE_KEY)
                .parent(multiShot)
                .alwaysCode(new MsStopRepeatingRunnable())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STOP_COMPLETE)
                        .to(MS_UNLOCK_FOCUS_KEY)
                        .guard(new CameraKeyStatusGuardRunnable(false,false,BundleType.MULTI_SHOT))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STOP_COMPLETE)
                        .to(SingleShotStates.SS_LOCK_FOCUS_KEY)
                        .guard(new CameraKeyStatusGuardRunnable(false,true,BundleType.MULTI_SHOT))
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new CopyCameraKeyStatusRunnable(BundleType.MULTI_SHOT,BundleType.SINGLE_SHOT))
                                .add(new CopyFocusRunnable(BundleType.MULTI_SHOT,BundleType.SINGLE_SHOT))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.STOP_COMPLETE)
                        .to(SingleShotStates.SS_LOCK_FOCUS_KEY)
                        .guard(new CameraKeyStatusGuardRunnable(true,true,BundleType.MULTI_SHOT))
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new CopyCameraKeyStatusRunnable(BundleType.MULTI_SHOT,BundleType.SINGLE_SHOT))
                                .add(new CopyFocusRunnable(BundleType.MULTI_SHOT,BundleType.SINGLE_SHOT))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Trigger.Event.KEY)
                        .doBefore(new StoreCameraKeyStatusRunnable(BundleType.MULTI_SHOT))
                        .build())
                .build());

        // Unlocks focus; KEY events are absorbed without a target, and LOCK_COMPLETE returns to
        // the history state, which reads the HISTORY_STATE value stored on entry.
        builder.addState(CameraState.builder()
                        .state(MS_UNLOCK_FOCUS_KEY)
                        .parent(multiShot)
                        .alwaysCode(new MsLockRunnable(false))
                        .transition(CameraTransition.builder()
                                        .event(Trigger.Event.KEY)
                                        .build())
                        .transition(CameraTransition.builder()
                                .event(Trigger.Event.LOCK_COMPLETE)
                                .to(HistoryState.HISTORY_KEY)
                                .build())
                        .build());

    }

    /**
     * Returns two entry transitions for the calling state, one for a touch long-press anywhere in
     * the outer ROI and one for a key long-press. Both require IsBurstAllowedRunnable and a false
     * service-mode guard. Both store historyState as a string in the HISTORY bundle, so the unlock
     * state can return there, and store the triggering event in the MULTI_SHOT bundle.
     */
    public static List<CameraTransition> getEntryTransitions(StateKey historyState) {
        List<CameraTransition> transitions = new ArrayList<CameraTransition>();
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.LONG_PRESS)
                .to(MS_WAIT_FOR_MEMORY_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new LongPressGuardRunnable(LongPressGuardRunnable.Type.ROI_OUTER_ANYWHERE))
                        .add(new IsBurstAllowedRunnable())
                        .add(new ServiceModeGuardRunnable(false))
                        .build())
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyState.toString()))
                        .add(new StoreEventBundleRunnable(BundleType.MULTI_SHOT))
                        .build())
                .build());
        transitions.add(CameraTransition.builder()
                .event(Trigger.Event.KEY)
                .to(MS_WAIT_FOR_MEMORY_KEY)
                .guard(new GuardedTransitionListRunnable.Builder()
                        .add(new KeyGuardRunnable(KeyCondition.LONG_PRESS))
                        .add(new IsBurstAllowedRunnable())
                        .add(new ServiceModeGuardRunnable(false))
                        .build())
                .doBefore(new CameraListRunnable.Builder()
                        .add(new StoreStringBundleRunnable(
                                BundleType.HISTORY,
                                "HISTORY_STATE",
                                historyState.toString()))
                        .add(new StoreEventBundleRunnable(BundleType.MULTI_SHOT))
                        .build())
                .build());

        return transitions;
    }

    /**
     * Fetches the sub state machine registered under MULTISHOT; it supplies the exposure time for
     * sizing the burst and receives each completed capture result.
     */
    private MultiShotStateMachine getMultiShotStateMachine(FsmContext fsmContext) {
        return (MultiShotStateMachine) fsmContext.getSubStateMachine(SubStateMachineType.MULTISHOT);
    }

    /**
     * Entry code of the parent state, run once per burst before the children.
     */
    private static final class MsSetupRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object arg) {
            super.run(key, fsmContext, arg);

            // Resets the save-queue-full flag so this burst starts without the full state.
            ImageCaptureManager.clearSaveQueueFull();

            // Face beauty stays disabled for the burst and is re-enabled by MsTeardownRunnable on
            // exit.
            SettingsManager.disableFaceBeauty(fsmContext.getBundle(BundleType.MULTI_SHOT));

            // Only MTK hardware queries the vendor keys; each list is scanned for mode 1 for the
            // current camera.
            if (Util.isHardwareMtk()) {
                int[] cshotModes = CustomKeyHelper.CS_KEY_AVAILABLE_MODES_KEY.getValue(
                        SettingsManager.getCurrentCameraId(),
                        SettingsManager.getCurrentCharacteristics());
                int[] speedUpModes = CustomKeyHelper.P2_KEY_SUPPORT_MODES_KEY.getValue(
                        SettingsManager.getCurrentCameraId(),
                        SettingsManager.getCurrentCharacteristics());
                // If either array is null, neither list is scanned and both flags stay false.
                mMtkCshotSupport = false;
                mMtkSpeedUpSupported = false;
                if (cshotModes != null && speedUpModes != null) {
                    for (int mode : cshotModes) {
                        if (mode == 1) {
                            // These flags are static, and are cleared above on every entry, so
                            // they reflect only the current camera.
                            mMtkCshotSupport = true;
                            break;
                        }
                    }
                    for (int mode : speedUpModes) {
                        if (mode == 1) {
                            mMtkSpeedUpSupported = true;
                            break;
                        }
                    }
                }

                // Debug-only log of the two MTK flags that MsCaptureRunnable reads.
                if (Util.DEBUG) {
                    Log.d(TAG, String.format("mMtkCshotSupport=%s mMtkSpeedUpSupported=%s",
                            mMtkCshotSupport, mMtkSpeedUpSupported));
                }
            }
        }
    }

    /**
     * Exit code of the parent state, run whichever way the burst ends. It clears the save-queue
     * flag, removes this sequence's capture record, empties the MULTI_SHOT bundle and re-enables
     * face beauty, in that order.
     */
    private static final class MsTeardownRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object arg) {
            super.run(key, fsmContext, arg);

            ImageCaptureManager.clearSaveQueueFull();

            // The capture record is found by the SEQ_ID stored in the bundle; when that key is
            // absent, no record is removed.
            SequenceIdentifier seqId = fsmContext.getBundle(BundleType.MULTI_SHOT).getParcelable("SEQ_ID");
            if (seqId != null) {
                ImageCaptureManager.removeCaptureRecord(seqId);
                fsmContext.getBundle(BundleType.MULTI_SHOT).remove("SEQ_ID");
            }

            // Runs the bundle-clearing runnable directly rather than as a transition action, so it
            // happens inside this exit step.
            new ClearBundleRunnable(BundleType.MULTI_SHOT, true).run(key, fsmContext, arg);

            SettingsManager.enableFaceBeauty(fsmContext.getBundle(BundleType.MULTI_SHOT));
        }
    }

    /**
     * Stops the repeating request on the current camera
     * When stopped, this runnable will either fire a STOP_COMPLETE or ERROR
     * trigger
     */
    public static class MsStopRepeatingRunnable extends CameraRunnable
                                                  implements StopRepeatingListener, CameraListener {
        // CameraRunnable Overrides
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object arg) {
            // Base run is called first so that getFsmContext and getState are available to the
            // callbacks below.
            super.run(key, fsmContext, arg);

            // A dual-mono-only slaved setup stops the back mono camera; every other setup stops
            // the current camera.
            String currentCameraId;
            if(!SettingsHelper.isDualMonoOnlySlaved()) {
                currentCameraId = SettingsManager.getCurrentCameraId();
            } else {
                currentCameraId = SettingsManager.getBackMonoCamera();
            }

            // Asynchronous: onStopRepeating sends STOP_COMPLETE and onError sends ERROR, both
            // delivered on the FSM handler.
            CameraService.stopRepeatingRequest(currentCameraId, this, this,
                                               fsmContext.getHandler());
            // The preview status is marked STOPPED right after the stop is issued, without waiting
            // for the callback.
            CameraService.getCameraStateManager().setPreviewStatus(
                    currentCameraId, CameraStateManager.StreamStatus.STOPPED);
        }

        // StopRepeatingListener Overrides
        @Override
        public void onStopRepeating() {
            // Fire the trigger
            getFsmContext().sendTrigger(new Trigger(STOP_COMPLETE));
        }

        // CameraListener Overrides
        @Override
        public void onError(Exception e) {
            // Fire the trigger
            getFsmContext().sendTrigger(new Trigger(ERROR, getState()));
        }

        /**
         * Left empty because the state change is driven only by onStopRepeating or onError.
         */
        @Override
        public void onComplete(Void arg) {

        }
    }

    /**
     * Non-static because it calls the instance method getMultiShotStateMachine from run and from
     * the capture callbacks.
     */
    private final class MsCaptureRunnable extends CameraRunnable implements CameraListener {

        /**
         * KPI reference time: set when the burst is submitted, then moved to each tagged
         * completion, so each KPI record measures shot-to-shot time.
         */
        private long mShotStartTime;

        @Override
        public void run(StateKey key, FsmContext fsmContext, Object arg) {
            super.run(key, fsmContext, arg);
            // The MULTI_SHOT bundle holds the SEQ_ID of the request configured in the previous
            // state; its root record is tagged on the first request and counts frames.
            final Bundle b = fsmContext.getBundle(BundleType.MULTI_SHOT);

               final SequenceIdentifier seqId = b.getParcelable("SEQ_ID");
               final ImageCaptureRecord rootRecord = ImageCaptureManager.getCaptureRecord(seqId);

               final String cameraId;
               CaptureRequest.Builder builder;

               // In a dual-mono slaved setup the burst runs on the back slave camera with the
               // slave request builder; otherwise it uses the current camera and the normal
               // builder.
               if(!SettingsHelper.isDualMonoOnlySlaved()) {
                   cameraId = SettingsManager.getCurrentCameraId();
                   builder = fsmContext.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REQUEST);
               } else {
                   cameraId = SettingsManager.getBackSlaveCamera();
                   builder = fsmContext.getModeSetup().getBuilder(RequestBuilders.CAPTURE_IMAGE_REQUEST_SLV);
               }

        // The cshot key is set only when the camera reports both cshot mode 1 and speed-up mode 1;
        // the result is only logged.
        if (mMtkCshotSupport && mMtkSpeedUpSupported) {
            boolean result = CustomKeyHelper.CS_KEY_CAPTURE_REQUEST_KEY.setValue(SettingsManager.getCurrentCameraId(),
                    builder, FAST_MODE_MTK);
            if (Util.DEBUG) {
                Log.d(TAG, "set cshot feature result: " + result);
            }
        }

        // Exposure time in milliseconds; 0 is treated as auto below.
        float expTime = getMultiShotStateMachine(getFsmContext()).getExposureTime(); // in milli secs
        // Requests per second at this exposure, capped at MAX_FPS. For 100 ms, 1/(100/1000) = 10
        // and numCps is 10. For 0 the float division gives Infinity, Math.round returns
        // Integer.MAX_VALUE, and numCps becomes 30.
        int numCps = Math.min(MAX_FPS, Math.round(1 / (expTime / 1000)));

        // only need to calculate numCps in Auto mode.
        String device = Util.stripVariant(Util.getDevice());
        // Auto decides whether the target rate follows numCps and whether the storage throttle
        // applies.
        boolean isAuto = false;
        if (expTime == 0) {
            isAuto = true;
        }
        // Legacy hardware level is treated as auto
        if (SettingsManager.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            isAuto = true;
        }
        // A positive rate from the mod wins. Otherwise auto uses numCps and manual uses the
        // per-camera JSON maximum, which requires cameraId to parse as an integer. The !(max > 0)
        // test also catches NaN.
        float max = SettingsManager.getBurstFpsFromMod();
        if (!(max > 0)) {
            if (isAuto) {
                max = numCps;
            } else {
                max = JsonConfig.getMaxMultishotRate(Integer.parseInt(cameraId));
            }
        }

        //limited if save to external storage (location 2)
        StorageLocation currentStorage = Storage.getCurrentStorageLocation();
        // Example: with the feature limited, auto, numCps 30 and max 30, max becomes 30 / 3 = 10.
        if ((currentStorage != null && 2 == currentStorage.getLocation() && !isAuto)
                || FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.MULTI_SHOT_RATE)) {
            max = max / SDCARD_THROTTLE_FACTOR;
        }

        // num is how many requests form one burst cycle; only the first targets the capture
        // surface, so captures run at about numCps / num per second. Example: numCps 30 and max 10
        // give div 3, mod 0, num 3. numCps 10 and max 4 give div 2, mod 2 > 0.1, num 3.
        int div = (int) (numCps / max);
        float mod = (float) numCps % max; // aims to carry out the last fraction
        int num = (int) (div + (mod > 0.1f ? 1 : 0));

        // Integer arithmetic: num 3 gives 3*1/4 = 0, raised to 1, and num 8 gives 2; fewer
        // requests per cycle put the capture request in the cycle more often.
        if(SettingsHelper.isRaw()){
            //for raw capture, a quarter of the requests is used, at least one
            num = Math.max(num * 1/4/*max yuv to raw ratio*/, 1);
        }

        // device is computed only for this debug line.
        if (Util.DEBUG) Log.d(TAG, String.format("device:%s expTime:%5.2f numCps:%d max:%2.2f div:%d mod:%2.2f num:%d",
                    device, expTime, numCps, max, div, mod, num));

        List<CaptureRequest> captureList = new ArrayList<CaptureRequest>(num);
        SurfaceManager surfaceManager = fsmContext.getSurfaceManager();

        // One builder is reused. build() takes a snapshot, so removing the capture target and
        // clearing the tag for later requests does not change the first request, which alone
        // carries the seqId tag, the capture and preview targets and ZSL crop mode 0.
        for (int i = 0; i < num; i++) {
            if (i == 0) {
                // Tag builder with the seqId
                builder.setTag(rootRecord.mSeqId);

                // Set the capture surface
                RequestBuilderHelper.addTarget(surfaceManager, cameraId, builder, SurfaceManager.SurfaceType.CAPTURE);

                RequestBuilderHelper.addTarget(surfaceManager, cameraId, builder, SurfaceManager.SurfaceType.PREVIEW);

                RequestBuilderHelper.setZslCropMode(cameraId, builder, (byte) 0);

                // Add the first request to the list
                captureList.add(builder.build());

            } else {
                // Build subsequent request
                builder.setTag(null);
                RequestBuilderHelper.removeTarget(
                        surfaceManager,
                        cameraId,
                        builder,
                        SurfaceManager.SurfaceType.CAPTURE);
                RequestBuilderHelper.addTarget(
                        surfaceManager,
                        cameraId,
                        builder,
                        SurfaceManager.SurfaceType.PREVIEW);

                // Add request to the list
                captureList.add(builder.build());
            }
        }

        // The start time is taken just before submitting the burst, so the first KPI record
        // includes the time until the first tagged capture.
        if(Util.KPI){
            mShotStartTime = SystemClock.elapsedRealtime();
        }

        // set repeating burst
        CameraService.setRepeatingBurst(cameraId, captureList, this, new SetRepeatingRequestListener() {
                @Override
                public void onCaptureStarted(CaptureRequest captureRequest, long frameNum) {
                    // Only register requests with tags == seqId
                    if (captureRequest.getTag() != null) {
                        // While the save queue is full, started frames are not counted in
                        // MULTI_SHOT_COUNT, but they are still registered with ImageCaptureManager
                        // below.
                        if(!ImageCaptureManager.checkSaveQueueIsFull()){
                            // Count the frames started for this sequence
                            int shotCount = rootRecord.mShotBundle.getInt("MULTI_SHOT_COUNT");
                            shotCount++;
                            rootRecord.mShotBundle.putInt("MULTI_SHOT_COUNT", shotCount);
                        } else {
                            if (Util.DEBUG) Log.d(TAG, "onCaptureStarted,Save queue is full");
                        }
                        // register the date with ImageCaptureManager
                        if(!ImageCaptureManager.onCaptureStarted(cameraId, captureRequest, frameNum)) {
                            sendError();
                        }
                    }
                }

                @Override
                public void onCaptureProgressed(CaptureRequest captureRequest, CaptureResult captureResult) {
                }

                @Override
                public void onCaptureCompleted(CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
                    dumpCapture(captureRequest, totalCaptureResult);
                    // Only register requests with tags == seqId
                    if (captureRequest.getTag() != null) {
                        // register the date with ImageCaptureManager
                        if(!ImageCaptureManager.onCaptureCompleted(cameraId, captureRequest, totalCaptureResult)) {
                            sendError();
                        } else {
                            if(Util.KPI){
                                long snapTime =  SystemClock.elapsedRealtime();
                                long diff = snapTime - mShotStartTime;
                                CameraApp.getInstance().getCameraKpi().commitKpiRecord(CameraKpi.KPI.MULTI_SHOT_TO_SHOT, diff);
                                mShotStartTime = snapTime;
                            }

                            // Running out of space sends MEMORY_NOT_AVAILABLE, which the capture
                            // state handles by stopping the burst.
                            if (!Storage.hasSufficientSpaceFor(ShotType.MULTI)) {
                                // Fire the MEMORY_NOT_AVAILABLE trigger
                                getFsmContext().sendTrigger(new Trigger(MEMORY_NOT_AVAILABLE));
                            }
                        }
                    }

                    // send the onCaptureCompleted to the MultiShotStateMachine handler
                    if (!ImageCaptureManager.isSaveQueueFull()) {
                        getMultiShotStateMachine(getFsmContext()).onCaptureCompleted(cameraId, totalCaptureResult);
                    } else {
                        Log.w(TAG, "onCaptureCompleted, save queue is full and will not update count indicator");
                    }
                }

                @Override
                public void onCaptureFailed(CaptureRequest captureRequest, CaptureFailure captureFailure) {
                    // Only the first request of each cycle has a tag, so only its failure ends the
                    // burst with ERROR; failed preview-only requests are just logged.
                    SequenceIdentifier tag = (SequenceIdentifier) captureRequest.getTag();
                    if (tag != null) {
                        // Only deal with tags == seqId
                        if (Util.DEBUG) Log.d(TAG, "onCaptureFailed " + tag);
                        sendError();
                    } else {
                        if (Util.DEBUG) Log.d(TAG, "onCaptureFailed with tag is null !!!");
                    }
                }

                @Override
                public void onCaptureSequenceCompleted(int sequenceId, long frameNumber) {
                }

                @Override
                public void onCaptureSequenceAborted(int sequenceId) {
                }
            },fsmContext.getHandler());
         }

        /**
         * Sends ERROR with the current state; the parent transition stores the error and moves to
         * the error state.
         */
        private void sendError() {
            getFsmContext().sendTrigger(new Trigger(ERROR, getState()));
        }

        @Override
        public void onComplete(Void arg) {
            // nothing to do
        }

        /**
         * Reached when starting the repeating burst fails; handled the same way as a capture
         * failure.
         */
        @Override
        public void onError(Exception e) {
            sendError();
        }

    }

    /**
     * Runs as the doBefore of the capture state's MEMORY_NOT_AVAILABLE transition, before the
     * burst is stopped.
     */
    private static class MemoryNotAvailableRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object arg) {
            super.run(key, fsmContext, arg);

            if (Util.DEBUG) Log.d(TAG, "disk space too low");
            WaitForMemoryRunnable.handleStorageFull();
        }
    }

    /**
     * Entry guard for a burst. It refuses pro-family modes with long exposure supported and manual
     * exposure, and it refuses while the save queue is full. It also refuses the select-color,
     * single-bokeh and photo-filter modes, the 360 mod and raw file format; otherwise it allows
     * the burst.
     */
    private static class IsBurstAllowedRunnable implements GuardedTransitionRunnable<FsmContext> {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object arg) {
            int modeId = (int) SettingsManager.get(SettingsManager.MODE).getValue();
            boolean proFamilyMode = SettingsHelper.isProFamilyMode(modeId);

            if (proFamilyMode &&
                SettingsHelper.isLongExposureSupported() && !SettingsHelper.isExposureTimeAuto()) {
                return false;
            } else if (ImageCaptureManager.checkSaveQueueIsFull()) {
                Log.w(TAG, "Save queue is full now, please wait for a while.");
                return false;
            } else {
                return modeId != SettingsManager.MODE_SELECT_COLOR
                    && modeId != SettingsManager.MODE_SINGLE_BOKEH
                    && modeId != SettingsManager.MODE_PHOTO_FILTER
                    && !SettingsHelper.isMod360()
                    && !SettingsHelper.isFileFormatRaw();
            }
        }
    }

    /**
     * The parent key uses MULTISHOT alone; each child key pairs MULTISHOT with its step key.
     */
    public static final StateKey MULTI_SHOT_KEY = new StateKey(MULTISHOT);
    public static final StateKey MS_WAIT_FOR_MEMORY_KEY = new StateKey(MULTISHOT, WAIT_FOR_MEMORY);
    public static final StateKey MS_LOCK_FOCUS_KEY = new StateKey(MULTISHOT, LOCK_FOCUS);
    public static final StateKey MS_CONFIGURE_CAPTURE_REQUEST_KEY = new StateKey(MULTISHOT, CONFIGURE_CAPTURE_REQUEST);
    public static final StateKey MS_CAPTURE_KEY = new StateKey(MULTISHOT, CAPTURE);
    public static final StateKey MS_STOP_CAPTURE_KEY = new StateKey(MULTISHOT, STOPPING);
    public static final StateKey MS_UNLOCK_FOCUS_KEY = new StateKey(MULTISHOT, UNLOCK_FOCUS);

}
