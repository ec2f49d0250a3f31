/*
 * Wires the video mode into the camera state machine. A parent state handles errors, app close and
 * storage changes, and an idle state turns shutter, tap, key, voice and capture events into a
 * recording request. A chain of capture states then checks memory, prepares the recorder, plays a
 * tone, builds and sets the repeating video request, and starts recording. From recording the
 * machine can pause and resume, take still snapshots, and stop, after which it restores the
 * preview request, enters timelapse post-processing, or shows a review. States advance on triggers
 * sent by their runnables and share state through flags in the VIDEO bundle and the
 * CapturedVideoData held on FsmContext, which StartRecorderRunnable fills and several runnables
 * clear.
 */
package com.motorola.camera.fsm.camera.states.modes;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.motorola.camera.Notifier;
import com.motorola.camera.R;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.VideoHelper;
import com.motorola.camera.capturedmediadata.CapturedVideoData;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.capturedmediadata.RecordingTime;
import com.motorola.camera.device.CameraService;
import com.motorola.camera.device.callables.CameraListener;
import com.motorola.camera.device.callables.MediaStatusListener;
import com.motorola.camera.device.callables.RecorderStartListener;
import com.motorola.camera.device.exception.DriveStateUnknownException;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.RequestBuilders;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKey.Key;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.record.CaptureRecord;
import com.motorola.camera.fsm.camera.record.ImageCaptureRecord;
import com.motorola.camera.fsm.camera.record.VideoCaptureRecord;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.ExposureStates;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.HistoryState;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.RoiStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.Zoom;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.CheckVideoTempFileRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ConfigureCaptureRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RecorderPauseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RecorderPrepareRunnable;
import com.motorola.camera.fsm.camera.states.runnables.RecorderStopRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetActiveRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.SetRepeatingRequestRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreBooleanBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreMediaMountRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.UpdatePreviewRunnable;
import com.motorola.camera.fsm.camera.states.runnables.WaitForMemoryRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.BooleanBundleGuardRunnbale;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.KeyGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.ServiceModeGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.SwitchGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.TapGuardTransitionRunnable;
import com.motorola.camera.saving.ImageCaptureManager;
import com.motorola.camera.saving.SaveImageService;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.CaptureIntent;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.io.IOException;

/**
 * Video mode definition: configure registers every video state on the builder, and the nested
 * runnables and guards supply the work those states run on entry, on each visit and on exit.
 */
public class VideoStates extends AbstractModeStates {

    /**
     * Tag for the debug logging in StartRecorderRunnable, printed only when Util.DEBUG is set.
     */
    private static final String TAG = "VideoStates";

    /**
     * Root key of the mode; every other key here starts with Key.VIDEO, so the two-part and
     * three-part keys name states under this one.
     */
    public static final StateKey VIDEO_KEY = new StateKey(Key.VIDEO);

    /**
     * Resting state between recordings; the capture chain returns here through
     * VIDEO_SET_REPEATING_KEY, and WAIT_FOR_MEMORY returns here when storage is short.
     */
    public static final StateKey VIDEO_IDLE_KEY = new StateKey(Key.VIDEO, Key.IDLE);

    /**
     * Permission state with no transitions of its own; leaving it clears the PERMISSIONS bundle.
     */
    public static final StateKey VIDEO_REQ_PERMISSIONS = new StateKey(Key.VIDEO, Key.PERMISSIONS);
    /**
     * First step of a recording: failures from here lead straight back to idle rather than through
     * the stop state.
     */
    public static final StateKey VIDEO_WAIT_FOR_MEMORY_KEY =
            new StateKey(Key.VIDEO, Key.WAIT_FOR_MEMORY);
    /**
     * Recorder preparation; unlike WAIT_FOR_MEMORY, a RECORDING_ERROR or unmount here goes through
     * the stop state.
     */
    public static final StateKey VIDEO_PREPARE_CAPTURE_KEY =
            new StateKey(Key.VIDEO, Key.PREPARE_CAPTURE);
    /**
     * Plays or skips the start tone; TONE_FINISHED is the only event that moves it forward.
     */
    public static final StateKey VIDEO_WAIT_FOR_TONE_KEY =
            new StateKey(Key.VIDEO, Key.WAIT_FOR_TONE);

    /**
     * Builds the video capture requests after the active set is switched to
     * ALL_CAPTURE_VIDEO_REQUESTS.
     */
    public static final StateKey VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY =
            new StateKey(Key.VIDEO, Key.CONFIGURE_CAPTURE_REQUEST);
    /**
     * Despite the CAPTURE name, this state only sets the repeating request; the recorder is
     * started one step later.
     */
    public static final StateKey VIDEO_CALL_CAPTURE_KEY =
            new StateKey(Key.VIDEO, Key.CAPTURE);
    /**
     * Built from Key.SETUP rather than a START key, so its string form differs from the constant's
     * name; this is where StartRecorderRunnable starts the recorder.
     */
    public static final StateKey VIDEO_START_CAPTURE_KEY =
            new StateKey(Key.VIDEO, Key.SETUP);
    /**
     * Live recording; the stop, pause and snapshot transitions all leave from here.
     */
    public static final StateKey VIDEO_CAPTURING_KEY =
            new StateKey(Key.VIDEO, Key.CAPTURING);
    /**
     * Transient state that waits for TONE_FINISHED after asking the recorder to pause.
     */
    public static final StateKey VIDEO_PAUSING_KEY =
            new StateKey(Key.VIDEO, Key.PAUSING);
    /**
     * Recording paused; offers the same stop, snapshot, zoom and UI transitions as capturing, with
     * VIDEO_PAUSE meaning resume.
     */
    public static final StateKey VIDEO_PAUSED_KEY =
            new StateKey(Key.VIDEO, Key.PAUSED);
    /**
     * Transient state mirroring pausing, leading back to capturing.
     */
    public static final StateKey VIDEO_RESUMING_KEY =
            new StateKey(Key.VIDEO, Key.RESUMING);
    /**
     * Grouping state for the two snapshot sub-states, which name it as their parent instead of the
     * video root.
     */
    public static final StateKey VIDEO_SNAPSHOT_KEY =
            new StateKey(Key.VIDEO, Key.SNAPSHOT);
    /**
     * The three-part keys place the snapshot steps under VIDEO_SNAPSHOT_KEY.
     */
    public static final StateKey VIDEO_SNAP_CONFIGURE_CAPTURE_REQUEST_KEY =
            new StateKey(Key.VIDEO, Key.SNAPSHOT, Key.CONFIGURE_CAPTURE_REQUEST);
    public static final StateKey VIDEO_SNAP_CAPTURE_KEY =
            new StateKey(Key.VIDEO, Key.SNAPSHOT, Key.CAPTURE);

