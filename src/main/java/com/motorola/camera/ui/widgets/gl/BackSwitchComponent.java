/*
 * A back-camera switch button drawn in GL. It shows, hides and enables itself according to camera
 * state machine events, and when tapped it returns a BACK_SWITCH trigger naming the back camera to
 * switch to. loadTextures picks the switch kind once from SettingsHelper, and that kind then
 * drives rotation, the icon choice in updateIcon and the target camera in getButtonEvent. The
 * position is fixed from layout values scaled by the surface density, which loadTextures reads
 * just before placing the texture.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;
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
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;

import java.util.Collection;

/**
 * Back camera switch button.
 */
public class BackSwitchComponent extends Button {
    /**
     * Chosen once in loadTextures; it decides the icon pair, the camera a tap switches to and
     * whether rotation is applied.
     */
    public static enum SwitchType {
        NO_SWITCH,
        UW_SWITCH,
        VIDEO_SWITCH
    };

    private final static String TAG = BackSwitchComponent.class.getSimpleName();
        /**
         * Slop in density-independent units, scaled by mDensity in loadTextures; for example,
         * density 3 gives a slop of 12 pixels.
         */
        private final static float TOUCH_SLOP = 4;

        /**
         * Set in loadTextures and used by getPosition to scale the layout offsets into surface
         * units.
         */
        private float mDensity;
    private SwitchType mSwitchType;

        BackSwitchComponent(iTextureManager textureManager, iRenderer renderer) {
              super(textureManager,renderer);
        }

      @Override
        protected String getTag() {
                return TAG;
        }

      @Override
        public boolean loadTextures() {
                // The base call creates the button texture, loads it and hides it, so
                // mButtonTexture exists for the calls below.
                super.loadTextures();

        // This must be read before getPosition is called further down, because getPosition
        // multiplies by it.
        mDensity = mRenderer.getSurfaceDensity();
        // When both are supported, the wide switch takes priority over the video switch.
        if (SettingsHelper.isBackWideSwitchSupported()) {
            mSwitchType = SwitchType.UW_SWITCH;
        } else if (SettingsHelper.isBackVideoSwitchSupported()) {
            mSwitchType = SwitchType.VIDEO_SWITCH;
        } else {
            mSwitchType = SwitchType.NO_SWITCH;
        }
        mButtonTexture.setTouchSlop(mDensity * TOUCH_SLOP);

        // These are the initial icon resources; updateIcon replaces them each time the button
        // enters idle while supported.
        setButtonResources(12, 13, 339, 340);

                Vector3F position = getPosition();

                // Lock the x and y, since this button never goes to a different location.
                mButtonTexture.setPostTranslation(position);

                return true;
        }

      @Override
        public void unloadTextures() {
                if (isTexInitialized()) {
                        mButtonTexture.unloadTexture();
                }
        }

    @Override
    public void onRotate(int degrees) {
        // For any kind other than UW_SWITCH the call does nothing, so neither the base rotation
        // nor the texture orientation is updated.
        if (mSwitchType == SwitchType.UW_SWITCH) {
            super.onRotate(degrees);
            mButtonTexture.setDisplayOrientation(degrees);
        }
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Covers the keys that stateChanged tests for, including the idle and first-use key groups
        // from StateHelper.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                     CameraModeSwitch.MODE_CHANGE_KEY,
                     CameraModeSwitch.MODE_SHOW_UI_KEY,
                     CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                     CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                     ErrorState.ERROR_KEY,
                     GalleryStates.GALLERY_OPENING_KEY,
                     MultiShotStates.MULTI_SHOT_KEY,
                     PanoShotStates.PS_CAPTURE_KEY,
                     PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                     PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                     SettingsStates.SETTINGS_OPEN_KEY,
                     SingleShotStates.SINGLE_SHOT_KEY,
                     SingleShotStates.SS_CAPTURE_KEY,
                     SingleShotStates.SS_CAPTURE_TIMER_KEY,
                     SingleShotStates.SS_MCF_CAPTURE_KEY,
                     SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                     SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                     VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                .build();
    }

