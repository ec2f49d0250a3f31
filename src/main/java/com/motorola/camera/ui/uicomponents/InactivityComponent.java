/*
 * Implements the camera's inactivity timeout by arming a delayed Handler message while the state
 * machine sits in an idle-like state, and cancelling it on exit. stateChanged decides per
 * transition: entering an idle, settings, review, help or similar state restarts the short timer,
 * entering debug UI or paused video restarts it with the long delay, and exiting those states
 * removes the pending message. When the message fires, the handler callback sends an
 * INACTIVE_TIMEOUT trigger to the event handler. Whether timing runs at all comes from the
 * activity-timeout setting, read at construction and again on leaving debug UI; both delays come
 * from integer resources and are used as milliseconds by sendEmptyMessageDelayed.
 */
package com.motorola.camera.ui.uicomponents;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.OnlineHelpStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.WaterMarkEditorStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;

/**
 * This component implements inactivity timeout
 */
public class InactivityComponent extends AbstractComponent {
    private static final String TAG = InactivityComponent.class.getSimpleName();

    /** time (milliseconds) to wait for timeout */
    private final int mInactivityDelay;
    /**
     * Longer delay, used while debug UI is shown or video is paused.
     */
    private final int mInactivityLongDelay;

    /**
     * The single message kind scheduled on mHandler; both removal and scheduling use this what
     * value.
     */
    private static final int INACTIVITY_TIMEOUT = 0x00;
    /** schedule messages */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The callback ignores message.what, so every message delivered here counts as a
            // timeout; returning true marks it handled. A Handler built this way runs the callback
            // on the constructing thread's Looper.
            inactivityTimeoutExpired();
            return true;
        }
    });

    /** whether timeout is enabled */
    private boolean mTimeoutEnabled;

    public InactivityComponent(final View parentView, final EventListener eventListener) {
        super(parentView, eventListener);
        Resources resources = CameraApp.getInstance().getResources();
        // The setting is sampled once here; later changes take effect only when debug UI is exited
        // and the flag is re-read.
        mTimeoutEnabled = isInactivityEnabled();
        mInactivityDelay = resources.getInteger(R.integer.setting_inactivity_timeout_value);
        mInactivityLongDelay = resources.getInteger(R.integer.setting_inactivity_long_timeout_value);
        if (Util.DEBUG) {
            Log.d(TAG, "inactivity: enabled=" + mTimeoutEnabled +
                            ", short=" + mInactivityDelay +
                            ", long=" + mInactivityLongDelay);
        }
    }

    /** This will restart the inactivity timer based on default delay */
    private void restartInactivityTimer() {
        restartInactivityTimer(mInactivityDelay);
    }

    /** This will restart the inactivity timer with specified delay */
    private void restartInactivityTimer(int inactivityDelay) {
        // With the timeout disabled, a restart neither cancels nor schedules anything.
        if (mTimeoutEnabled) {
            // Removing the pending message first makes each restart replace the countdown rather
            // than add a second timeout; for example, with a 60000 resource value, the trigger
            // fires 60 seconds after the latest restart.
            mHandler.removeMessages(INACTIVITY_TIMEOUT);
            if (mInactivityDelay != 0) {
                mHandler.sendEmptyMessageDelayed(INACTIVITY_TIMEOUT, inactivityDelay);
            }
        }
    }

    /** Check if inactivity is enabled in settings */
    private boolean isInactivityEnabled() {
        boolean enabled = SettingsManager.get(SettingsManager.ACTIVITY_TIMEOUT).getValue();
        return enabled;
    }

    /** Will send event to the FSM */
    private void inactivityTimeoutExpired() {
        if (Util.DEBUG) Log.d(TAG, "timeout expired");
        // Runs on the handler's thread when the delayed message fires; the timer is not re-armed
        // here, so a further timeout needs another qualifying state entry.
        mEventHandler.dispatchEvent(new Trigger(Trigger.Event.INACTIVE_TIMEOUT));
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // Merges StateHelper's shared idle keys with the extra states that stateChanged tests, so
        // transitions of those states reach this component.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys()).add(
                CameraModeSwitch.MODE_SHOW_UI_KEY,
                CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                SmartCameraStates.SMART_CAMERA_NO_RESULTS_KEY,
                SmartCameraStates.SMART_CAMERA_TERMS_KEY,
                DebugUiState.DEBUG_UI_KEY,
                WaterMarkEditorStates.WATER_MARK_IDLE_KEY,
                FirstUseStates.FIRST_USE_DTFE_KEY,
                FirstUseStates.FIRST_USE_INTRO_KEY,
                FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY,
                OnlineHelpStates.ONLINE_HELP_KEY,
                OnlineHelpStates.ONLINE_HELP_OPENED_KEY,
                PhotoRollStates.PHOTO_ROLL_EMPTY_KEY,
                PhotoRollStates.PHOTO_ROLL_SECURE_KEY,
                SettingsStates.SETTINGS_OPENED_KEY,
                SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY,
                SettingsStates.SETTINGS_OPENED_POPUP_KEY,
                SingleShotStates.SS_REVIEW_KEY,
                TopBarStates.TOP_BAR_IDLE_KEY,
                VideoStates.VIDEO_PAUSED_KEY,
                VideoStates.VIDEO_REVIEW_KEY,
                ProWheelStates.PRO_WHEEL_IDLE_KEY).build();
    }

    @Override
    public void stateChanged(@NonNull final ChangeEvent<StateKey, FsmContext> event) {
        // Entering any of these restarts the short timer; the online-help opened state counts only
        // when it is re-entered, not on its first entry.
        if (StateHelper.isEnteringIdle(event) ||
                event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_NO_RESULTS_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_TERMS_KEY) ||
                event.isEntering(FirstUseStates.FIRST_USE_DTFE_KEY) ||
                event.isEntering(FirstUseStates.FIRST_USE_INTRO_KEY) ||
                event.isEntering(FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_EMPTY_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_SECURE_KEY) ||
                event.isEntering(WaterMarkEditorStates.WATER_MARK_IDLE_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPENED_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPENED_POPUP_KEY) ||
                event.isEntering(SingleShotStates.SS_REVIEW_KEY) ||
                event.isEntering(VideoStates.VIDEO_REVIEW_KEY) ||
                event.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY) ||
                event.isEntering(TopBarStates.TOP_BAR_IDLE_KEY) ||
                event.isEntering(OnlineHelpStates.ONLINE_HELP_KEY) ||
                event.isReentering(OnlineHelpStates.ONLINE_HELP_OPENED_KEY)) {
            // idle states, restart inactivity timer
            restartInactivityTimer();
        } else if (event.isEntering(DebugUiState.DEBUG_UI_KEY) ||
                event.isEntering(VideoStates.VIDEO_PAUSED_KEY)) {
            // Debug UI and paused video get the long delay; paused video's exit in the next branch
            // cancels it, while debug UI's exit is handled by the last branch.
            restartInactivityTimer(mInactivityLongDelay);
        } else if (StateHelper.isExitingIdle(event) ||
                event.isExiting(CameraModeSwitch.MODE_SHOW_UI_KEY) ||
                event.isExiting(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) ||
                event.isExiting(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY) ||
                event.isExiting(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY) ||
                event.isExiting(SmartCameraStates.SMART_CAMERA_NO_RESULTS_KEY) ||
                event.isExiting(SmartCameraStates.SMART_CAMERA_TERMS_KEY) ||
                event.isExiting(FirstUseStates.FIRST_USE_DTFE_KEY) ||
                event.isExiting(FirstUseStates.FIRST_USE_INTRO_KEY) ||
                event.isExiting(FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY) ||
                event.isExiting(PhotoRollStates.PHOTO_ROLL_EMPTY_KEY) ||
                event.isExiting(PhotoRollStates.PHOTO_ROLL_SECURE_KEY) ||
                event.isExiting(WaterMarkEditorStates.WATER_MARK_IDLE_KEY) ||
                event.isExiting(SettingsStates.SETTINGS_OPENED_KEY) ||
                event.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY) ||
                event.isExiting(SettingsStates.SETTINGS_OPENED_POPUP_KEY) ||
                event.isExiting(SingleShotStates.SS_REVIEW_KEY) ||
                event.isExiting(VideoStates.VIDEO_PAUSED_KEY) ||
                event.isExiting(VideoStates.VIDEO_REVIEW_KEY) ||
                event.isExiting(ProWheelStates.PRO_WHEEL_IDLE_KEY) ||
                event.isExiting(TopBarStates.TOP_BAR_IDLE_KEY) ||
                event.isExiting(OnlineHelpStates.ONLINE_HELP_KEY)) {
            // leaving the idle states, cancel inactivity timer
            mHandler.removeMessages(INACTIVITY_TIMEOUT);
        } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            // Re-reading the setting picks up any change since construction; the pending timeout
            // is dropped, and nothing is re-armed until the next qualifying state entry.
            mTimeoutEnabled = isInactivityEnabled();
            mHandler.removeMessages(INACTIVITY_TIMEOUT);
        }
    }
}