    /**
     * Stop state. Its RECORDING_STOPPED result is routed on CLOSE_ON_STOP, the timelapse guard and
     * service mode, so the target depends on flags set before this state was entered. A
     * STATE_CHANGE_LISTENER_REGISTERED event here is recorded in the STATE_LISTENER bundle without
     * firing a change event.
     */
    public static final StateKey VIDEO_STOP_CAPTURE_KEY =
            new StateKey(Key.VIDEO, Key.STOPPING);
    /**
     * Rebuilds the preview requests once recording has ended; timelapse cancel, review rejection
     * and recording errors all come back through here.
     */
    public static final StateKey VIDEO_STOP_CONFIGURE_STREAM_REQUEST_KEY =
            new StateKey(Key.VIDEO, Key.CONFIGURE_STREAMING_REQUEST);
    /**
     * Sets the rebuilt preview request repeating, then returns to idle.
     */
    public static final StateKey VIDEO_SET_REPEATING_KEY =
            new StateKey(Key.VIDEO, Key.SET_REPEATING_REQUEST);
    /**
     * Reached after a normal stop only when ServiceModeGuardRunnable(true) passes; it waits for
     * the user to accept or cancel.
     */
    public static final StateKey VIDEO_REVIEW_KEY =
            new StateKey(Key.VIDEO, Key.REVIEW);
    /**
     * Acts on the REVIEW_ACCEPT flag, then leaves the app or restores the preview.
     */
    public static final StateKey VIDEO_REVIEW_RESULT_KEY =
            new StateKey(Key.VIDEO, Key.REVIEW_RESULT);

    /**
     * Refreshes the preview during a session and then hands control to HistoryState.
     */
    public static final StateKey VIDEO_UPDATE_KEY =
            new StateKey(Key.VIDEO, Key.UPDATE);
    /**
     * Waits for timelapse post-processing to end via CLOSE_APP, CAPTURE_CANCEL or
     * ACTIVITY_LAUNCHED.
     */
    public static final StateKey VIDEO_TIMELAPSE_POSTPROCESS_VIDEO =
            new StateKey(Key.VIDEO, Key.TIMELAPSE_PROCESSING);

    /**
     * The parent is built first because the idle state and every capture state take that same
     * CameraState object as their parent; all states go onto the one builder.
     */
    @Override
    public void configure(CameraFsm.Builder builder) {
        CameraState videoParentState = getParentState();
        builder.addState(videoParentState);

        CameraState videoIdleState = getIdleState(videoParentState);
        builder.addState(videoIdleState);

        configureCaptureStates(builder, videoParentState);
    }

    @Override
    protected StateKey getParentStateKey() {
        return VIDEO_KEY;
    }

    @Override
    protected StateKey getIdleStateKey() {
        return VIDEO_IDLE_KEY;
    }