      @Override
        public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {
                super.stateChanged(changeEvent);

        // This check is separate from the if-else chain below, so the same event can both hide the
        // button here and run one branch of that chain.
        if (changeEvent.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            // The containsKey guard keeps a missing MODE from being read as getInt's default of 0.
            if (changeEvent.getContext().getBundle(FsmContext.BundleType.MODE).containsKey("MODE")) {
                int cameraMode = changeEvent.getContext().getBundle(FsmContext.BundleType.MODE).getInt("MODE");
                // Hides the button for a mode or mono switch into a mode that is not a back action
                // video mode, or for a camera switch while the button is supported.
                if ((CameraModeSwitch.isUseCaseAny(changeEvent.getContext(), Constants.UseCase.MODE_SWITCH, Constants.UseCase.MONO_SWITCH)
                        && !SettingsHelper.isBackActionVideoModes(cameraMode))
                    || (CameraModeSwitch.isUseCase(changeEvent.getContext(), Constants.UseCase.CAMERA_SWITCH)
                        && isSupported())) {
                    hide();
                }
            }
        }

        // Conditions to show this button.
        if (changeEvent.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // Entering single shot disables clicks and turns applyAlpha on; exiting single shot
            // turns it off again.
            enableClick(false);

            mButtonTexture.applyAlpha(true);

                } else if (changeEvent.isEntering(SingleShotStates.SS_CAPTURE_KEY)
                        || changeEvent.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
                // During a capture, the button hides only when the settings ask for all UI to be
                // hidden.
                if (SettingsHelper.shouldHideAllUi()) {
                    animateHide();
                }
        } else if (changeEvent.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            mButtonTexture.applyAlpha(false);
        } else if (changeEvent.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)) {
        enableClick(false);
        } else if (changeEvent.isEntering(ErrorState.ERROR_KEY)
                || changeEvent.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || changeEvent.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || changeEvent.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || changeEvent.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || changeEvent.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || changeEvent.isEntering(StateHelper.getFirstUseKeys())
                || changeEvent.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || changeEvent.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)
                || changeEvent.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || changeEvent.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)) {
                // Hide the button while these states are active
                animateHide();
        } else if (StateHelper.isEnteringIdle(changeEvent)) {
            // On idle, isSupported decides the outcome: if supported, the button shows with the
            // current icon and accepts clicks; otherwise it is hidden and disabled.
            if (isSupported()) {
                // Clears the first-time-use flag for action video only when the video switch is
                // allowed and the flag is still set.
                if (SettingsHelper.isBackVideoSwitchAllowed()
                        && SettingsManager.get(SettingsManager.FIRST_TIME_USE_ACTION_VIDEO_CAM)
                                .getValue()) {
                    // turn off first time use icon
                    SettingsManager.set(SettingsManager.FIRST_TIME_USE_ACTION_VIDEO_CAM, false);
                }
                mButtonTexture.applyAlpha(false);
                updateIcon();
                show();
                enableClick(true);
            } else {
                hide();
                enableClick(false);
            }
        } else if (changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || changeEvent.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || changeEvent.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            hide();
            enableClick(false);
        }
    }

      @Override
        public void onDraw(float[] projectionMatrix, float[] viewMatrix, float[] modelMatrix) {
                super.onDraw(projectionMatrix, viewMatrix, modelMatrix);
      }

    @Override
        public Vector3F getPosition() {
                Vector3F retVal;
                // Offset from the view's center using the zoom and capture bar layout positions.
                retVal = new Vector3F();

        // The origin is the view's center. For example, with width 1080, height 1920, zoom X 50,
        // capture bar Y 100 and density 3: x = -540 + 150 = -390 and y = -960 + 300 = -660.
        retVal.set(-(mViewSize.width / 2.0f) + LayoutManager.getCameraZoomX() * mDensity,
                -mViewSize.height / 2.0f+ LayoutManager.getCaptureBarY() * mDensity,
                0.0f);

                return retVal;
            }

      @Override
        protected Trigger getButtonEvent(long duration, long downTime) {
        Bundle capData = new Bundle();
        // BACK is the default, and it stays the result for NO_SWITCH.
        SettingsManager.CameraType type = SettingsManager.CameraType.BACK;
        // Toggles the camera: from wide it returns to BACK; otherwise it picks BACK_WIDE, or
        // BACK_WIDE_AUX when a wide aux camera exists.
        if(mSwitchType == SwitchType.UW_SWITCH) {
            if(SettingsManager.isCurrentBackWideType()) {
                type = SettingsManager.CameraType.BACK;
            } else if (SettingsManager.getBackWideAuxCamera() == null) {
                type = SettingsManager.CameraType.BACK_WIDE;
            } else {
                type = SettingsManager.CameraType.BACK_WIDE_AUX;
            }
        } else if (mSwitchType == SwitchType.VIDEO_SWITCH) {
            // Toggles between the video camera and BACK in the same way.
            if(SettingsManager.isCurrentBackVideoType()) {
                type = SettingsManager.CameraType.BACK;
            } else {
                type = SettingsManager.CameraType.BACK_VIDEO;
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "back switch to " + type.name());
        }
        // The chosen type is saved to BACK_TYPE by ordinal, and the trigger bundle carries its
        // converted camera id.
        SettingsManager.set(SettingsManager.BACK_TYPE, type.ordinal());
        capData.putString("camera_id", SettingsManager.convertToId(type));
              return new Trigger(Trigger.Event.BACK_SWITCH, capData);
      }

    /**
     * Supported when the video switch is allowed outside video service mode, or when the wide
     * switch is allowed; both cases also require that the renderer is not on the CLI display.
     */
    public boolean isSupported() {
        return ((SettingsHelper.isBackVideoSwitchAllowed()
                && !SettingsHelper.isVideoServiceMode())
                || SettingsHelper.isBackWideSwitchAllowed())
                && !mRenderer.isCliDisplay();
    }

    public boolean isVisible() {
        return mButtonTexture.isVisible();
    }

    /**
     * Picks the icon pair that matches the current back camera; NO_SWITCH matches no case and
     * leaves the icons unchanged.
     */
    private void updateIcon(){
        switch (mSwitchType) {
        case UW_SWITCH:
            if(SettingsManager.isCurrentBackWideType()) {
                setButtonResources(12, 13, 47, 49);
            } else {
                setButtonResources(12, 13, 44, 46);
            }
            break;
        case VIDEO_SWITCH:
            if(SettingsManager.isCurrentBackVideoType()) {
                setButtonResources(12, 13, 339, 340);
            } else {
                setButtonResources(12, 13, 337, 338);
            }
            break;
        }
    }
}
