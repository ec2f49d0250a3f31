/*
 * Drives an on-screen GL button that dispatches LAUNCH_CAMERA_SELECT_UI when pressed, and whose
 * visibility and clickability follow the camera state machine. stateChanged runs two independent
 * if-chains on each event: the first reacts to state exits, the second mostly to entries. The
 * mSwitchAllowed flag is re-read from settings at several points and gates each show call made
 * here. setButtonState resets the button images and places the button at the position CameraSwitch
 * computes.
 */
package com.motorola.camera.ui.widgets.gl;

import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;

public class CameraSelect extends Button {
    private static final String TAG = CameraSelect.class.getSimpleName();

    /**
     * Touch slop in density-independent units; loadTextures multiplies it by the surface density.
     */
    private static final float TOUCH_SLOP = 4f;
    /**
     * True only while an external camera is set and, once refreshed by updateSwitchAllowed, not in
     * service mode; checked before each show in stateChanged and before re-placing on CLOSE.
     */
    private boolean mSwitchAllowed;

    public CameraSelect(iTextureManager mgr, iRenderer renderer) {
        super(mgr, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {
        super.loadTextures();
        // Scaling keeps the slop the same physical size on every screen: at density 3 the texture
        // gets 12.
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());

        // This first value ignores service mode; updateSwitchAllowed adds that check when one of
        // its states next fires.
        mSwitchAllowed = SettingsManager.getExternalCamera() != null ? true : false;

        // Must follow super.loadTextures, because setButtonState sets the translation of
        // mButtonTexture.
        setButtonState();

        return true;
    }

    @Override
    protected Trigger getButtonEvent(long delta, long deltaDown){
        // Both timing arguments are ignored, so a short tap and a long press send the same
        // trigger.
        return new Trigger(Trigger.Event.LAUNCH_CAMERA_SELECT_UI);
    }

    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // Lists each key that stateChanged tests, together with the idle keys that
        // StateHelper.isEnteringIdle checks.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        ErrorState.ERROR_KEY,
                        FirstUseStates.FIRST_USE_INTRO_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        GalleryStates.GALLERY_OPEN_KEY,
                        Main.CLOSE_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        PanoShotStates.PS_CAPTURE_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        ProWheelStates.PRO_WHEEL_IDLE_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        SingleShotStates.SS_MCF_CAPTURE_KEY,
                        SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                        SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                        VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY
                ).build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        super.stateChanged(event);

        // Leaving the open gallery, or finishing the initial camera load, re-reads the settings
        // and shows the button at once, without animation.
        if (event.isExiting(GalleryStates.GALLERY_OPEN_KEY) ||
                (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY) &&
                 CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT))) {
            updateSwitchAllowed();
            if (mSwitchAllowed) {
                show();
            }
        } else if (event.isExiting(FirstUseStates.FIRST_USE_INTRO_KEY)) {
            if (mSwitchAllowed) {
                animateShow();
            }
        } else if (event.isExiting(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
            // Restores the default images, undoing the set applied when the selection UI was
            // entered at the end of this method.
            setButtonState();
        }

        // This chain is separate from the one above, so one event can run a branch in each; within
        // it only the first match runs, so entering SINGLE_SHOT never reaches the idle branch.
        if(event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) { // but no capture
            enableClick(false);
            enableLongClick(false);
            // The alpha set here is cleared when the MCF capture exits or when idle is entered.
            mButtonTexture.applyAlpha(true);
        } else if (event.isExiting(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            mButtonTexture.applyAlpha(false);
        } else if (event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || event.isEntering(FirstUseStates.FIRST_USE_INTRO_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || event.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                || event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // These states hide the button with animation but leave click enablement unchanged.
            animateHide();
        } else if (StateHelper.isEnteringIdle(event)) {
            // Back in idle: if switching is still allowed, re-place, show, make clickable and
            // clear the alpha applied on single shot.
            updateSwitchAllowed();
            if (mSwitchAllowed) {
                setButtonState();
                animateShow();
                enableClick(true);
                mButtonTexture.applyAlpha(false);
            }
        } else if  (event.isEntering(Main.CLOSE_KEY)) {
            if (mSwitchAllowed) {
                setButtonState();
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            // A touch in progress is cancelled and clicks are disabled while the mode changes; the
            // texture is null-checked before use.
            if (mButtonTexture != null) {
                mButtonTexture.cancelTouch();
            }
            enableClick(false);
        } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            hide();
            enableClick(false);
        } else if (event.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            hide();
        } else if (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) {
            updateSwitchAllowed();
            if (mSwitchAllowed) {
                animateShow();
                enableClick(true);
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
            // Entering the selection UI swaps the third resource; setButtonState later puts the
            // default back.
            setButtonResources(12, 13, 14, -1);
        }
    }

    @Override
    public Vector3F getPosition() {
        // The same position the camera switch uses; CameraSelectComponent also lines its row of
        // items up on this y.
        Vector3F top = CameraSwitch.getPosition(mViewSize, mRenderer.getSurfaceDensity());
        if (Util.VERBOSE) {
            Log.v(TAG, "getPosition:" + top + " buttonSize:" + getLayoutSize());
        }
        return top;
    }

    private void setButtonState() {
        setButtonResources(12, 13, 75, -1);
        mButtonTexture.setPostTranslation(getPosition());
    }

    private void updateSwitchAllowed() {
        // Example: an external camera set in service mode gives false; the same camera outside
        // service mode gives true.
        mSwitchAllowed = SettingsHelper.isServiceMode() || SettingsManager.getExternalCamera() == null ? false : true;
    }
}