    /**
     * Root video state holding the error, close and storage transitions for the states that name
     * it as parent.
     */
    @Override
    protected CameraState getParentState() {
        // ERROR stores the error first and then runs ClearVideoBundleRunnable, which deletes any
        // half-written video file before the bundle is cleared; CLOSE_APP runs the same deletion
        // without storing an error. STORAGE_CHANGED is split by mount state. When media is not
        // mounted, the mode restarts through MODE_CHANGE_KEY after dropping the CapturedVideoData
        // reference. When media is mounted and the storage-permission guard also passes, the
        // settings permission state opens. A mounted change that fails the permission guard
        // matches neither transition.
        return CameraState.builder()
                .state(getParentStateKey())
                .transition(CameraTransition.builder()
                        .event(Event.ERROR)
                        .to(ErrorState.ERROR_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new StoreErrorRunnable())
                                .add(new ClearVideoBundleRunnable())
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .doBefore(new ClearVideoBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .doBefore(new ClearCapturedVideoDataRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(SettingsStates.SETTINGS_STORAGE_PERMISSION_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new MediaMountedGuardRunnable(true))
                                .add(new StoragePermissionGuardRunnable())
                                .build())
                        .build())
                .build();
    }

    /**
     * Idle state of the video mode; entering it may start a recording at once through
     * VideoAutoStartCheckRunnable.
     */
    @Override
    public CameraState getIdleState(CameraState parent) {
        // CAMERA_SWITCH is paired on SwitchGuardRunnable: true switches cameras through
        // MODE_CHANGE_KEY, while false opens MODE_CANNOT_SWITCH_KEY after saving this idle key as
        // HISTORY_STATE. CAMERA_SWITCH_PREVIEW_END has no target and only stores the event in the
        // MODE bundle. The five recording triggers (tap, VIDEO_CAPTURE, shutter, voice assistant,
        // key up) each store the event in the VIDEO bundle and go to WAIT_FOR_MEMORY. The tap
        // counts only when TapAnywhereGuardRunnable passes. StartRecorderRunnable later copies
        // CAPTURE_TRIGGER and KEY_CODE from this same bundle into the shot bundle.
        return CameraState.builder()
                .state(getIdleStateKey())
                .parent(parent)
                .entryCode(new VideoAutoStartCheckRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new SwitchGuardRunnable(true))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAMERA_SWITCH)
                        .to(CameraModeSwitch.MODE_CANNOT_SWITCH_KEY)
                        .guard(new SwitchGuardRunnable(false))
                        .doBefore(new StoreStringBundleRunnable(
                                FsmContext.BundleType.HISTORY, "HISTORY_STATE",
                                VIDEO_IDLE_KEY.toString()))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.MEDIA_CONTROL_SWITCH_CAMERA)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .guard(new SwitchGuardRunnable(true))
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.CAMERA_SWITCH))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.LAUNCH_CAMERA_SELECT_UI)
                        .to(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAMERA_SWITCH_PREVIEW_END)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.MODE))
                        .build())
                .transitions(RoiStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transitions(ExposureStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transition(CameraTransition.builder()
                        .event(Event.SINGLE_TAP_UP)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new TapAnywhereGuardRunnable())
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.VIDEO_CAPTURE)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SHUTTER_BUTTON_CLICKED)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.VOICE_ASSISTANT_CAPTURE)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.KEY)
                        .to(VIDEO_WAIT_FOR_MEMORY_KEY)
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                        .doBefore(new StoreEventBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.MODE_INFO_DIALOG)
                        .to(FirstUseStates.HELP_MODE_INFO_KEY)
                        .build())
                .transitions(Zoom.getEntryTransitions(VIDEO_IDLE_KEY))
                .transition(CameraModeSwitch.getLeftPageShowModeUi())
                .transition(CameraModeSwitch.getPortraitEntryTransitions(VIDEO_IDLE_KEY,
                        Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraModeSwitch.getLandscapeEntryTransitions(VIDEO_IDLE_KEY,
                        Constants.SwitchCase.NORMAL_CASE))
                .transition(CameraTransition.builder()
                        .event(Event.BOUNCE_GALLERY_TAB)
                        .to(PhotoRollStates.PHOTO_ROLL_BOUNCE_TAB_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.INACTIVE_TIMEOUT)
                        .to(Main.INACTIVITY_KEY)
                        .build())
                .transition(CameraModeSwitch.getMonoSwitchEntryTransitions())
                .transitions(CameraModeSwitch.getSwitchEntryTransitions())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_SWITCH)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.BACK_SWITCH))
                        .build())
                .transition(TopBarStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transition(ViewfinderStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transitions(GalleryStates.getEntryTransitions(VIDEO_IDLE_KEY))
                .transition(getUpDateCameraTransition(VIDEO_IDLE_KEY))
                .build();
    }

    /**
     * Adds the capture pipeline. The normal order is WAIT_FOR_MEMORY, PREPARE_CAPTURE,
     * WAIT_FOR_TONE, CONFIGURE_CAPTURE_REQUEST, CALL_CAPTURE, START_CAPTURE and CAPTURING. It then
     * continues through STOP_CAPTURE, STOP_CONFIGURE_STREAM_REQUEST and SET_REPEATING back to
     * idle. Each step waits for the completion trigger its runnable sends before the next state is
     * entered.
     */
    protected void configureCaptureStates(CameraFsm.Builder builder,
            CameraState videoParentState) {
        // Has only exit code, which clears the PERMISSIONS bundle whenever this state is left.
        builder.addState(CameraState.builder()
                .state(VIDEO_REQ_PERMISSIONS)
                .parent(videoParentState)
                .exitCode(new ClearBundleRunnable(FsmContext.BundleType.PERMISSIONS))
                .build());

        // WaitForMemoryRunnable(VIDEO) answers with MEMORY_AVAILABLE to continue, or with one of
        // two not-available events that drop back to idle. An unmount here also returns to idle,
        // storing the mount state in the VIDEO bundle; no recorder step has run yet, so nothing is
        // stopped.
        builder.addState(CameraState.builder()
                .state(VIDEO_WAIT_FOR_MEMORY_KEY)
                .parent(videoParentState)
                .alwaysCode(new WaitForMemoryRunnable(ShotType.VIDEO))
                .transition(CameraTransition.builder()
                        .event(Event.MEMORY_AVAILABLE)
                        .to(VIDEO_PREPARE_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.MEMORY_NOT_AVAILABLE)
                        .to(VIDEO_IDLE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CURRENT_MEMORY_NOT_AVAILABLE)
                        .to(VIDEO_IDLE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(VIDEO_IDLE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .doBefore(new StoreMediaMountRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .build());

        // RECORDING_PREPARED moves on to the tone. RECORDING_ERROR and an unmount go to the stop
        // state. RECORDER_ERROR instead restarts the mode via MODE_CHANGE_KEY with use case
        // VIDEO_RESTART, after dropping the CapturedVideoData reference, so the two error events
        // take different recovery paths.
        builder.addState(CameraState.builder()
                .state(VIDEO_PREPARE_CAPTURE_KEY)
                .parent(videoParentState)
                .alwaysCode(new RecorderPrepareRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_PREPARED)
                        .to(VIDEO_WAIT_FOR_TONE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_ERROR)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDER_ERROR)
                        .to(CameraModeSwitch.MODE_CHANGE_KEY)
                        .doBefore(new CameraListRunnable.Builder()
                                .add(new ClearCapturedVideoDataRunnable())
                                .add(new StoreModeUseCaseRunnable(
                                        Constants.UseCase.VIDEO_RESTART))
                                .build())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .doBefore(new StoreMediaMountRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .build());

        // PlayToneRunnable ends in TONE_FINISHED whether the tone plays, is disabled or fails, so
        // the only exits are forward to request configuration or, on an unmount, to the stop
        // state.
        builder.addState(CameraState.builder()
                .state(VIDEO_WAIT_FOR_TONE_KEY)
                .parent(videoParentState)
                .alwaysCode(new PlayToneRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.TONE_FINISHED)
                        .to(VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .doBefore(new StoreMediaMountRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .build());

        // Entry code selects ALL_CAPTURE_VIDEO_REQUESTS before the always code builds the
        // requests, so the video set is created rather than the preview set;
        // CREATE_REQUEST_COMPLETE moves on.
        builder.addState(CameraState.builder()
                .state(VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                .parent(videoParentState)
                .entryCode(new SetActiveRequestRunnable(RequestBuilders.ALL_CAPTURE_VIDEO_REQUESTS))
                .alwaysCode(new ConfigureVideoCaptureRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.CREATE_REQUEST_COMPLETE)
                        .to(VIDEO_CALL_CAPTURE_KEY)
                        .build())
                .build());

        // Makes the video request repeating; the recorder is started only after
        // SET_REPEATING_COMPLETE, so recording begins once the repeating request is in place.
        builder.addState(CameraState.builder()
                .state(VIDEO_CALL_CAPTURE_KEY)
                .parent(videoParentState)
                .alwaysCode(new SetRepeatingRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.SET_REPEATING_COMPLETE)
                        .to(VIDEO_START_CAPTURE_KEY)
                        .build())
                .build());

        // StartRecorderRunnable answers with RECORDING_STARTED on success or RECORDING_ERROR on
        // failure; an unmount while starting is also sent to the stop state.
        builder.addState(CameraState.builder()
                .state(VIDEO_START_CAPTURE_KEY)
                .parent(videoParentState)
                .alwaysCode(new StartRecorderRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_STARTED)
                        .to(VIDEO_CAPTURING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_ERROR)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .doBefore(new StoreMediaMountRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .build());

        // VIDEO_CAPTURE, the back key, key up, RECORDER_STOPPED from the status callback, a
        // guarded tap and an unmount all end recording through the stop state. CLOSE_APP also goes
        // there, but first sets CLOSE_ON_STOP, which makes the stop state close the app once
        // recording has stopped. The shutter button here takes a snapshot instead of starting a
        // recording as it does in idle, and VIDEO_PAUSE begins pausing. The update transition
        // records this key as HISTORY_STATE before the preview refresh.
        builder.addState(CameraState.builder()
                .state(VIDEO_CAPTURING_KEY)
                .parent(videoParentState)
                .transition(CameraTransition.builder()
                        .event(Event.VIDEO_CAPTURE)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.KEY)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDER_STOPPED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.VIDEO, "CLOSE_ON_STOP", true))
                        .event(Event.CLOSE_APP)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.VIDEO_PAUSE)
                        .to(VIDEO_PAUSING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SHUTTER_BUTTON_CLICKED)
                        .to(VIDEO_SNAP_CONFIGURE_CAPTURE_REQUEST_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SINGLE_TAP_UP)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new TapAnywhereGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .doBefore(new StoreMediaMountRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(getUpDateCameraTransition(VIDEO_CAPTURING_KEY))
                .transitions(RoiStates.getEntryTransitions(VIDEO_CAPTURING_KEY))
                .transitions(ExposureStates.getEntryTransitions(VIDEO_CAPTURING_KEY))
                .transitions(Zoom.getEntryTransitions(VIDEO_CAPTURING_KEY))
                .transition(TopBarStates.getEntryTransitions(VIDEO_CAPTURING_KEY))
                .transition(ViewfinderStates.getEntryTransitions(VIDEO_CAPTURING_KEY))
                .build());

        // RecorderStopRunnable reports RECORDING_STOPPED or RECORDING_ERROR. With CLOSE_ON_STOP
        // false, a stop goes to timelapse processing when TimelapseGuardRunnable passes, otherwise
        // to preview restore outside service mode or to review in service mode, and each of these
        // clears recordingError. With CLOSE_ON_STOP true, a stop clears the VIDEO bundle and goes
        // to CLOSE_KEY. An error sets recordingError and restores the preview, or goes to EXIT_KEY
        // when CLOSE_ON_STOP is true. CLOSE_APP here has no target and only sets CLOSE_ON_STOP,
        // which redirects the pending result. INIT marks OPEN_AFTER_CLOSE in the SESSION bundle.
        builder.addState(CameraState.builder()
                .state(VIDEO_STOP_CAPTURE_KEY)
                .parent(videoParentState)
                .alwaysCode(new RecorderStopRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_STOPPED)
                        .to(VIDEO_TIMELAPSE_POSTPROCESS_VIDEO)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                        "CLOSE_ON_STOP", false, false))
                                .add(new TimelapseGuardRunnable())
                                .build())
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.VIDEO,
                                "recordingError", false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_STOPPED)
                        .to(VIDEO_STOP_CONFIGURE_STREAM_REQUEST_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                        "CLOSE_ON_STOP", false, false))
                                .add(new ServiceModeGuardRunnable(false))
                                .build())
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.VIDEO,
                                "recordingError", false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_STOPPED)
                        .to(VIDEO_REVIEW_KEY)
                        .guard(new GuardedTransitionListRunnable.Builder()
                                .add(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                        "CLOSE_ON_STOP", false, false))
                                .add(new ServiceModeGuardRunnable(true))
                                .build())
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.VIDEO,
                                "recordingError", false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_STOPPED)
                        .to(Main.CLOSE_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "CLOSE_ON_STOP", true, false))
                        .doBefore(new ClearBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_ERROR)
                        .to(VIDEO_STOP_CONFIGURE_STREAM_REQUEST_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "CLOSE_ON_STOP", false, false))
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.VIDEO,
                                "recordingError", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDING_ERROR)
                        .to(Main.EXIT_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "CLOSE_ON_STOP", true, false))
                        .doBefore(new ClearBundleRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.VIDEO, "CLOSE_ON_STOP", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.INIT)
                        .doBefore(new StoreBooleanBundleRunnable(
                                FsmContext.BundleType.SESSION, "OPEN_AFTER_CLOSE", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STATE_CHANGE_LISTENER_REGISTERED)
                        .fireChangeEvent(false)
                        .doBefore(
                                new StoreBooleanBundleRunnable(
                                        FsmContext.BundleType.STATE_LISTENER,
                                        "STATE_LISTENER_REGISTERED", true))
                        .build())
                .build());

        // Entry selects ALL_PREVIEW_REQUESTS, so ModeCreateCaptureRequests rebuilds preview
        // requests instead of video ones. Exit only drops the CapturedVideoData reference; unlike
        // ClearVideoBundleRunnable, it does not delete the stored file.
        builder.addState(CameraState.builder()
                .state(VIDEO_STOP_CONFIGURE_STREAM_REQUEST_KEY)
                .parent(videoParentState)
                .entryCode(new SetActiveRequestRunnable(RequestBuilders.ALL_PREVIEW_REQUESTS))
                .alwaysCode(new CameraModeSwitch.ModeCreateCaptureRequests())
                .exitCode(new ClearCapturedVideoDataRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.CREATE_REQUEST_COMPLETE)
                        .to(VIDEO_SET_REPEATING_KEY)
                        .build())
                .build());

        // SET_REPEATING_COMPLETE returns to idle, and a camera disconnect or ERROR goes to
        // CLOSE_KEY. CLOSE_APP here has no target and fires no change event; it only runs
        // CheckVideoTempFileRunnable.
        builder.addState(CameraState.builder()
                .state(VIDEO_SET_REPEATING_KEY)
                .parent(videoParentState)
                .alwaysCode(new SetRepeatingRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.SET_REPEATING_COMPLETE)
                        .to(VIDEO_IDLE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAMERA_DISCONNECTED)
                        .to(Main.CLOSE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                         .event(Event.CLOSE_APP)
                         .fireChangeEvent(false)
                         .doBefore(new CheckVideoTempFileRunnable())
                         .build())
                .transition(CameraTransition.builder()
                        .event(Event.ERROR)
                        .to(Main.CLOSE_KEY)
                        .build())
                .build());

        // Has no code of its own. It leaves on CLOSE_APP, dropping the CapturedVideoData reference
        // and closing, or on CAPTURE_CANCEL or ACTIVITY_LAUNCHED, both of which restore the
        // preview.
        builder.addState(CameraState.builder()
                .state(VIDEO_TIMELAPSE_POSTPROCESS_VIDEO)
                .parent(videoParentState)
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .to(Main.CLOSE_KEY)
                        .doBefore(new ClearCapturedVideoDataRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CAPTURE_CANCEL)
                        .to(VIDEO_STOP_CONFIGURE_STREAM_REQUEST_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.ACTIVITY_LAUNCHED)
                        .to(VIDEO_STOP_CONFIGURE_STREAM_REQUEST_KEY)
                        .build())
                .build());

        // RecorderPauseRunnable(true) pauses the recorder; TONE_FINISHED completes the pause, and
        // ERROR stops the recording instead.
        builder.addState(CameraState.builder()
                .state(VIDEO_PAUSING_KEY)
                .parent(videoParentState)
                .alwaysCode(new RecorderPauseRunnable(true))
                .transition(CameraTransition.builder()
                        .event(Event.TONE_FINISHED)
                        .to(VIDEO_PAUSED_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.ERROR)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .build());

        // Same exits as capturing, except that VIDEO_PAUSE now resumes. CLOSE_APP sets
        // CLOSE_ON_STOP before stopping, so the app closes once the paused recording is finalized.
        // A snapshot taken from here returns to paused through the VIDEO_PAUSED guard in the
        // snapshot capture state.
        builder.addState(CameraState.builder()
                .state(VIDEO_PAUSED_KEY)
                .parent(videoParentState)
                .transition(CameraTransition.builder()
                        .event(Event.VIDEO_CAPTURE)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.KEY)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new KeyGuardRunnable(KeyGuardRunnable.KeyCondition.ON_UP))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.RECORDER_STOPPED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.VIDEO_PAUSE)
                        .to(VIDEO_RESUMING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                "CLOSE_ON_STOP", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SHUTTER_BUTTON_CLICKED)
                        .to(VIDEO_SNAP_CONFIGURE_CAPTURE_REQUEST_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.SINGLE_TAP_UP)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new TapAnywhereGuardRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.STORAGE_CHANGED)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .guard(new MediaMountedGuardRunnable(false))
                        .doBefore(new StoreMediaMountRunnable(FsmContext.BundleType.VIDEO))
                        .build())
                .transition(getUpDateCameraTransition(VIDEO_PAUSED_KEY))
                .transitions(RoiStates.getEntryTransitions(VIDEO_PAUSED_KEY))
                .transitions(ExposureStates.getEntryTransitions(VIDEO_PAUSED_KEY))
                .transitions(Zoom.getEntryTransitions(VIDEO_PAUSED_KEY))
                .transition(TopBarStates.getEntryTransitions(VIDEO_PAUSED_KEY))
                .transition(ViewfinderStates.getEntryTransitions(VIDEO_PAUSED_KEY))
                .build());

        // RecorderPauseRunnable(false) resumes recording; as with pausing, TONE_FINISHED completes
        // the step and ERROR stops the recording.
        builder.addState(CameraState.builder()
                .state(VIDEO_RESUMING_KEY)
                .parent(videoParentState)
                .alwaysCode(new RecorderPauseRunnable(false))
                .transition(CameraTransition.builder()
                        .event(Event.TONE_FINISHED)
                        .to(VIDEO_CAPTURING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.ERROR)
                        .to(VIDEO_STOP_CAPTURE_KEY)
                        .build())
                .build());

        // Grouping state with no code or transitions of its own; the variable is kept so both
        // snapshot sub-states can name it as parent.
        CameraState videoSnapshot = CameraState.builder()
                .state(VIDEO_SNAPSHOT_KEY)
                .parent(videoParentState)
                .build();
        builder.addState(videoSnapshot);

        // ConfigureVideoSnapshotCaptureRequestRunnable builds the still request and its
        // ImageCaptureRecord; CREATE_REQUEST_COMPLETE moves on to the capture.
        builder.addState(CameraState.builder()
                .state(VIDEO_SNAP_CONFIGURE_CAPTURE_REQUEST_KEY)
                .parent(videoSnapshot)
                .alwaysCode(new ConfigureVideoSnapshotCaptureRequestRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.CREATE_REQUEST_COMPLETE)
                        .to(VIDEO_SNAP_CAPTURE_KEY)
                        .build())
                .build());

        // CAPTURE_COMPLETE and ERROR are both routed on VIDEO_PAUSED in the VIDEO bundle: false
        // returns to capturing and true returns to paused, so a failed snapshot does not end the
        // recording. Exit code clears the image-received listener on every path out, including
        // ERROR, where the one-shot listener has not cleared itself.
        builder.addState(CameraState.builder()
                .state(VIDEO_SNAP_CAPTURE_KEY)
                .parent(videoSnapshot)
                .alwaysCode(new VideoSnapshotCaptureRequestRunnable())
                .exitCode(new ClearVideoSnapshotRunnable())
                .transition(CameraTransition.builder()
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "VIDEO_PAUSED", false, false))
                        .event(Event.CAPTURE_COMPLETE)
                        .to(VIDEO_CAPTURING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "VIDEO_PAUSED", true, false))
                        .event(Event.CAPTURE_COMPLETE)
                        .to(VIDEO_PAUSED_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "VIDEO_PAUSED", false, false))
                        .event(Event.ERROR)
                        .to(VIDEO_CAPTURING_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "VIDEO_PAUSED", true, false))
                        .event(Event.ERROR)
                        .to(VIDEO_PAUSED_KEY)
                        .build())
                .build());

        // Every exit goes to REVIEW_RESULT after storing REVIEW_ACCEPT. An explicit accept, an
        // inactivity timeout and an app close count as accept, while cancel and the back key count
        // as reject.
        builder.addState(CameraState.builder()
                .state(VIDEO_REVIEW_KEY)
                .parent(videoParentState)
                .transition(CameraTransition.builder()
                        .event(Event.REVIEW_ACCEPT)
                        .to(VIDEO_REVIEW_RESULT_KEY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                "REVIEW_ACCEPT", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.REVIEW_CANCEL)
                        .to(VIDEO_REVIEW_RESULT_KEY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                "REVIEW_ACCEPT", false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.BACK_KEY)
                        .to(VIDEO_REVIEW_RESULT_KEY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                "REVIEW_ACCEPT", false))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.INACTIVE_TIMEOUT)
                        .to(VIDEO_REVIEW_RESULT_KEY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                "REVIEW_ACCEPT", true))
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.CLOSE_APP)
                        .to(VIDEO_REVIEW_RESULT_KEY)
                        .doBefore(new StoreBooleanBundleRunnable(FsmContext.BundleType.VIDEO,
                                "REVIEW_ACCEPT", true))
                        .build())
                .build());

        // REVIEW_COMPLETE is routed on REVIEW_ACCEPT: accept exits the app after
        // ClearVideoBundleRunnable, and reject restores the preview. VideoReviewRunnable sets
        // CapturedVideoData to null before sending REVIEW_COMPLETE, so ClearVideoBundleRunnable
        // finds nothing to delete and the accepted file is kept.
        builder.addState(CameraState.builder()
                .state(VIDEO_REVIEW_RESULT_KEY)
                .parent(videoParentState)
                .alwaysCode(new VideoReviewRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.REVIEW_COMPLETE)
                        .to(Main.EXIT_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "REVIEW_ACCEPT", true, true))
                        .doBefore(new ClearVideoBundleRunnable())
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.REVIEW_COMPLETE)
                        .to(VIDEO_STOP_CONFIGURE_STREAM_REQUEST_KEY)
                        .guard(new BooleanBundleGuardRunnbale(FsmContext.BundleType.VIDEO,
                                "REVIEW_ACCEPT", false, true))
                        .build())
                .build());

        // UpdatePreviewRunnable reapplies the preview. On SET_REPEATING_COMPLETE or ERROR, control
        // passes to HistoryState, and the HISTORY_STATE string stored by getUpDateCameraTransition
        // records the state the update came from.
        builder.addState(CameraState.builder()
                .state(VIDEO_UPDATE_KEY)
                .parent(videoParentState)
                .alwaysCode(new UpdatePreviewRunnable())
                .transition(CameraTransition.builder()
                        .event(Event.SET_REPEATING_COMPLETE)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .transition(CameraTransition.builder()
                        .event(Event.ERROR)
                        .to(HistoryState.HISTORY_KEY)
                        .build())
                .build());

    }

    /**
     * Reads the recordingError flag that the stop state writes: true after a RECORDING_ERROR,
     * false after a RECORDING_STOPPED, and false by Bundle's default if neither has run since the
     * bundle was cleared.
     */
    public static boolean isRecordingError(@NonNull FsmContext fsmContext) {
        return fsmContext.getBundle(FsmContext.BundleType.VIDEO)
                .getBoolean("recordingError");
    }

    /**
     * Builds the VIDEO_UPDATE transition used by idle, capturing and paused, storing the caller's
     * key as HISTORY_STATE before moving to the update state. Example: called from capturing,
     * HISTORY_STATE holds VIDEO_CAPTURING_KEY.toString().
     */
    private CameraTransition getUpDateCameraTransition(StateKey state) {
        return CameraTransition.builder()
                .event(Event.VIDEO_UPDATE)
                .to(VIDEO_UPDATE_KEY)
                .doBefore(new StoreStringBundleRunnable(FsmContext.BundleType.HISTORY,
                        "HISTORY_STATE", state.toString()))
                .build();
    }

    /**
     * Always code of the review-result state. It turns the review decision into either an activity
     * result or a deleted file, then clears the captured data and sends REVIEW_COMPLETE for the
     * guarded transitions to route.
     */
    private static class VideoReviewRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            super.run(key, fsmContext, extra);
            Bundle videoBundle = fsmContext.getBundle(FsmContext.BundleType.VIDEO);
            CapturedVideoData capturedVideoData = fsmContext.getCapturedVideoData();
            // A missing REVIEW_ACCEPT counts as accept because of the true default.
            if (videoBundle.getBoolean("REVIEW_ACCEPT", true)) {
                CaptureIntent.ReturnResult result = new CaptureIntent.ReturnResult();
                // When the caller supplied EXTRA_OUTPUT, no data intent is attached and only
                // RESULT_OK is set; otherwise the MediaStore entry is updated and its uri returned
                // to the caller.
                if (!SettingsHelper.getCaptureIntent().mExtras
                        .containsKey(MediaStore.EXTRA_OUTPUT)) {
                    Uri uri = SaveImageService.updateMediaStoreSync(
                            capturedVideoData.getCaptureRecord().mSeqId,
                            capturedVideoData.getStoredUri(),
                            VideoHelper.createContentValues(capturedVideoData, false));

                    Intent data = new Intent();
                    data.setData(uri);
                    // Lets the receiving activity read the returned uri.
                    data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    result.setResultData(data);
                }
                result.setResult(Activity.RESULT_OK);
                // The result is placed in the ACTIVITY bundle under ACTIVITY_RESULT rather than
                // being delivered here.
                fsmContext.getBundle(FsmContext.BundleType.ACTIVITY)
                        .putParcelable("ACTIVITY_RESULT", result);
            } else {
                // A rejected review deletes the recorded file.
                Storage.removeFile(capturedVideoData.getStoredUri());
            }
            // This must happen before the trigger; otherwise ClearVideoBundleRunnable on the
            // accept path would delete the file just returned.
            fsmContext.setCapturedVideoData(null);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.REVIEW_COMPLETE));
        }
    }

    /**
     * Exit code of the snapshot capture state, unregistering the image listener whichever way the
     * state is left.
     */
    private static class ClearVideoSnapshotRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            super.run(key, fsmContext, extra);
            ImageCaptureManager.setImageReceivedListener(null);
        }
    }

    /**
     * Takes a still during recording. Completion is tied to the image arriving, not to the capture
     * callback, through the one-shot listener below.
     */
    private static class VideoSnapshotCaptureRequestRunnable extends CaptureRequestRunnable {
        @Override
        protected String getCameraId() {
            // In dual-mono-only slaved mode the still comes from the back mono camera; otherwise
            // it comes from the current camera.
            return SettingsHelper.isDualMonoOnlySlaved() ? SettingsManager.getBackMonoCamera()
                    : SettingsManager.getCurrentCameraId();
        }

        @Override
        protected void sendComplete() {
            // done by mImageReceivedListener listener below
        }

        /**
         * Counts snapshots in the video record's metadata. Example: the first snapshot reads the
         * default 0 and stores 1, and the second stores 2.
         */
        @Override
        public void onComplete(Void result) {
            Bundle metaData = getFsmContext().getCapturedVideoData().getCaptureRecord().mMetaData;
            metaData.putInt("SNAPSHOT_COUNT",
                    metaData.getInt("SNAPSHOT_COUNT", 0) + 1);
        }

        /**
         * One-shot: it unregisters itself before sending CAPTURE_COMPLETE, so a later image cannot
         * fire the trigger twice.
         */
        private ImageCaptureManager.ImageReceivedListener mImageReceivedListener =
                () -> {
                    ImageCaptureManager.setImageReceivedListener(null);
                    getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
                };

        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            // Registered before super.run issues the capture, so an image that arrives quickly is
            // not missed.
            ImageCaptureManager.setImageReceivedListener(mImageReceivedListener);
            super.run(key, fsmContext, extra);
        }

        @Override
        protected void captureBufferLost(CaptureRequest request, Surface target, long frameNumber) {
            // A lost buffer means no image will arrive, so the listener is removed and
            // CAPTURE_COMPLETE is sent here to keep the snapshot state from waiting.
            ImageCaptureManager.setImageReceivedListener(null);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.CAPTURE_COMPLETE));
        }
    }

    /**
     * Configures the snapshot request as ShotType.VIDEO_SNAPSHOT and creates its
     * ImageCaptureRecord.
     */
    private static class ConfigureVideoSnapshotCaptureRequestRunnable
            extends ConfigureCaptureRequestRunnable {
        ConfigureVideoSnapshotCaptureRequestRunnable() {
            super(ShotType.VIDEO_SNAPSHOT);
        }

        @Override
        protected void onCreateCaptureRecord(FsmContext fsmContext) {
            // The anonymous subclass overrides orientation with the recorder's mOrientation, so
            // the still matches the video; the record's settings are taken from the VIDEO bundle.
            ImageCaptureRecord captureRecord = new ImageCaptureRecord(
                    getNewCaptureSequenceId(), false,
                    getFsmContext().getBundle(FsmContext.BundleType.VIDEO),
                    ShotType.VIDEO_SNAPSHOT) {
                @Override
                protected int getOrientation() {
                    return ConfigureVideoSnapshotCaptureRequestRunnable.this.getFsmContext()
                            .getCapturedVideoData().getMediaRecorderData().mOrientation;
                }
            };
            captureRecord.populateCaptureRecord(fsmContext);
            // No shutter sound is played for the snapshot while the recorder runs.
            captureRecord.setPlayShutter(false);
            // The record is registered with ImageCaptureManager before the capture is issued.
            ImageCaptureManager.addCaptureRecord(captureRecord);
            // SEQ_ID in the VIDEO bundle identifies the latest snapshot record.
            getFsmContext().getBundle(FsmContext.BundleType.VIDEO).putParcelable(
                    "SEQ_ID", captureRecord.mSeqId);
        }
    }

    /**
     * Only drops the CapturedVideoData reference; unlike ClearVideoBundleRunnable, it leaves the
     * stored file and file descriptor alone.
     */
    private static class ClearCapturedVideoDataRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            super.run(key, fsmContext, extra);
            fsmContext.setCapturedVideoData(null);
        }
    }

    /**
     * Builds the video requests without creating a record; the video record is made in
     * StartRecorderRunnable.onComplete when the context has none.
     */
    private static class ConfigureVideoCaptureRequestRunnable extends ConfigureCaptureRequestRunnable {
        ConfigureVideoCaptureRequestRunnable() {
            super(ShotType.VIDEO);
        }

        /**
         * Left empty, so no capture record is created at this step.
         */
        @Override
        protected void onCreateCaptureRecord(FsmContext fsmContext) {
        }
    }

    /**
     * Starts the recorder and listens both for its start result and for status reports during
     * recording. It turns these into RECORDING_STARTED, RECORDING_ERROR, ERROR or RECORDER_STOPPED
     * triggers.
     */
    private static class StartRecorderRunnable extends CameraRunnable
            implements RecorderStartListener, MediaStatusListener {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            super.run(key, fsmContext, extra);
            // Audio focus is requested before the recorder is started.
            VideoHelper.requestAudioFocus(true);
            // This object serves as both the start listener and the status listener; results come
            // back through onComplete, onError and onStatusCallback with the context's handler.
            CameraService.startRecorder(this, this, fsmContext.getHandler());

            // mute notifications while recording
            VideoHelper.muteNotifications(true);

            // Expects CapturedVideoData to be on the context already when run executes; the
            // capture trigger and key code are copied into that record's shot bundle.
            CaptureRecord record = fsmContext.getCapturedVideoData().getCaptureRecord();
            Bundle shotBundle = record.mShotBundle;
            shotBundle.putSerializable("CAPTURE_TRIGGER",
                    fsmContext.getBundle(FsmContext.BundleType.VIDEO)
                            .getSerializable("CAPTURE_TRIGGER"));
            // KEY_CODE falls back to 0 when the VIDEO bundle has none.
            shotBundle.putSerializable("KEY_CODE",
                    fsmContext.getBundle(FsmContext.BundleType.VIDEO)
                            .getInt("KEY_CODE", 0));
        }

        @Override
        public void onComplete(Long start) {
            // When the context already holds CapturedVideoData, it is reused and only the start
            // time is set; otherwise a record, recorder data and output file are built here.
            CapturedVideoData capturedVideoData = getFsmContext().getCapturedVideoData();
            if (capturedVideoData == null) {
                CaptureRecord captureRecord = new VideoCaptureRecord(
                        ConfigureCaptureRequestRunnable.getNewCaptureSequenceId(),
                        getFsmContext().getBundle(FsmContext.BundleType.VIDEO));
                captureRecord.populateCaptureRecord(getFsmContext());

                // The recorder settings are read from the mode bundle under recorderData.
                MediaRecorderData mediaRecorderData =
                        (MediaRecorderData) getFsmContext().getModeSetup().getModeBundle()
                                .getParcelable("recorderData");
                capturedVideoData = new CapturedVideoData(captureRecord, mediaRecorderData,
                        new RecordingTime());
                // An output uri supplied by the intent is used as it is; a file is created only
                // when there is none.
                Uri writeUri = captureRecord.mExtraOutput;
                if (writeUri == null) {
                    try {
                        writeUri = Storage.createFile(captureRecord.mStorageLocation,
                                captureRecord.mFileName);
                    } catch (IOException e) {
                        // A failed file creation is reported as ERROR carrying the exception
                        // message; the return skips RECORDING_STARTED and leaves the context's
                        // captured data unchanged.
                        Bundle errorBundle = new Bundle(1);
                        errorBundle.putString("error_message", e.getMessage());
                        getFsmContext().sendTrigger(
                                new Trigger(Trigger.Event.ERROR, errorBundle));
                        return;
                    }
                }
                capturedVideoData.setStoredUri(writeUri);
            }

            // The start value is stored before the data is published and RECORDING_STARTED sent,
            // so the capturing state finds the start time already set.
            capturedVideoData.getRecordingTime().setStartTime(start);
            getFsmContext().setCapturedVideoData(capturedVideoData);
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_STARTED));
        }

        @Override
        public void onError(Exception e) {
            if (Util.DEBUG) {
                Log.d(TAG, "recorder start error",e);
            }
            // The SD access message is checked before the general RuntimeException branch, so it
            // wins if both match; any other exception gets the prepare-failure message.
            if (e instanceof DriveStateUnknownException) {
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                        R.string.dialog_access_sd_fail);
            } else if (e instanceof RuntimeException) {
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                        R.string.dialog_video_start_failure);
            } else {
                getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                        R.string.dialog_video_prepare_failure);
            }

            // The record's file descriptor is closed and cleared before RECORDING_ERROR sends the
            // machine to the stop state.
            CaptureRecord record = getFsmContext().getCapturedVideoData().getCaptureRecord();
            Util.closeSilently(record.mFileDescriptor);
            record.mFileDescriptor = null;
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.RECORDING_ERROR));
        }

        @Override
        public void onStatusCallback(MediaStatusListener.Status status) {
            // Maps status reports onto capturedVideoData.mStatus using the codes listed below, and
            // asks the FSM to stop once the status is non-zero.
            FsmContext fsmContext = getFsmContext();
            CapturedVideoData capturedVideoData = fsmContext.getCapturedVideoData();
            if (Util.DEBUG) {
                Log.d(TAG, "recorder status: " + status);
            }
            // status 0: recording, 1: size limit, 2: duration limit, 3: recorder error
            if (MediaStatusListener.Status.TYPE.INFO.equals(status.mTYPE)
                    && capturedVideoData.mStatus == 0) {
                // INFO is handled only while mStatus is 0, so the first limit reached wins. 800
                // pairs with the max-duration toast (status 2) and 801 with max file size (status
                // 1), while 802 only warns that the size limit is near and keeps status 0.
                switch(status.mWhat) {
                    case 800:
                        capturedVideoData.mStatus = 2;
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                                R.string.dialog_video_max_duration);
                        break;
                    case 801:
                        capturedVideoData.mStatus = 1;
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                                R.string.dialog_video_max_file_size);
                        break;
                    case 802:
                        capturedVideoData.mStatus = 0;
                        getFsmContext().sendNotify(Notifier.TYPE.SHOW_TOAST,
                                R.string.dialog_video_max_file_size_approaching);
                        break;
                    default:
                        break;
                }
            } else if (MediaStatusListener.Status.TYPE.ERROR.equals(status.mTYPE)) {
                // An ERROR report always sets 3, even over an earlier limit status.
                capturedVideoData.mStatus = 3;
            }

            // Example: an INFO 801 sets status 1 and RECORDER_STOPPED is sent, while an 802 leaves
            // 0 and recording continues. Once the status is non-zero, every later callback sends
            // RECORDER_STOPPED again.
            if (capturedVideoData.mStatus != 0) {
                fsmContext.sendTrigger(new Trigger(Trigger.Event.RECORDER_STOPPED));
            }
        }
    }

    /**
     * Plays the start tone and turns any outcome into TONE_FINISHED.
     */
    private static class PlayToneRunnable extends CameraRunnable
            implements MediaStatusListener, CameraListener {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            super.run(key, fsmContext, extra);
            // With the shutter tone setting off, TONE_FINISHED is sent at once and no tone is
            // played.
            if (SettingsManager.get(SettingsManager.SHUTTER_TONE).getValue()) {
                CameraService.playTone(this, this, fsmContext.getHandler(), R.raw.video_record);
            } else {
                getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
            }
        }

        @Override
        public void onError(Exception e) {
            // let recording continue without the tone
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
        }

        /**
         * Completion of the play call is ignored; TONE_FINISHED comes from onStatusCallback
         * instead.
         */
        @Override
        public void onComplete(Void done) {
        }

        /**
         * A status report of any type counts as the tone having finished.
         */
        @Override
        public void onStatusCallback(MediaStatusListener.Status status) {
            getFsmContext().sendTrigger(new Trigger(Trigger.Event.TONE_FINISHED));
        }
    }

    /**
     * Entry code of idle that starts a recording when VIDEO_AUTO_START is set in the VIDEO bundle.
     */
    private static class VideoAutoStartCheckRunnable extends CameraRunnable {
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            super.run(key, fsmContext, extra);
            Bundle configBundle = fsmContext.getBundle(FsmContext.BundleType.VIDEO);
            if (configBundle.getBoolean("VIDEO_AUTO_START")) {
                // Reset before the trigger, so returning to idle after this recording does not
                // start another one.
                configBundle.putBoolean("VIDEO_AUTO_START", false);
                fsmContext.sendTrigger(new Trigger(Trigger.Event.VIDEO_CAPTURE));
            }
        }
    }

    /**
     * Clears the VIDEO bundle after removing any recording in progress: it deletes the stored
     * file, closes the record's file descriptor and drops the captured data. Used for ERROR and
     * CLOSE_APP on the parent and after an accepted review.
     */
    private static class ClearVideoBundleRunnable extends ClearBundleRunnable {
        ClearVideoBundleRunnable() {
            super(FsmContext.BundleType.VIDEO);
        }
        @Override
        public void run(StateKey key, FsmContext fsmContext, Object extra) {
            final CapturedVideoData capturedVideoData = fsmContext.getCapturedVideoData();
            // With no captured data only the bundle is cleared, which is how an accepted review
            // keeps its file.
            if (capturedVideoData != null) {
                Storage.removeFile(capturedVideoData.getStoredUri());
                capturedVideoData.setStoredUri(null);
                final CaptureRecord record = capturedVideoData.getCaptureRecord();
                Util.closeSilently(record.mFileDescriptor);
                record.mFileDescriptor = null;
                fsmContext.setCapturedVideoData(null);
            }
            // The bundle is cleared last, after the file cleanup.
            super.run(key, fsmContext, extra);
        }
    }

    /**
     * Guard for the timelapse post-processing path after a stop.
     */
    public static class TimelapseGuardRunnable
            implements GuardedTransitionRunnable<FsmContext> {
        TimelapseGuardRunnable() {
        }

        @Override
        public boolean canTransition(FsmContext fsmContext, Object payload) {
            // Both conditions must hold: timelapse mode on and PHOTOS_APP_STABILIZATION equal to
            // 1; any other value leaves the stop to the ordinary paths.
            return SettingsHelper.isTimelapseMode()
                    && 1 == SettingsManager.get(
                            SettingsManager.PHOTOS_APP_STABILIZATION).getValue();
        }
    }

    /**
     * Guard that lets a single tap start or stop recording.
     */
    public static class TapAnywhereGuardRunnable extends TapGuardTransitionRunnable {
        @Override
        public boolean canTransition(FsmContext fsmContext, Object payload) {
            // Decided only by CAPTURE_ACTION being 0; super.canTransition is not called, so the
            // base tap checks do not apply here.
            return 0 ==
                    SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue();
        }
    }
}
