/*
 * Defines the panorama shot as a parent state with nine substates, registers them on the FSM
 * builder, and provides the runnables those states run. A shot waits for memory, optionally locks
 * focus and exposure, configures and sets the repeating request, then initializes the engine,
 * captures, stops and saves. It may then unlock before taking the idle transitions. Triggers move
 * it between substates: the init and save callbacks and the stop state's own REVIEW_COMPLETE send
 * some, and runnables and sources outside this file send the rest. The runnables share the
 * PANO_SHOT bundle (SEQ_ID, FOCAL_LENGTH, CLOSE_ON_STOP), flags in the mode bundle, and the
 * capture tone field that init fills before start and stop play it.
 */
package com.motorola.camera.fsm.camera.states;

import static com.motorola.camera.fsm.camera.states.StateHelper.getIdleTransitions;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaActionSound;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import com.motorola.camera.Notifier;
import com.motorola.camera.OrientationEvent;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKey.Key;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.modes.PanoramaMode;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureImageCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.PanoCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.PanoFocusExposureLockRunnable;
import com.motorola.camera.fsm.camera.states.runnables.PanoSelfieCaptureRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreFocusRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable.KeyCondition;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.PanoFocusGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.TapShotGuardRunnable;
import com.motorola.camera.panorama.PanoCameraInfo;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.panorama.PanoListener;
import com.motorola.camera.panorama.PanoSaveListener;
import com.motorola.camera.panorama.PanoramaService;
import com.motorola.camera.panorama.morpho.MorphoEngine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collections;
import java.util.List;

/**
 * Implements iCameraState by registering the panorama states in configure; the runnable classes
 * below are the entry, exit and transition actions those states name.
 */
public class PanoShotStates implements iCameraState {

    private static final String TAG = PanoShotStates.class.getSimpleName();

    /**
     * Keys for the PANOSHOT parent state and its substates; each substate key pairs PANOSHOT with
     * the key of one step of the shot.
     */
    public static final StateKey PANO_SHOT_KEY = new StateKey(Key.PANOSHOT);
    public static final StateKey PS_WAIT_FOR_MEMORY_KEY = new StateKey(Key.PANOSHOT,
            Key.WAIT_FOR_MEMORY);
    public static final StateKey PS_INIT = new StateKey(Key.PANOSHOT, Key.INIT);
    public static final StateKey PS_LOCK_FOCUS_KEY = new StateKey(Key.PANOSHOT, Key.LOCK_FOCUS);
    public static final StateKey PS_CONFIGURE_CAPTURE_REQUEST_KEY = new StateKey(Key.PANOSHOT,
            Key.CONFIGURE_CAPTURE_REQUEST);
    public static final StateKey PS_SET_REPEATING_KEY = new StateKey(Key.PANOSHOT,
            Key.SET_REPEATING_REQUEST);
    public static final StateKey PS_CAPTURE_KEY = new StateKey(Key.PANOSHOT, Key.CAPTURE);
    public static final StateKey PS_STOP_CAPTURE_KEY = new StateKey(Key.PANOSHOT, Key.STOPPING);
    public static final StateKey PS_SAVING_KEY = new StateKey(Key.PANOSHOT, Key.SAVING);
    public static final StateKey PS_UNLOCK_FOCUS_KEY = new StateKey(Key.PANOSHOT, Key.UNLOCK_FOCUS);

    /**
     * Single-element list passed with every getIdleTransitions call in this file when building the
     * transitions that leave the shot for idle.
     */
    public static final List<Integer> PHOTO_MODES = Collections
            .singletonList(2);

    /**
     * Tone player taken from the PanoramaMode setup in PanoInitRunnable.run. The start and stop
     * runnables that play it run only in PS_CAPTURE or PS_STOP_CAPTURE transitions, which are
     * reached only after PS_INIT, so it is set before they use it.
     */
    private MediaActionSound mCaptureTone;

