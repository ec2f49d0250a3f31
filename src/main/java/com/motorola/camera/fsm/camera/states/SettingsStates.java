/*
 * Registers the settings part of the camera state machine: a parent SETTINGS state that carries
 * shared transitions (error, storage change, app close, permission request, inactivity, MCF
 * updates) and child states for opening, scrolling, popups, the photo-size panel, permissions,
 * tutorials, licences, preview update and closing. configure adds the parent first and then hands
 * it to helper methods, which add each child with that parent. Transition actions write event data
 * into per-type bundles on FsmContext (SETTINGS, MODE, HISTORY, ZOOM, FIRST_USE, SESSION) for
 * later states to read. Nested guard classes tell apart transitions that share an event by
 * inspecting the event payload or the current mode.
 */
package com.motorola.camera.fsm.camera.states;

import android.app.Activity;
import android.os.Bundle;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.GuardedTransitionRunnable;
import com.motorola.camera.fsm.camera.CameraFsm;
import com.motorola.camera.fsm.camera.CameraRunnable;
import com.motorola.camera.fsm.camera.CameraState;
import com.motorola.camera.fsm.camera.CameraTransition;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.FsmContext.BundleType;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKey.Key;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.Trigger.DragDirection;
import com.motorola.camera.fsm.camera.Trigger.Event;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.states.runnables.CameraListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ClearBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreErrorRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreEventBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeSwitchCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreModeUseCaseRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreStringBundleRunnable;
import com.motorola.camera.fsm.camera.states.runnables.StoreSwitchDirectionRunnable;
import com.motorola.camera.fsm.camera.states.runnables.TutorialResetZoomRunnable;
import com.motorola.camera.fsm.camera.states.runnables.UpdatePreviewRunnable;
import com.motorola.camera.fsm.camera.states.runnables.ZoomSetRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.GuardedTransitionListRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.HistoryGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.MediaMountedGuardRunnable;
import com.motorola.camera.fsm.camera.states.runnables.guards.StoragePermissionGuardRunnable;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.saving.location.Storage;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps no instance state, only the static state keys and the nested guards and runnables that
 * configure wires into transitions.
 */
public class SettingsStates implements iCameraState {
	/**
	 * Root key of the settings group; each key below pairs Key.SETTINGS with a sub-key naming one
	 * step.
	 */
	public static final StateKey SETTINGS_KEY = new StateKey(Key.SETTINGS);
	public static final StateKey SETTINGS_OPEN_KEY = new StateKey(Key.SETTINGS, Key.OPEN);
	public static final StateKey SETTINGS_OPENED_KEY = new StateKey(Key.SETTINGS, Key.OPENED);
	public static final StateKey SETTINGS_OPENED_POPUP_KEY = new StateKey(Key.SETTINGS, Key.OPENED_POPUP);
	public static final StateKey SETTINGS_OPENED_DIALOG_KEY = new StateKey(Key.SETTINGS, Key.OPENED_DIALOG);
	public static final StateKey SETTINGS_OPENED_TUTORIAL_KEY = new StateKey(Key.SETTINGS, Key.OPENED_TUTORIAL);
	public static final StateKey SETTINGS_OPENED_TUTORIAL_360_KEY = new StateKey(Key.SETTINGS, Key.OPENED_TUTORIAL_360);
	public static final StateKey SETTINGS_UPDATE_KEY = new StateKey(Key.SETTINGS, Key.UPDATE);
	public static final StateKey SETTINGS_CLOSED_KEY = new StateKey(Key.SETTINGS, Key.CLOSED);
	public static final StateKey SETTINGS_SCROLL_KEY = new StateKey(Key.SETTINGS, Key.SCROLL);
	/**
	 * Entered from the root on STORAGE_CHANGED or from OPENED on a PERMISSION_CHECK update. Its
	 * names differ from its sub-key, and SETTINGS_LOCATION_PERMISSION_KEY on the next lines uses
	 * PERMISSIONS_OPTIONAL, so go by the key objects, not the field names.
	 */
	public static final StateKey SETTINGS_STORAGE_PERMISSION_KEY = new StateKey(Key.SETTINGS, Key.PERMISSIONS);
	public static final StateKey SETTINGS_LICENSES_KEY = new StateKey(Key.SETTINGS, Key.LICENSES);
	public static final StateKey SETTINGS_LOCATION_PERMISSION_KEY = new StateKey(Key.SETTINGS, Key.PERMISSIONS_OPTIONAL);

