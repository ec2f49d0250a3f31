/*
 * Defines wide-selfie capture as a set of camera state-machine states under one parent that
 * handles ERROR and CLOSE_APP. A shot waits for memory, configures the capture request, sets the
 * repeating request, then captures. Each CAPTURE event records one frame's image id and rotation.
 * The engine's request count reaching three, or a user stop, moves to stopping, which stops the
 * engine's shoot and merges the frames when exactly two were processed. Saving then goes through
 * PanoramaService, whose callbacks fire the events that lead to the idle transitions, while the
 * engine singleton carries shoot and stitching state across all states.
 */
package com.motorola.camera.fsm.camera.states;

import android.media.MediaActionSound;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.modes.PanoramaMode;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureImageCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.PanoSelfieCaptureRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WideSelfieCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.TapShotGuardRunnable;
import com.motorola.camera.panorama.PanoHelper;
import com.motorola.camera.panorama.PanoSaveListener;
import com.motorola.camera.panorama.PanoramaService;
import com.motorola.camera.panorama.lenovo.WideSelfieEngine;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.settings.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered through configure, it holds instance state used by the non-static runnables, so the
 * states built by one configure call share one image-id list and one tone reference.
 */
public class WideSelfieShotStates implements iCameraState {
    private static final String TAG = PanoShotStates.class.getSimpleName();

    /**
     * Parent key; each remaining key pairs WIDE_SELFIE_SHOT with a step key so every sub-state is
     * distinct.
     */
    public static final StateKey SELFIEWIDE_SHOT_KEY = new StateKey(StateKey.Key.WIDE_SELFIE_SHOT);
    public static final StateKey WS_WAIT_FOR_MEMORY_KEY =
                new StateKey(StateKey.Key.WIDE_SELFIE_SHOT, StateKey.Key.WAIT_FOR_MEMORY);
    public static final StateKey WS_CONFIGURE_CAPTURE_REQUEST_KEY =
            new StateKey(StateKey.Key.WIDE_SELFIE_SHOT, StateKey.Key.CONFIGURE_CAPTURE_REQUEST);
    public static final StateKey WS_SET_REPEATING_KEY =
            new StateKey(StateKey.Key.WIDE_SELFIE_SHOT, StateKey.Key.SET_REPEATING_REQUEST);
    public static final StateKey WS_CAPTURE_KEY =
            new StateKey(StateKey.Key.WIDE_SELFIE_SHOT, StateKey.Key.CAPTURE);
    public static final StateKey WS_STOPPING_CAPTURE_KEY =
            new StateKey(StateKey.Key.WIDE_SELFIE_SHOT, StateKey.Key.STOPPING);
    public static final StateKey WS_SAVING_KEY =
            new StateKey(StateKey.Key.WIDE_SELFIE_SHOT, StateKey.Key.SAVING);

    /**
     * Mode list handed to StateHelper.getIdleTransitions for the memory-shortage, save-complete
     * and cancel exits.
     */
    public static final List<Integer> PHOTO_MODES =
            Collections.singletonList(9);

    /**
     * Sound selectors compared against PlayCaptureSoundRunnable.mSoundType; start also begins the
     * engine's shoot, while stop only plays a tone.
     */
    private int CAPTURE_START_SOUND = 0;
    private int CAPTURE_STOP_SOUND = 1;