    @Override
    public void configure(CameraFsm.Builder builder) {
        // Parent of every substate below. Its exit code clears the PANO_SHOT bundle, so SEQ_ID and
        // the other shot values must be read before the shot is left. ERROR stores the error and
        // goes to the error state; CLOSE_APP goes to close. STORAGE_CHANGED goes to the
        // storage-permission settings state only when both guards in the list pass.
        CameraState panoShotState = CameraState.builder()
                .state(PANO_SHOT_KEY)
                .exitCode(
                        new ClearBundleRunnable(BundleType.PANO_SHOT))
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.ERROR)
                                .to(ErrorState.ERROR_KEY)
                                .doBefore(
                                        new StoreErrorRunnable())
                                .build())
                .transition(
                        CameraTransition.builder().event(Event.CLOSE_APP)
                                .to(Main.CLOSE_KEY).build())
                .transition(
                        CameraTransition.builder().event(Event.STORAGE_CHANGED)
                                .to(SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY)
                                .guard(new GuardedTransitionListRunnable.Builder()
                                        .add(new MediaMountedGuardRunnable(true))
                                        .add(new StoragePermissionGuardRunnable())
                                        .build())
                                .build())

                .build();

        builder.addState(panoShotState);

        // Entry state of the shot, where WaitForMemoryRunnable waits for room for a panorama. The
        // two MEMORY_AVAILABLE transitions differ only in the PanoFocusGuardRunnable flag: true
        // leads to the focus lock first, false goes straight to configuring the request.
        // MEMORY_NOT_AVAILABLE takes the idle transitions. Its exit code writes
        // PANO_CAPTURE_SUCCESS false, so each attempt starts as failed until the save callback
        // sets the flag.
        builder.addState(CameraState
                .builder()
                .state(PS_WAIT_FOR_MEMORY_KEY)
                .parent(panoShotState)
                .alwaysCode(
                        new WaitForMemoryRunnable(ShotType.PANORAMA))
                .exitCode(
                        new StoreCaptureSuccessRunnable(false))
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.MEMORY_AVAILABLE)
                                .to(PS_LOCK_FOCUS_KEY)
                                .guard(new PanoFocusGuardRunnable(true))
                                .build())
                 .transition(
                         CameraTransition
                                 .builder()
                                 .event(Event.MEMORY_AVAILABLE)
                                 .to(PS_CONFIGURE_CAPTURE_REQUEST_KEY)
                                 .guard(new PanoFocusGuardRunnable(false))
                                 .build())
                 .transitions(
                         getIdleTransitions(Event.MEMORY_NOT_AVAILABLE, PHOTO_MODES))
                 .build());

        // Locks focus and exposure; on LOCK_COMPLETE the focus values go into the PANO_SHOT bundle
        // before configuring. PS_UNLOCK_FOCUS runs the same runnable with false. Exits from init,
        // save and cancel reach it only under the same PanoFocusGuardRunnable(true) guard that led
        // here.
        builder.addState(CameraState
                .builder()
                .state(PS_LOCK_FOCUS_KEY)
                .parent(panoShotState)
                .alwaysCode(new PanoFocusExposureLockRunnable(true))
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.LOCK_COMPLETE)
                                .to(PS_CONFIGURE_CAPTURE_REQUEST_KEY)
                                .doBefore(
                                        new StoreFocusRunnable(BundleType.PANO_SHOT))
                                .build()).build());

        // Builds the panorama capture request and moves on when CREATE_REQUEST_COMPLETE arrives.
        builder.addState(CameraState
                .builder()
                .state(PS_CONFIGURE_CAPTURE_REQUEST_KEY)
                .parent(panoShotState)
                .alwaysCode(
                        new ConfigureImageCaptureRequestRunnable(ShotType.PANORAMA))
                .transition(
                        CameraTransition.builder()
                                .event(Event.CREATE_REQUEST_COMPLETE)
                                .to(PS_SET_REPEATING_KEY)
                                .build())
                .build());

        // Starts the repeating request and waits for the CAPTURE event before the engine is
        // initialized. Apart from the parent's transitions it declares none for cancel.
        builder.addState(CameraState.builder()
                .state(PS_SET_REPEATING_KEY)
                .parent(panoShotState)
                .alwaysCode(new PanoCaptureRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.CAPTURE)
                        .to(PS_INIT)
                        .build())
                .build());

        // Initializes the panorama engine. PANO_INIT_COMPLETE, sent by
        // PanoInitRunnable.onComplete, starts capture. CAPTURE_CANCEL, sent by its onError,
        // unlocks focus when the guard holds, and otherwise takes the idle transitions.
        builder.addState(CameraState
                .builder()
                .state(PS_INIT)
                .parent(panoShotState)
                .alwaysCode(new PanoInitRunnable())
                .transition(
                        CameraTransition.builder()
                                .event(Event.PANO_INIT_COMPLETE)
                                .to(PS_CAPTURE_KEY)
                                .build())
                .transition(
                        CameraTransition.builder()
                                .guard(new PanoFocusGuardRunnable(true))
                                .event(Event.CAPTURE_CANCEL)
                                .to(PS_UNLOCK_FOCUS_KEY)
                                .build())
                .transitions(
                        getIdleTransitions(Event.CAPTURE_CANCEL, PHOTO_MODES))
                .build());

        // Capture in progress. Entry starts the engine and plays the start tone; the exit code
        // clears the capturing flags on every way out. PANO_PROGRESS declares no target and only
        // stores the event, and PANO_SELFIE_CAPTURE runs the selfie capture afterwards. Stop
        // events (complete, stop, shutter, guarded tap, back, key up) all go to
        // PS_STOP_CAPTURE_KEY. CLOSE_APP overrides the parent's transition: it sets CLOSE_ON_STOP
        // and stops first. CAPTURE_CANCEL removes the record while SEQ_ID is still in the bundle,
        // stops with the tone, then cleans up the engine.
        builder.addState(CameraState
                .builder()
                .state(PS_CAPTURE_KEY)
                .parent(panoShotState)
                .alwaysCode(new PanoStartCaptureRunnable())
                .exitCode(new PanoStopAttachPreviewRunnable())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.PANO_PROGRESS)
                                .doBefore(
                                        new StoreEventBundleRunnable(
                                                BundleType.PANO_SHOT))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.CAPTURE_COMPLETE)
                                .to(PS_STOP_CAPTURE_KEY)
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.PANO_SELFIE_CAPTURE)
                                .doAfter(
                                        new PanoSelfieCaptureRunnable())
                                .build())

                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.CAPTURE_STOP)
                                .to(PS_STOP_CAPTURE_KEY)
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.SHUTTER_BUTTON_CLICKED)
                                .to(PS_STOP_CAPTURE_KEY)
                                .doBefore(
                                        new StoreEventBundleRunnable(
                                                BundleType.PANO_SHOT))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.SINGLE_TAP_UP)
                                .to(PS_STOP_CAPTURE_KEY)
                                .guard(new TapShotGuardRunnable())
                                .doBefore(
                                        new StoreEventBundleRunnable(
                                                BundleType.PANO_SHOT))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.CAPTURE_CANCEL)
                                .to(PS_UNLOCK_FOCUS_KEY)
                                .doBefore(
                                        new CameraListRunnable.Builder().add(
                                                new PanoRemoveCaptureRecord())
                                                .add(
                                                        new PanoStopCaptureRunnable())
                                                .build())
                                .doAfter(new CleanUpRunnable())
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.BACK_KEY)
                                .to(PS_STOP_CAPTURE_KEY)
                                .doBefore(
                                        new StoreEventBundleRunnable(
                                                BundleType.PANO_SHOT))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.KEY)
                                .to(PS_STOP_CAPTURE_KEY)
                                .guard(
                                        new KeyGuardRunnable(
                                                KeyCondition.ON_UP))
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.CLOSE_APP)
                                .to(PS_STOP_CAPTURE_KEY)
                                .doBefore(
                                        new StoreBooleanBundleRunnable(
                                                BundleType.PANO_SHOT,
                                                "CLOSE_ON_STOP",
                                                true)).build()).build());

        // Entry sends REVIEW_COMPLETE right away, so this state only picks the path by
        // CLOSE_ON_STOP, which just the CLOSE_APP transition of PS_CAPTURE sets. With the flag
        // false the shot stores the event, stops the engine and saves. With it true it stops and
        // goes to close. That path skips PS_SAVING, whose exit code would otherwise clean up, so
        // it runs CleanUpRunnable itself.
        builder.addState(CameraState
                .builder()
                .state(PS_STOP_CAPTURE_KEY)
                .parent(panoShotState)
                .alwaysCode(new PanoWaitingAttachRunnable())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.REVIEW_COMPLETE)
                                .to(PS_SAVING_KEY)
                                .guard(
                                        new BooleanBundleGuardRunnbale(
                                                BundleType.PANO_SHOT,
                                                "CLOSE_ON_STOP",
                                                false, false))
                                .doBefore(
                                        new CameraListRunnable.Builder()
                                                .add(
                                                        new StoreEventBundleRunnable(
                                                                BundleType.PANO_SHOT))
                                                .add(
                                                        new PanoStopCaptureRunnable())
                                                .build())
                                .build())
                .transition(
                        CameraTransition
                                .builder()
                                .event(Event.REVIEW_COMPLETE)
                                .to(Main.CLOSE_KEY)
                                .guard(
                                        new BooleanBundleGuardRunnbale(
                                                BundleType.PANO_SHOT,
                                                "CLOSE_ON_STOP",
                                                true, false))
                                .doBefore(
                                        new CameraListRunnable.Builder()
                                                .add(
                                                        new StoreEventBundleRunnable(
                                                                BundleType.PANO_SHOT))
                                                .add(
                                                        new PanoStopCaptureRunnable())
                                                .add(new CleanUpRunnable())
                                                .build())
                                .build()).build());

        // Saves the panorama. The exit code cleans up the engine whether SAVING_COMPLETE or the
        // CAPTURE_CANCEL sent by a save error leaves the state. Either event unlocks focus when
        // the guard holds, and otherwise takes the idle transitions.
        builder.addState(CameraState
                .builder()
                .state(PS_SAVING_KEY)
                .parent(panoShotState)
                .alwaysCode(new PanoSaveRunnable())
                .exitCode(new CleanUpRunnable())
                .transition(
                        CameraTransition.builder()
                                .guard(new PanoFocusGuardRunnable(true))
                                .event(Event.SAVING_COMPLETE)
                                .to(PS_UNLOCK_FOCUS_KEY)
                                .build())
                .transitions(
                        getIdleTransitions(Event.SAVING_COMPLETE, PHOTO_MODES))
                .transition(
                        CameraTransition.builder()
                                .guard(new PanoFocusGuardRunnable(true))
                                .event(Event.CAPTURE_CANCEL)
                                .to(PS_UNLOCK_FOCUS_KEY)
                                .build())
                .transitions(
                        getIdleTransitions(Event.CAPTURE_CANCEL, PHOTO_MODES))
                .build());

        // Releases the focus and exposure lock; LOCK_COMPLETE then takes the idle transitions,
        // ending the shot.
        builder.addState(CameraState.builder()
                .state(PS_UNLOCK_FOCUS_KEY)
                .parent(panoShotState)
                .alwaysCode(new PanoFocusExposureLockRunnable(false))
                .transitions(
                        getIdleTransitions(Event.LOCK_COMPLETE, PHOTO_MODES))
                .build());
    }

    /**
     * Exit action of PS_WAIT_FOR_MEMORY; the flag goes into the mode bundle, not the PANO_SHOT
     * bundle that the parent's exit code clears.
     */
    private static class StoreCaptureSuccessRunnable extends CameraRunnable {

        private final boolean mCaptureSuccess;

        private StoreCaptureSuccessRunnable(boolean captureSuccess) {
            mCaptureSuccess = captureSuccess;
        }

        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);
            context.getModeSetup().getModeBundle()
                    .putBoolean("PANO_CAPTURE_SUCCESS", mCaptureSuccess);
        }
    }

    /**
     * Exit action of PS_CAPTURE that undoes what PanoStartCaptureRunnable set: the engine's
     * capturing state and the CAPTURING flag. It runs on stop and cancel alike.
     */
    private static class PanoStopAttachPreviewRunnable extends CameraRunnable {
        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);
            MorphoEngine.getInstance().setCapturing(false);
            context.getModeSetup().getModeBundle().putBoolean("CAPTURING", false);
        }
    }

    /**
     * Entry action of PS_STOP_CAPTURE; sending REVIEW_COMPLETE from here is what moves the shot on
     * to saving or closing.
     */
    private static class PanoWaitingAttachRunnable extends CameraRunnable {

        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);
            context.sendTrigger(new Trigger(Event.REVIEW_COMPLETE));
        }
    }

    /**
     * Releases the panorama engine; it runs on leaving PS_SAVING, after cancel in PS_CAPTURE, and
     * on the close path.
     */
    private static class CleanUpRunnable extends CameraRunnable {

        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);
            PanoramaService.cleanup(null);
        }
    }

    /**
     * Non-static, like the start and init runnables, because it reads the enclosing instance's
     * mCaptureTone.
     */
    private class PanoStopCaptureRunnable extends CameraRunnable {

        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);
            // Ends the engine capture before the stop tone, with no listener, so this runnable
            // sends no trigger of its own.
            PanoramaService.stopCapture(null);
            // SHUTTER_TONE must hold a non-null Boolean, or unboxing throws. The stop tone
            // plays on both the normal stop path and cancel.
            if (SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue()) {
                mCaptureTone.play(MediaActionSound.STOP_VIDEO_RECORDING);
            }
        }
    }

    private class PanoStartCaptureRunnable extends CameraRunnable {

        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);
            // Starts capture sized to the preview area, with no listener; progress reaches the FSM
            // as PANO_PROGRESS events handled by PS_CAPTURE.
            PanoramaService.capture(new PreviewSize(PanoHelper.getPreviewAreaWidth(),
                    PanoHelper.getPreviewAreaHeight()), null);
            // Set to true here and back to false by PanoStopAttachPreviewRunnable when PS_CAPTURE
            // is left.
            getFsmContext().getModeSetup().getModeBundle().putBoolean("CAPTURING", true);
            if (SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue()) {
                mCaptureTone.play(MediaActionSound.START_VIDEO_RECORDING);
            }
        }
    }

    /**
     * Entry action of PS_INIT and listener for the engine init result; its callbacks send the
     * triggers that move PS_INIT on.
     */
    private class PanoInitRunnable extends CameraRunnable implements PanoListener {
        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);

            // Collects the camera and display geometry the engine needs: preview size, sensor and
            // device orientation, display rotation, view angles, physical sensor size and active
            // array.
            PanoCameraInfo info = new PanoCameraInfo();
            Size previewSize = PanoHelper.getPreviewSize();
            info.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            // SENSOR_ORIENTATION is unboxed here, so the characteristic must be present.
            info.setCameraOrientation(SettingsManager.getCameraCharacteristic(
                    CameraCharacteristics.SENSOR_ORIENTATION).intValue());
            info.setDeviceOrientation(OrientationEvent.getOrientation());
            info.setDisplayRotation(PanoHelper.getDisplayRotation());
            info.setImageFormat("YVU420_SEMIPLANAR");

            // View angles are derived from FOCAL_LENGTH in the PANO_SHOT bundle; aov[0] is
            // horizontal and aov[1] vertical, the order setViewAngle takes them.
            float aov[] = PanoHelper.getAov(
                    context.getBundle(FsmContext.BundleType.PANO_SHOT).getFloat(
                            "FOCAL_LENGTH"));
            if (Util.DEBUG) Log.d(TAG, "aov H = " + aov[0] + ", aov V = " + aov[1]);

            info.setViewAngle(aov[0], aov[1]);

            // The physical size and active array are copied field by field into the engine info;
            // both characteristics must be present or the field reads throw.
            SizeF sensorSize = SettingsManager
                    .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            info.setPhysicalSize(sensorSize.getWidth(), sensorSize.getHeight());

            Rect sensorActiveArraySize = SettingsManager
                    .getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            info.setActiveArraySize(sensorActiveArraySize.left, sensorActiveArraySize.top,
                    sensorActiveArraySize.right, sensorActiveArraySize.bottom);

            // Starts engine init with this runnable as listener; the result arrives through
            // onComplete or onError.
            PanoramaService.init(info, this);

            // The mode setup must be a PanoramaMode or the cast throws; the tone is stored for the
            // start and stop runnables.
            mCaptureTone = ((PanoramaMode)getFsmContext().getModeSetup()).getCaptureTone();
        }

        /**
         * Success moves PS_INIT to PS_CAPTURE.
         */
        @Override
        public void onComplete(Void result) {
            getFsmContext().sendTrigger(new Trigger(Event.PANO_INIT_COMPLETE));
        }

        /**
         * Shows a toast, drops the capture record and sends CAPTURE_CANCEL, which routes PS_INIT
         * to unlock or idle.
         */
        @Override
        public void onError(Exception e) {
            getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dailog_panorama_failed);
            ImageCaptureManager.removeCaptureRecord((SequenceIdentifier) getFsmContext()
                    .getBundle(BundleType.PANO_SHOT).getParcelable("SEQ_ID"));
            getFsmContext().sendTrigger(new Trigger(Event.CAPTURE_CANCEL));
        }

    }

    /**
     * Entry action of PS_SAVING and listener for the save result. It is static because it needs no
     * capture tone, so its callbacks reach the FSM through getFsmContext().
     */
    private static class PanoSaveRunnable extends CameraRunnable implements PanoSaveListener {

        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);

            // Takes the pending record for this sequence out of the capture manager by its SEQ_ID;
            // the record then travels with the save request and is not left pending.
            ImageCaptureRecord icr = ImageCaptureManager.removeCaptureRecord((SequenceIdentifier)
                    context.getBundle(FsmContext.BundleType.PANO_SHOT).getParcelable(
                            "SEQ_ID"));

            // The max output size from the mode bundle is copied into the record's metadata,
            // together with whether the engine writes the output itself.
            Size maxOutputSize = context.getModeSetup().getModeBundle()
                    .getSize("PANO_MAX_OUTPUT_SIZE");
            icr.mMetaData.putSize("PANO_MAX_OUTPUT_SIZE", maxOutputSize);

            icr.mMetaData
                    .putBoolean("PANO_SAVE_OUTPUT_BY_ENGINE",
                            PanoHelper.isSaveOutputByEngine());

            // The result arrives through onComplete or onError, each sending the trigger that
            // leaves PS_SAVING.
            PanoramaService.saveImage(icr, this);
        }

        /**
         * Sends SAVING_COMPLETE and then marks the attempt successful in the mode bundle.
         */
        @Override
        public void onComplete(Void result) {
            getFsmContext().sendTrigger(new Trigger(Event.SAVING_COMPLETE));
            getFsmContext().getModeSetup().getModeBundle()
                    .putBoolean("PANO_CAPTURE_SUCCESS", true);
        }

        /**
         * Shows a toast, sends CAPTURE_CANCEL, which PS_SAVING routes to unlock or idle, and marks
         * the attempt failed.
         */
        @Override
        public void onError(Exception e) {
            getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dailog_panorama_not_taken);
            getFsmContext().sendTrigger(new Trigger(Event.CAPTURE_CANCEL));
            getFsmContext().getModeSetup().getModeBundle()
                    .putBoolean("PANO_CAPTURE_SUCCESS", false);
        }

        /**
         * Save cancel and progress are ignored; only completion and error move the state machine.
         */
        @Override
        public void onCanceled() {
        }

        @Override
        public void onProgress(int progress) {
        }
    }

    /**
     * Drops the pending record for this sequence on cancel so that no save is done for it. The
     * removed record is discarded. It must run before the PANO_SHOT bundle, which holds SEQ_ID, is
     * cleared on leaving the shot; the wide selfie's shot runs it too.
     */
    static class PanoRemoveCaptureRecord extends CameraRunnable {

        @Override
        public void run(StateKey state, FsmContext context, Object notification) {
            super.run(state, context, notification);
            ImageCaptureManager.removeCaptureRecord((SequenceIdentifier) context
                    .getBundle(FsmContext.BundleType.PANO_SHOT).getParcelable("SEQ_ID"));
        }

    }

}