	/**
	 * The photo-size panel runs its own open, opened, scroll and closed cycle inside settings,
	 * returning to SETTINGS_OPENED_KEY when it finishes closing.
	 */
	public static final StateKey PHOTO_SIZE_SETTING_OPEN_KEY = new StateKey(Key.SETTINGS, Key.PHOTO_SIZE_SETTING_OPEN);
	public static final StateKey PHOTO_SIZE_SETTING_OPENED_KEY = new StateKey(Key.SETTINGS, Key.PHOTO_SIZE_SETTING_OPENED);
	public static final StateKey PHOTO_SIZE_SETTING_CLOSED_KEY = new StateKey(Key.SETTINGS, Key.PHOTO_SIZE_SETTING_CLOSED);
	public static final StateKey PHOTO_SIZE_SETTING_SCROLL_KEY = new StateKey(Key.SETTINGS, Key.PHOTO_SIZE_SETTING_SCROLL);

	@Override
	public void configure(CameraFsm.Builder builder) {
		// The root's exit code clears the SETTINGS bundle that child states fill with stored
		// events. STORAGE_CHANGED has two transitions: one needs both the
		// MediaMountedGuardRunnable(true) and storage-permission guards to pass and goes to the
		// storage permission state. The other uses MediaMountedGuardRunnable(false) and goes to a
		// mode change. Both store the SETTINGS_CHANGE use case first. MCF scene and skip-pattern
		// updates have no target and set fireChangeEvent(false), so they only run their runnable.
		CameraState settingsState = CameraState.builder()
				.state(SETTINGS_KEY)
				.exitCode(new ClearBundleRunnable(BundleType.SETTINGS))
				.transition(CameraTransition.builder()
						.event(Event.ERROR)
						.to(ErrorState.ERROR_KEY)
						.doBefore(new StoreErrorRunnable()).build())
				.transition(CameraTransition.builder()
						.event(Event.STORAGE_CHANGED)
						.to(SETTINGS_STORAGE_PERMISSION_KEY)
						.guard(new GuardedTransitionListRunnable.Builder()
								.add(new MediaMountedGuardRunnable(true))
								.add(new StoragePermissionGuardRunnable()).build())
						.doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.SETTINGS_CHANGE)).build())
				.transition(CameraTransition.builder()
						.event(Event.STORAGE_CHANGED)
						.to(CameraModeSwitch.MODE_CHANGE_KEY)
						.guard(new MediaMountedGuardRunnable(false))
						.doBefore(new StoreModeUseCaseRunnable(Constants.UseCase.SETTINGS_CHANGE)).build())
				.transition(CameraTransition.builder()
						.event(Event.CLOSE_APP)
						.to(Main.CLOSE_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.PERMISSION_REQUIRED)
						.to(SETTINGS_LOCATION_PERMISSION_KEY)
						.doBefore(new StoreEventBundleRunnable(BundleType.PERMISSIONS)).build())
				.transition(CameraTransition.builder()
						.event(Event.INACTIVE_TIMEOUT)
						.to(Main.INACTIVITY_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.MCF_SCENE_UPDATE)
						.fireChangeEvent(false)
						.doBefore(new McfStateMachine.SceneUpdateRunnable()).build())
				.transition(CameraTransition.builder()
						.event(Event.MCF_SKIP_PATTERN_UPDATE)
						.fireChangeEvent(false)
						.doBefore(new McfStateMachine.SkipPatternUpdateRunnable()).build())
				.build();

		// The parent must be in the builder before the helpers below, because every child state is
		// built with it as parent.
		builder.addState(settingsState);

		configureOpenClose(builder, settingsState);
		configureScroll(builder, settingsState);
		// The root is passed in as photoSizeSettingsState, so the photo-size scroll state hangs
		// off the same SETTINGS root as the other children.
		configurePhotoSizeSettingScroll(builder, settingsState);
		configureDialog(builder, settingsState);
	}

	/**
	 * Builds the main cycle: OPEN waits for the open animation, OPENED is the hub that routes user
	 * actions, and CLOSED chooses where to go once the close finishes.
	 */
	private void configureOpenClose(CameraFsm.Builder builder, CameraState settingsState) {
		// alwaysCode copies the triggering event's data into the SETTINGS bundle; the state then
		// waits only for SETTINGS_OPENED_FINISHED.
		builder.addState(CameraState.builder()
				.state(SETTINGS_OPEN_KEY)
				.parent(settingsState)
				.alwaysCode(new StoreEventBundleRunnable(BundleType.SETTINGS))
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_OPENED_FINISHED)
						.to(SETTINGS_OPENED_KEY).build())
				.build());

		// SETTINGS_UPDATE_PARAM carries the Setting.UpdateType as its payload, and four
		// transitions split it by guard. PARAM_AND_RESTART and PARAM_AND_REOPEN go to a mode
		// change with use cases SETTINGS_CHANGE and SETTINGS_CHANGE_REOPEN. PERMISSION_CHECK with
		// storage permission passing goes to the storage permission state after recording
		// SETTINGS_OPEN_KEY as HISTORY_STATE. PERMISSION_CHECK in video mode restarts via mode
		// change. Example: payload PARAM_AND_REOPEN fails
		// UpdateTypeGuardRunnable(PARAM_AND_RESTART) and passes the PARAM_AND_REOPEN guard.
		// TERMS_CHECK also records SETTINGS_OPEN_KEY as history before going to the smart camera
		// terms state.
		builder.addState(CameraState.builder()
				.state(SETTINGS_OPENED_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(SETTINGS_CLOSED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.LONG_PRESS)
						.to(SETTINGS_CLOSED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.INACTIVE_TIMEOUT)
						.to(Main.INACTIVITY_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.TUTORIAL)
						.to(SETTINGS_OPENED_TUTORIAL_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.LICENSES)
						.to(SETTINGS_LICENSES_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.TUTORIAL_360)
						.to(SETTINGS_OPENED_TUTORIAL_360_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.DEBUG_MENU)
						.to(DebugUiState.DEBUG_UI_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_UPDATE)
						.to(SETTINGS_UPDATE_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.DRAG_VERTICAL)
						.to(SETTINGS_SCROLL_KEY)
						.doBefore(new StoreEventBundleRunnable(BundleType.SETTINGS)).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_UPDATE_PARAM)
						.to(CameraModeSwitch.MODE_CHANGE_KEY)
						.guard(new UpdateTypeGuardRunnable(Setting.UpdateType.PARAM_AND_RESTART))
					    .doBefore(new StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase.SETTINGS_CHANGE)).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_UPDATE_PARAM)
						.to(CameraModeSwitch.MODE_CHANGE_KEY)
						.guard(new UpdateTypeGuardRunnable(Setting.UpdateType.PARAM_AND_REOPEN))
						.doBefore(new StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase.SETTINGS_CHANGE_REOPEN)).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_UPDATE_PARAM)
						.to(SETTINGS_STORAGE_PERMISSION_KEY)
						.guard(new GuardedTransitionListRunnable.Builder()
								.add(new UpdateTypeGuardRunnable(Setting.UpdateType.PERMISSION_CHECK))
								.add(new StoragePermissionGuardRunnable()).build())
						.doBefore(new CameraListRunnable.Builder()
								.add(new StoreModeUseCaseRunnable(Constants.UseCase.SETTINGS_CHANGE))
								.add(new StoreStringBundleRunnable(BundleType.HISTORY, "HISTORY_STATE", SETTINGS_OPEN_KEY.toString())).build()).build())
				.transition(CameraTransition.builder()
						.event(Event.TERMS_CHECK)
						.to(SmartCameraStates.SMART_CAMERA_TERMS_KEY)
						.doBefore(new CameraListRunnable.Builder()
								.add(new StoreStringBundleRunnable(BundleType.HISTORY, "HISTORY_STATE", SETTINGS_OPEN_KEY.toString()))
								.add(new SmartCameraStates.StoreTermSettingRunnable()).build()).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_UPDATE_PARAM)
						.to(CameraModeSwitch.MODE_CHANGE_KEY)
						.guard(new RestartForPermissionGuardRunnable(Setting.UpdateType.PERMISSION_CHECK))
					    .doBefore(new StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase.SETTINGS_CHANGE)).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_OPEN_POPUP)
						.to(SETTINGS_OPENED_POPUP_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.WATER_MARK_SHOW_UI)
						.to(WaterMarkEditorStates.WATER_MARK_IDLE_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.ONLINE_HELP_OPEN)
						.to(OnlineHelpStates.ONLINE_HELP_OPEN_KEY)
						.doBefore(new StoreStringBundleRunnable(BundleType.SESSION,
								"ONLINE_HELP_FROM_SETTING", "ONLINE_HELP_FROM_SETTING")).build())
				.transition(CameraTransition.builder()
						.event(Event.PHOTO_SIZE_SETTING_OPENED)
						.to(PHOTO_SIZE_SETTING_OPEN_KEY).build())
				.build());

		// The popup is a sub-view of OPENED; both back and an explicit close return there, with no
		// other transitions of its own.
		builder.addState(CameraState.builder()
				.state(SETTINGS_OPENED_POPUP_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(SETTINGS_OPENED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_CLOSE_POPUP)
						.to(SETTINGS_OPENED_KEY).build())
				.build());

		// Waits for the panel's open animation to report PHOTO_SIZE_SETTING_OPENED_FINISHED.
		builder.addState(CameraState.builder()
				.state(PHOTO_SIZE_SETTING_OPEN_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.PHOTO_SIZE_SETTING_OPENED_FINISHED)
						.to(PHOTO_SIZE_SETTING_OPENED_KEY).build())
				.build());

		// Drags start scrolling only when their axis fits the ORIENTATION in the event bundle.
		// Example: DRAG_HORIZONTAL with ORIENTATION 90 passes HorizontalDragGuardRunnable, while
		// DRAG_VERTICAL with 90 fails VerticalDragGuardRunnable and no drag transition of this
		// state fires.
		builder.addState(CameraState.builder()
				.state(PHOTO_SIZE_SETTING_OPENED_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.DRAG_VERTICAL)
						.to(PHOTO_SIZE_SETTING_SCROLL_KEY)
						.guard(new VerticalDragGuardRunnable())
						.doBefore(new StoreEventBundleRunnable(BundleType.SETTINGS)).build())
				.transition(CameraTransition.builder()
						.event(Event.DRAG_HORIZONTAL)
						.to(PHOTO_SIZE_SETTING_SCROLL_KEY)
						.guard(new HorizontalDragGuardRunnable())
						.doBefore(new StoreEventBundleRunnable(BundleType.SETTINGS)).build())
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(PHOTO_SIZE_SETTING_CLOSED_KEY).build())
				.build());

		// Besides returning to OPENED after the close animation, a PARAM_AND_RESTART update
		// arriving during the close still triggers the mode change, storing the update type as
		// OPENED does.
		builder.addState(CameraState.builder()
				.state(PHOTO_SIZE_SETTING_CLOSED_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.PHOTO_SIZE_SETTING_CLOSED_FINISHED)
						.to(SETTINGS_OPENED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_UPDATE_PARAM)
						.to(CameraModeSwitch.MODE_CHANGE_KEY)
						.guard(new UpdateTypeGuardRunnable(Setting.UpdateType.PARAM_AND_RESTART))
						.doBefore(new StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase.SETTINGS_CHANGE)).build())
				.build());

		// Any PERMISSION_RESULTS event returns to OPENED; the results themselves are not inspected
		// here.
		builder.addState(CameraState.builder()
				.state(SETTINGS_LOCATION_PERMISSION_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.PERMISSION_RESULTS)
						.to(SETTINGS_OPENED_KEY).build())
				.build());

		// alwaysCode installs the activity result callback, which ends by sending
		// PERMISSION_RESULTS. HistoryGuardRunnable(PHOTO_IDLE_KEY) selects the return to photo
		// idle; the second, unguarded transition goes to a mode change.
		builder.addState(CameraState.builder()
				.state(SETTINGS_STORAGE_PERMISSION_KEY)
				.parent(settingsState)
				.alwaysCode(new RequestStoragePermissionRunnable())
				.transition(CameraTransition.builder()
						.guard(new HistoryGuardRunnable(PhotoStates.PHOTO_IDLE_KEY))
						.event(Event.PERMISSION_RESULTS)
						.to(PhotoStates.PHOTO_IDLE_KEY)
						.build())
				.transition(CameraTransition.builder()
						.event(Event.PERMISSION_RESULTS)
						.to(CameraModeSwitch.MODE_CHANGE_KEY).build())
				.build());

		// The exit code clears the ZOOM bundle and resets zoom with
		// TutorialResetZoomRunnable(false), so zoom changes made by the tutorial are undone
		// whichever way it leaves. ZOOM_FIRST_ANIMATION and ZOOM_FIRST_RESET have no target and
		// only act on zoom. HELP_COMPLETE is split by the BACK_KEY flag in its bundle: without it
		// the tutorial leaves to MODE_SHOW_UI with a RIGHT switch direction, and with it the state
		// returns to OPENED. A horizontal drag also leaves to MODE_SHOW_UI after storing
		// PHOTO_IDLE_KEY as HISTORY_STATE. BACK_KEY sets the FIRST_USE BACK_KEY flag before going
		// to the history state.
		builder.addState(CameraState.builder()
				.state(SETTINGS_OPENED_TUTORIAL_KEY)
				.parent(settingsState)
				.exitCode(new CameraListRunnable.Builder()
					.add(new ClearBundleRunnable(BundleType.ZOOM))
					.add(new TutorialResetZoomRunnable(false)).build())
				.transition(CameraTransition.builder()
						.event(Event.ZOOM_FIRST_ANIMATION)
						.doBefore(new CameraListRunnable.Builder().add(new StoreEventBundleRunnable(BundleType.ZOOM))
								.add(new ZoomSetRunnable()).build()).build())
				.transition(CameraTransition.builder()
						.event(Event.ZOOM_FIRST_RESET)
						.doBefore(new TutorialResetZoomRunnable(true)).build())
				.transition(CameraTransition.builder()
						.event(Event.HELP_COMPLETE)
						.to(CameraModeSwitch.MODE_SHOW_UI_KEY)
						.guard(new ExitHelpGuardRunnable(false))
						.doBefore(new CameraListRunnable.Builder()
								.add(new StoreEventBundleRunnable(BundleType.MODE))
								.add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
								.add(new StoreSwitchDirectionRunnable(DragDirection.RIGHT)).build()).build())
				.transition(CameraTransition.builder()
						.event(Event.DRAG_HORIZONTAL)
						.to(CameraModeSwitch.MODE_SHOW_UI_KEY)
						.doBefore(new CameraListRunnable.Builder()
								.add(new StoreStringBundleRunnable(BundleType.HISTORY, "HISTORY_STATE", PhotoStates.PHOTO_IDLE_KEY.toString()))
								.add(new StoreEventBundleRunnable(BundleType.MODE))
								.add(new StoreModeSwitchCaseRunnable(Constants.SwitchCase.NORMAL_CASE))
								.add(new StoreSwitchDirectionRunnable(DragDirection.RIGHT)).build()).build())
				.transition(CameraTransition.builder()
						.event(Event.HELP_COMPLETE)
						.to(SETTINGS_OPENED_KEY)
						.guard(new ExitHelpGuardRunnable(true))
						.doBefore(new StoreEventBundleRunnable(BundleType.SETTINGS)).build())
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(HistoryState.HISTORY_KEY)
						.doBefore(new StoreBackKeyBundleRunnable()).build())
				.transition(CameraTransition.builder()
						.event(Event.INACTIVE_TIMEOUT)
						.to(Main.INACTIVITY_KEY).build())
				.build());

		// autoTransition(true) with AUTO_ADVANCE sends this state straight on to CLOSED.
		builder.addState(CameraState.builder()
				.state(SETTINGS_OPENED_TUTORIAL_360_KEY)
				.parent(settingsState)
				.autoTransition(true)
				.transition(CameraTransition.builder()
						.event(Event.AUTO_ADVANCE)
						.to(SETTINGS_CLOSED_KEY).build())
				.build());

		// Three sources of transitions all fire on SETTINGS_CLOSED_FINISHED: tutorial transitions
		// from FirstUseStates, idle transitions for each value in SettingsManager.MODE_VALUES, and
		// a transition to MODE_SHOW_UI that stores the UP switch direction.
		builder.addState(CameraState.builder()
				.state(SETTINGS_CLOSED_KEY)
				.parent(settingsState)
				.transitions(FirstUseStates.getTutorialTransitions(Event.SETTINGS_CLOSED_FINISHED, SETTINGS_CLOSED_KEY))
				.transitions(StateHelper.getIdleTransitions(Event.SETTINGS_CLOSED_FINISHED, SettingsManager.MODE_VALUES))
				.transition(CameraTransition.builder()
						.event(Event.SETTINGS_CLOSED_FINISHED)
						.to(CameraModeSwitch.MODE_SHOW_UI_KEY)
						.doBefore(new StoreSwitchDirectionRunnable(DragDirection.UP)).build())
				.build());

		// Back and dialog cancel both return to OPENED.
		builder.addState(CameraState.builder()
				.state(SETTINGS_LICENSES_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(SETTINGS_OPENED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.DIALOG_CANCEL)
						.to(SETTINGS_OPENED_KEY).build())
				.build());

		// alwaysCode pushes the changed settings to the preview; the state returns to OPENED only
		// once SET_REPEATING_COMPLETE reports the repeating request is in place.
		builder.addState(CameraState.builder()
				.state(SETTINGS_UPDATE_KEY)
				.parent(settingsState)
				.alwaysCode(new UpdatePreviewRunnable())
				.transition(CameraTransition.builder()
						.event(Event.SET_REPEATING_COMPLETE)
						.to(SETTINGS_OPENED_KEY).build())
				.build());

	}

	/**
	 * The DRAG_VERTICAL transition has no target, so each drag event stays in SCROLL and only
	 * overwrites the SETTINGS bundle with the latest drag data; DRAG_COMPLETE returns to OPENED.
	 */
	private void configureScroll(CameraFsm.Builder builder, CameraState settingsState) {
		builder.addState(CameraState.builder()
				.state(SETTINGS_SCROLL_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.DRAG_VERTICAL)
						.doBefore(new StoreEventBundleRunnable(BundleType.SETTINGS)).build())
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(SETTINGS_CLOSED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.DRAG_COMPLETE)
						.to(SETTINGS_OPENED_KEY).build())
				.build());
	}

	/**
	 * Like the settings scroll, but both drag axes are accepted, each only when the ORIENTATION
	 * guard for that axis passes; DRAG_COMPLETE returns to the opened panel.
	 */
	private void configurePhotoSizeSettingScroll(CameraFsm.Builder builder, CameraState photoSizeSettingsState) {
		builder.addState(CameraState.builder()
				.state(PHOTO_SIZE_SETTING_SCROLL_KEY)
				.parent(photoSizeSettingsState)
				.transition(CameraTransition.builder()
						.event(Event.DRAG_VERTICAL)
						.guard(new VerticalDragGuardRunnable())
						.doBefore(new StoreEventBundleRunnable(BundleType.SETTINGS)).build())
				.transition(CameraTransition.builder()
						.guard(new HorizontalDragGuardRunnable())
						.event(Event.DRAG_HORIZONTAL)
						.doBefore(new StoreEventBundleRunnable(BundleType.SETTINGS)).build())
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(PHOTO_SIZE_SETTING_CLOSED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.DRAG_COMPLETE)
						.to(PHOTO_SIZE_SETTING_OPENED_KEY).build())
				.build());
	}

	/**
	 * Holds the dialog sub-view of settings; back and cancel both return to OPENED.
	 */
	private void configureDialog(CameraFsm.Builder builder, CameraState settingsState) {
		builder.addState(CameraState.builder()
				.state(SETTINGS_OPENED_DIALOG_KEY)
				.parent(settingsState)
				.transition(CameraTransition.builder()
						.event(Event.BACK_KEY)
						.to(SETTINGS_OPENED_KEY).build())
				.transition(CameraTransition.builder()
						.event(Event.DIALOG_CANCEL)
						.to(SETTINGS_OPENED_KEY).build())
				.build());
	}

	private static class CheckPhotoModeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
		private final boolean mIsPhoto;

		private CheckPhotoModeGuardRunnable(boolean isPhoto) {
			mIsPhoto = isPhoto;
		}

		@Override
		public boolean canTransition(FsmContext context, Object data) {
			return mIsPhoto == SettingsHelper.isPhotoMode();
		}
	}

	/**
	 * Tells the two HELP_COMPLETE transitions apart: the instance built with true passes only for
	 * back-key completions, the one built with false only for the rest.
	 */
	private static class ExitHelpGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
		private final boolean mBackEvent;

		private ExitHelpGuardRunnable(boolean backEvent) {
			mBackEvent = backEvent;
		}

		@Override
		public boolean canTransition(FsmContext context, Object data) {
			// Null, non-Bundle payloads and bundles without the BACK_KEY entry all count as false.
			// Example: a bundle holding BACK_KEY=true passes ExitHelpGuardRunnable(true) and fails
			// ExitHelpGuardRunnable(false).
			boolean thisIsFromBackKey = data != null && data instanceof Bundle ? ((Bundle) data).getBoolean("BACK_KEY") : false;
			return mBackEvent == thisIsFromBackKey;
		}
	}

	private static class ExitHelp2PhotoRunnable extends CameraRunnable {
		@Override
		public void run(StateKey state, FsmContext context, Object data) {
			super.run(state, context, data);
			context.getBundle(BundleType.MODE).putInt("MODE", SettingsManager.MODE_PHOTO);
		}
	}

	/**
	 * Passes only when the payload is one of the listed update types and the current mode is
	 * video; both conditions must hold.
	 */
	private static class RestartForPermissionGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
		private final List mUpdateTypeList;

		private RestartForPermissionGuardRunnable(Setting.UpdateType... types) {
			// Arrays.asList wraps the varargs array, so contains compares the payload by equals; a
			// null or non-UpdateType payload never matches.
			mUpdateTypeList = Arrays.asList(types);
		}

		@Override
		public boolean canTransition(FsmContext context, Object data) {
			return mUpdateTypeList.contains(data) && SettingsHelper.isCurrentVideoMode();
		}
	}

	private static class VideoUpdateTypeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
		private final List mUpdateTypeList;

		private VideoUpdateTypeGuardRunnable(Setting.UpdateType... types) {
			mUpdateTypeList = Arrays.asList(types);
		}

		@Override
		public boolean canTransition(FsmContext context, Object data) {
			return SettingsHelper.isCurrentVideoMode() && mUpdateTypeList.contains(data);
		}
	}

	/**
	 * Passes only when the payload equals one of the given update types; the current mode is not
	 * checked.
	 */
	private static class UpdateTypeGuardRunnable implements GuardedTransitionRunnable<FsmContext> {
		private final List mUpdateTypeList;

		private UpdateTypeGuardRunnable(Setting.UpdateType... types) {
			mUpdateTypeList = Arrays.asList(types);
		}

		@Override
		public boolean canTransition(FsmContext context, Object data) {
			return mUpdateTypeList.contains(data);
		}
	}

	private static class StoreVideoUpdateTypeAndUseCaseRunnable extends StoreModeUseCaseRunnable {
		public StoreVideoUpdateTypeAndUseCaseRunnable(Constants.UseCase useCase) {
			super(useCase);
		}

		@Override
		public void run(StateKey state, FsmContext context, Object data) {
			super.run(state, context, data);
			context.getBundle(BundleType.MODE).putSerializable("SETTING_UPDATE_TYPE", (Setting.UpdateType) data);
		}
	}

	/**
	 * Runs after a guard has matched the payload to an UpdateType, which keeps the cast below from
	 * failing.
	 */
	private static class StoreUpdateTypeAndUseCaseRunnable extends StoreModeUseCaseRunnable {
		public StoreUpdateTypeAndUseCaseRunnable(Constants.UseCase useCase) {
			super(useCase);
		}

		@Override
		public void run(StateKey state, FsmContext context, Object data) {
			// The parent stores the use case first; the update type then goes to the SETTINGS
			// bundle under SETTING_UPDATE_TYPE for the following mode change.
			super.run(state, context, data);
			context.getBundle(BundleType.SETTINGS).putSerializable("SETTING_UPDATE_TYPE", (Setting.UpdateType) data);
		}
	}

	/**
	 * Expects the drag event's payload to be a Bundle; a payload of another type fails the cast.
	 */
	private static class VerticalDragGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

		@Override
		public boolean canTransition(FsmContext context, Object data) {
			// Bundle.getInt returns 0 when ORIENTATION is absent, so a bundle without it is
			// treated as vertical.
			int orientation = ((Bundle) data).getInt("ORIENTATION");
			// 0 and 180 are the two orientations counted as vertical here.
			return orientation == 0 || orientation == 180;
		}
	}

	private static class HorizontalDragGuardRunnable implements GuardedTransitionRunnable<FsmContext> {

		@Override
		public boolean canTransition(FsmContext context, Object data) {
			int orientation = ((Bundle) data).getInt("ORIENTATION");
			// 90 and 270 are the orientations counted as horizontal.
			return orientation == 90 || orientation == 270;
		}
	}

	/**
	 * Sets up the handling of the storage permission result; it installs a callback and does not
	 * send any trigger itself.
	 */
	private static class RequestStoragePermissionRunnable extends CameraRunnable {
		@Override
		public void run(StateKey key, FsmContext context, Object data) {
			super.run(key, context, data);
			// The callback is stored on the app instance, so it is invoked later, when an activity
			// result arrives, rather than here.
			CameraApp.getInstance().setActivityResultCallback((requestCode, resultCode, resultData1) -> {
				//only handle the result for this permission check
				if (Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.STORAGE_PERM == requestCode) {
					// A cancel sets the STORAGE setting back to 1; RESULT_OK refreshes the storage
					// locations, and other result codes change nothing.
					if (resultCode == Activity.RESULT_CANCELED) {
						// request cancelled: reset the storage setting
						SettingsManager.set(SettingsManager.STORAGE, 1);
					} else if (resultCode == Activity.RESULT_OK) {
						Storage.populateLocations();
					}
				}
				// Sent for every activity result, including those with other request codes, so the
				// storage permission state always receives PERMISSION_RESULTS.
				context.sendTrigger(new Trigger(Event.PERMISSION_RESULTS));
			});
		}
	}

	private static class StoreBackKeyBundleRunnable extends CameraRunnable {
		@Override
		public void run(StateKey key, FsmContext context, Object data) {
			super.run(key, context, data);
			// Sets the BACK_KEY flag in the FIRST_USE bundle before the tutorial hands control to
			// the history state on a back press.
			context.getBundle(BundleType.FIRST_USE).putBoolean("BACK_KEY", true);
		}
	}
}