    /**
     * Assigned each time PlayCaptureSoundRunnable runs, from the PanoramaMode's capture tone; it
     * is null until the capture state is first entered.
     */
    private MediaActionSound mCaptureTone;
    /**
     * Image ids collected from CAPTURE events in arrival order; WideSelfieCaptureRunnable appends
     * and republishes it to the mode bundle, and CleanupRunnable empties it so one shot's ids do
     * not carry into the next.
     */
    private ArrayList<Integer>  mImageIdArray = new ArrayList<Integer>();
    @Override
    public void configure(CameraFsm.Builder fsmBuilder) {
        // Parent of every sub-state below; it holds the ERROR and CLOSE_APP transitions shared by
        // the states that name it as parent, and leaving it clears the PANO_SHOT bundle that the
        // capture and save steps read.
        CameraState wideSelfieShotState =
                CameraState.builder()
                    .state(SELFIEWIDE_SHOT_KEY)
                    .exitCode(new ClearBundleRunnable(FsmContext.BundleType.PANO_SHOT))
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
        fsmBuilder.addState(wideSelfieShotState);

        // First step of a shot; leaving it by any route stores PANO_CAPTURE_SUCCESS as false, so
        // the flag stays false unless the save later succeeds, and a memory shortage goes straight
        // to the idle transitions.
        fsmBuilder.addState(CameraState.builder()
            .state(WS_WAIT_FOR_MEMORY_KEY)
            .parent(wideSelfieShotState)
            .alwaysCode(new WaitForMemoryRunnable(ShotType.PANORAMA))
            .exitCode(new StoreCaptureSuccessRunnable(false))
            .transition(CameraTransition.builder()
                .event(Trigger.Event.MEMORY_AVAILABLE)
                .to(WS_CONFIGURE_CAPTURE_REQUEST_KEY)
            .build())
            .transitions(StateHelper.getIdleTransitions(Trigger.Event.MEMORY_NOT_AVAILABLE, PHOTO_MODES))
            .build());

        // Builds the capture request with the panorama shot type and advances only once
        // CREATE_REQUEST_COMPLETE arrives.
        fsmBuilder.addState(CameraState.builder()
            .state(WS_CONFIGURE_CAPTURE_REQUEST_KEY)
            .parent(wideSelfieShotState)
            .alwaysCode(new ConfigureImageCaptureRequestRunnable(ShotType.PANORAMA))
            .transition(CameraTransition.builder()
                .event(Trigger.Event.CREATE_REQUEST_COMPLETE)
                .to(WS_SET_REPEATING_KEY)
            .build())
            .build());

        // Starts the wide-selfie repeating request; capturing begins only after
        // SET_REPEATING_COMPLETE.
        fsmBuilder.addState(CameraState.builder()
                .state(WS_SET_REPEATING_KEY)
                .parent(wideSelfieShotState)
                .alwaysCode(new WideSelfieCaptureRequestRunnable())
                .transition(CameraTransition.builder()
                    .event(Trigger.Event.SET_REPEATING_COMPLETE)
                    .to(WS_CAPTURE_KEY)
                .build())
                .build());

        // Entering starts the engine's shoot and plays the start tone. CAPTURE and PANO_PROGRESS
        // have no target, so they run their runnables while the machine stays here. Every user
        // stop (shutter, guarded tap, CAPTURE_STOP, key on up) moves to stopping and then sends
        // REVIEW_COMPLETE, while CAPTURE_COMPLETE moves there without sending it.
        fsmBuilder.addState(CameraState.builder()
            .state(WS_CAPTURE_KEY)
            .parent(wideSelfieShotState)
            .alwaysCode(new PlayCaptureSoundRunnable(CAPTURE_START_SOUND))
            .transition(CameraTransition.builder()
                .event(Trigger.Event.CAPTURE)
                .doAfter(new WideSelfieCaptureRunnable())
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.PANO_PROGRESS)
                .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.PANO_SHOT))
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.CAPTURE_COMPLETE)
                .to(WS_STOPPING_CAPTURE_KEY)
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.SHUTTER_BUTTON_CLICKED)
                .to(WS_STOPPING_CAPTURE_KEY)
                .doAfter(new StartSaveImageRunnable())
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.SINGLE_TAP_UP)
                .to(WS_STOPPING_CAPTURE_KEY)
                .guard(new TapShotGuardRunnable())
                .doAfter(new StartSaveImageRunnable())
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.CAPTURE_STOP)
                .to(WS_STOPPING_CAPTURE_KEY)
                .doAfter(new StartSaveImageRunnable())
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.KEY)
                .to(WS_STOPPING_CAPTURE_KEY)
                .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                .doAfter(new StartSaveImageRunnable())
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.CLOSE_APP)
                .to(Main.CLOSE_KEY)
                .doBefore(new PanoShotStates.PanoRemoveCaptureRecord())
                .doAfter(new CleanupRunnable())
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.ERROR)
                .to(ErrorState.ERROR_KEY)
                .doBefore(new CameraListRunnable.Builder()
                    .add(new StoreErrorRunnable())
                    .add(new PanoShotStates.PanoRemoveCaptureRecord())
                    .build())
                .doAfter(new CleanupRunnable())
            .build())
            .build());

        // Plays the stop tone on entry. Only REVIEW_COMPLETE leads on to saving, stitching first.
        // CLOSE_APP here goes to the exit state rather than the close state used during capture.
        // Both the CLOSE_APP and ERROR exits remove the capture record and clean up the engine.
        fsmBuilder.addState(CameraState.builder()
            .state(WS_STOPPING_CAPTURE_KEY)
            .parent(wideSelfieShotState)
            .alwaysCode(new PlayCaptureSoundRunnable(CAPTURE_STOP_SOUND))
            .transition(CameraTransition.builder()
                .event(Trigger.Event.REVIEW_COMPLETE)
                .to(WS_SAVING_KEY)
                .doBefore(new StitchTwoImageRunnable())
                .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.CLOSE_APP)
                .to(Main.EXIT_KEY)
                .doBefore(new PanoShotStates.PanoRemoveCaptureRecord())
                .doAfter(new CleanupRunnable())
            .build())
            .transition(CameraTransition.builder()
                .event(Trigger.Event.ERROR)
                .to(ErrorState.ERROR_KEY)
                .doBefore(new CameraListRunnable.Builder()
                    .add(new StoreErrorRunnable())
                    .add(new PanoShotStates.PanoRemoveCaptureRecord())
                    .build())
                .doAfter(new CleanupRunnable())
            .build())
            .build());

        // Starts the save on entry; SAVING_COMPLETE from onComplete or CAPTURE_CANCEL from onError
        // leads to idle, and the exit code resets the engine and the image-id list either way.
        fsmBuilder.addState(CameraState.builder()
            .state(WS_SAVING_KEY)
            .parent(wideSelfieShotState)
            .alwaysCode(new PanoSaveRunnable())
            .exitCode(new CleanupRunnable())
            .transitions(StateHelper.getIdleTransitions(Trigger.Event.SAVING_COMPLETE, PHOTO_MODES))
            .transitions(StateHelper.getIdleTransitions(Trigger.Event.CAPTURE_CANCEL, PHOTO_MODES))
            .build());
    }
    /**
     * Writes a fixed capture-success flag into the mode bundle; it is used only with false, as the
     * exit code of the memory wait.
     */
    private static class StoreCaptureSuccessRunnable extends CameraRunnable {
        private final boolean mCaptureSuccess;
        private StoreCaptureSuccessRunnable(boolean captureSuccess) {
            mCaptureSuccess = captureSuccess;
        }
        @Override
        public void run(StateKey key, FsmContext context, Object data) {
            super.run(key, context, data);
            context.getModeSetup().getModeBundle().putBoolean("PANO_CAPTURE_SUCCESS", mCaptureSuccess);
        }
    }
    /**
     * Stops the engine's shoot, then merges only when the processed count is exactly two; with any
     * other count nothing is merged here.
     */
    private static class StitchTwoImageRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext context, Object data) {
            super.run(key, context, data);
            WideSelfieEngine.getInstance().stopShoot();
            if(WideSelfieEngine.getInstance().getProcessedNum() == 2)
            {
                int mergeMode = 1;
                // Example: with two frames processed on a device supporting selfie mirroring this
                // calls finishWithTwoPictures(1, 1), otherwise finishWithTwoPictures(1, 0).
                int shouldRotate180toDegree = PanoHelper.isSelfieMirrorSupported() ? 1 : 0;
                WideSelfieEngine.getInstance().finishWithTwoPictures(mergeMode, shouldRotate180toDegree);
            }
        }
    }

    /**
     * Fires REVIEW_COMPLETE from a doAfter step, so it arrives once the machine has entered
     * stopping, which turns it into stitching and saving.
     */
    private static class StartSaveImageRunnable extends CameraRunnable{
        @Override
        public void run(StateKey key, FsmContext context, Object data)
        {
            super.run(key, context, data);
            context.sendTrigger(new Trigger(Trigger.Event.REVIEW_COMPLETE));
        }
    }

    /**
     * Non-static so it can set the outer mCaptureTone. The cast requires the current mode setup to
     * be a PanoramaMode, or it throws ClassCastException.
     */
    private class PlayCaptureSoundRunnable extends CameraRunnable {
        int mSoundType;
        PlayCaptureSoundRunnable(int sound) {
            mSoundType = sound;
        }
        @Override
        public void run(StateKey key, FsmContext context, Object data) {
            super.run(key, context, data);
            mCaptureTone = ((PanoramaMode) getFsmContext().getModeSetup()).getCaptureTone();
            // The start variant calls startShoot even when the shutter-tone setting is off; the
            // tone itself plays only when that setting is true.
            if(CAPTURE_START_SOUND == mSoundType) {
                WideSelfieEngine.getInstance().startShoot();
                if (SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue()){
                    mCaptureTone.play(MediaActionSound.START_VIDEO_RECORDING);
                }
            }else if(CAPTURE_STOP_SOUND == mSoundType){
                if (SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue()){
                    mCaptureTone.play((MediaActionSound.STOP_VIDEO_RECORDING));
                }
            }
        }
    }
    /**
     * Runs on saving exit and after CLOSE_APP or ERROR from capture or stopping, so the engine and
     * id list are reset on every way a shot ends.
     */
    private class CleanupRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext context, Object data) {
            super.run(key, context, data);
            WideSelfieEngine.getInstance().resetStitchingStatus();
            WideSelfieEngine.getInstance().cleanup();
            // Emptying the list and writing it back leaves the mode bundle with no ids from the
            // finished shot.
            mImageIdArray.clear();
            context.getModeSetup().getModeBundle().putIntegerArrayList("PANO_SELFIE_IMAGE_ID", mImageIdArray);
        }
    }

    /**
     * Acts as its own save listener, so the callbacks reach the machine through getFsmContext().
     */
    private static class PanoSaveRunnable extends CameraRunnable implements PanoSaveListener {
        @Override
        public void run(StateKey key, FsmContext context, Object data) {
            super.run(key, context, data);
            // Status values 1, 2 and 3 raise REVIEW_COMPLETE. No return follows, so the record
            // lookup and save below run for every status.
            if(WideSelfieEngine.getInstance().getImageStitchingStatus() ==1 || WideSelfieEngine.getInstance().getImageStitchingStatus() ==3
                || WideSelfieEngine.getInstance().getImageStitchingStatus() ==2){
                context.sendTrigger(new Trigger(Trigger.Event.REVIEW_COMPLETE));
            }

            // The sequence id is read from the PANO_SHOT bundle, which the PANO_PROGRESS and
            // CAPTURE events fill. Removing its record hands it to PanoramaService, and the
            // engine-output flag travels in its metadata.
            SequenceIdentifier seqId = (SequenceIdentifier) context.getBundle(FsmContext.BundleType.PANO_SHOT)
                    .getParcelable("SEQ_ID");
            ImageCaptureRecord record = ImageCaptureManager.removeCaptureRecord(seqId);
            record.mMetaData.putBoolean("PANO_SAVE_OUTPUT_BY_ENGINE", PanoHelper.isSaveOutputByEngine());
            PanoramaService.saveImage(record, this);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onComplete(Void result) {
            // Success path: SAVING_COMPLETE takes the idle transition, and the success flag
            // replaces the false stored when the memory wait ended.
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.SAVING_COMPLETE));
            getFsmContext().getModeSetup().getModeBundle().putBoolean("PANO_CAPTURE_SUCCESS", true);
        }

        @Override
        public void onError(Exception e) {
            // Failure shows a toast, cancels to idle and keeps the success flag false.
            getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST, R.string.dailog_group_selfie_not_taken);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_CANCEL));
            getFsmContext().getModeSetup().getModeBundle().putBoolean("PANO_CAPTURE_SUCCESS", false);
        }

        @Override
        public void onCanceled() {
        }
    }

    /**
     * Handles each CAPTURE event. It merges the event data into the PANO_SHOT bundle, mirrors the
     * frame's rotation and image id into the mode bundle, marks a wide-selfie capture and counts
     * one more engine request.
     */
    private class WideSelfieCaptureRunnable extends PanoSelfieCaptureRunnable{
        @Override
        public void run(StateKey key, FsmContext context, Object data) {
            super.run(key, context, data);
            Bundle bundle = context.getBundle(FsmContext.BundleType.PANO_SHOT);
            // Without event data the bundle keeps earlier values, so the rotation and id below
            // repeat whatever the last event stored.
            if (data != null) {
                bundle.putAll((Bundle) data);
            }
            // Missing rotation keys read as 0.0 and a missing id as 0, per Bundle defaults.
            context.getModeSetup().getModeBundle().putFloat("WIDE_SELFIE_ROTATION_X",
                    bundle.getFloat("WIDE_SELFIE_ROTATION_X"));
            context.getModeSetup().getModeBundle().putFloat("WIDE_SELFIE_ROTATION_Y",
                    bundle.getFloat("WIDE_SELFIE_ROTATION_Y"));
            mImageIdArray.add(bundle.getInt("PANO_SELFIE_IMAGE_ID"));
            context.getModeSetup().getModeBundle().putIntegerArrayList("PANO_SELFIE_IMAGE_ID", mImageIdArray);
            context.getModeSetup().getModeBundle().putBoolean("WIDE_SELFIE_CAPTURE", true);
            // Example: the first and second CAPTURE events bring the count to 1 and 2 while the
            // state stays put; the third reaches 3 and fires CAPTURE_COMPLETE.
            WideSelfieEngine.getInstance().addRequestNum();
            if(Util.DEBUG) {
                Log.d(TAG, "WideSelfieEngine.getInstance().getRequestNum() = " + WideSelfieEngine.getInstance().getRequestNum());
            }
            // Capture is complete once three requests have been issued
            if(WideSelfieEngine.getInstance().getRequestNum() >= 3 ) {
                context.sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
            }
        }
    }
}
