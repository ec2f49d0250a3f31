/*
 * A GL button that switches cameras, or pauses and resumes video, driven by camera state-machine
 * events. loadTextures sets the first face and works out whether switching is allowed.
 * stateChanged then shows, hides, dims or enables the button as states are entered and left.
 * getButtonEvent turns a press into a trigger that depends on the current face. mSwitchAllowed and
 * mViewState are shared by these paths, and setButtonState has no effect until a view size exists,
 * so the face can only be set after the surface has been sized.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.PreviewSize;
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
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;

import java.util.Collection;

/**
 * The button has three faces, held in mViewState. A press on the CAMERA_SWITCH face switches the
 * camera or the ultra-wide facing, and a press on either video face sends a pause trigger.
 */
public class CameraSwitch extends Button {

    /** Tag to identify logs from this class. */
    private static final String TAG = "CameraSwitch";

    /** The slop to use when detecting a touch event exit. */
    private static final float TOUCH_SLOP = 4f;

    /** The possible button view states*/
    private enum ButtonState {
        CAMERA_SWITCH,
        VIDEO_PAUSE,
        VIDEO_PAUSED
    }

    /**
     * Recomputed by updateSwitchAllowed. It starts false and keeps its previous value whenever
     * that method returns early, so visibility decisions can rest on a stale result.
     */
    private boolean mSwitchAllowed;

    /** The current view state */
    private ButtonState mViewState;

    CameraSwitch(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {
        super.loadTextures();
        // The slop is scaled by surface density so the exit tolerance covers the same physical
        // distance on any screen; for example, 4 × density 3 = 12 pixels.
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mRenderer.getSurfaceDensity());

        //Set Correct Resources Based on Session
        updateSwitchAllowed();
        // setButtonState returns early while mViewSize is null, so if textures load before sizing,
        // the face and mViewState stay unset here.
        setButtonState(ButtonState.CAMERA_SWITCH);

        // Enable clicks
        enableClick(mSwitchAllowed);
        // The button starts hidden unless switching is allowed; a later exit from
        // MODE_WAIT_LOADING during CAMERA_INIT can show it.
        if (mSwitchAllowed) {
            // Show the camera switch button
            show();
        }

        return true;
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // stateChanged branches on exactly these keys, so a new branch needs its key added here as
        // well.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY,
                        ProWheelStates.PRO_WHEEL_IDLE_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        GalleryStates.GALLERY_OPEN_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        PanoShotStates.PS_CAPTURE_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_CAPTURE_KEY,
                        SingleShotStates.SS_MCF_CAPTURE_KEY,
                        SingleShotStates.SS_CAPTURE_TIMER_KEY,
                        SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                        SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                        VideoStates.VIDEO_CAPTURING_KEY,
                        VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY,
                        VideoStates.VIDEO_PAUSED_KEY,
                        VideoStates.VIDEO_RESUMING_KEY,
                        VideoStates.VIDEO_REVIEW_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The base class handles the event first, and this button's visibility and click changes
        // are applied afterwards.
        super.stateChanged(event);

        // This check stands apart from the if/else-if chain below, so the same event can also
        // match one of those branches.
        if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            FsmContext context = event.getContext();
            if (CameraModeSwitch.isUseCase(context, Constants.UseCase.CAMERA_INIT)) {
                // We can determine available cameras now
                updateSwitchAllowed();
                if (mSwitchAllowed) {
                    // show camera switch icon
                    show();
                }
            }
        }
        // Only the first matching branch below runs for each event, so branch order decides which
        // reaction wins when conditions overlap.
        if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // In single shot state. Disable the camera switch button
            enableClick(false);
            enableLongClick(false);
            // Dimming is applied on entering SINGLE_SHOT and removed on exit. Clicks are not
            // restored here but in the idle and MODE_SHOW_UI branches.
            mButtonTexture.applyAlpha(true);
        } else if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            mButtonTexture.applyAlpha(false);
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY) ||
                event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // Hide the button during capture only when all UI should be hidden
            if (SettingsHelper.shouldHideAllUi()) {
                animateHide();
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)
                && !CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.BACK_SWITCH)) {
            // Clicks stay enabled when the camera closes for a BACK_SWITCH use case and are
            // disabled for any other use case.
            enableClick(false);
        } else if (event.isEntering(ErrorState.ERROR_KEY) ||
                event.isEntering(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY) ||
                event.isEntering(PanoShotStates.PS_CAPTURE_KEY) ||
                event.isEntering(MultiShotStates.MULTI_SHOT_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY) ||
                event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY) ||
                event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // In the error, Smart Camera, Cinemagraph, MultiShot, Panorama capture and timer
            // states we hide the camera switch button.
            animateHide();
        } else if (event.isEntering(SettingsStates.SETTINGS_OPEN_KEY) ||
                event.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY) ||
                event.isEntering(GalleryStates.GALLERY_OPENING_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) ||
                event.isEntering(StateHelper.getFirstUseKeys())) {
            // Hide CameraSwitch
            hide();
        } else if (event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            // Show CameraSwitch
            show();
        } else if (StateHelper.isEnteringIdle(event) ||
                event.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY) ||
                event.isExiting(GalleryStates.GALLERY_OPEN_KEY)) {
            //Set Correct Resources Based on Session
            updateSwitchAllowed();
            // Returning to idle, leaving the pro wheel, or closing the gallery always restores the
            // CAMERA_SWITCH face, which undoes any video face.
            setButtonState(ButtonState.CAMERA_SWITCH);

            // In idle state, show camera switch element.
            if (mSwitchAllowed) {
                // Cancel any pending camera switch touch events.
                if (mButtonTexture != null) {
                    // Dropping a press that began before the state change keeps a stale touch from
                    // firing a switch once the button is shown again.
                    mButtonTexture.cancelTouch();
                    mButtonTexture.applyAlpha(false);
                }
                animateShow();
                enableClick(true);
            } else {
                hide();
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                && CameraModeSwitch.isUseCaseAny(event.getContext(), Constants.UseCase.MODE_SWITCH,
                Constants.UseCase.MONO_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH)) {
            // During a mode change, clicks are disabled but visibility follows the last computed
            // mSwitchAllowed. Clicks come back in the MODE_SHOW_UI branch.
            if (mButtonTexture != null) {
                mButtonTexture.cancelTouch();
            }

            enableClick(false);

            if (mSwitchAllowed) {
                show();
            } else {
                hide();
            }
        } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            hide();
            enableClick(false);
        } else if (event.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)
                || event.isEntering(VideoStates.VIDEO_RESUMING_KEY)) {
            // On a CLI display the face and visibility are left unchanged, so no pause control
            // appears there.
            if (!SettingsHelper.isCurrentDisplayCli()) {
                setButtonState(ButtonState.VIDEO_PAUSE);
                animateShow();
                enableClick(true);
            }

        } else if (event.isEntering(VideoStates.VIDEO_PAUSED_KEY)) {
            // Only the face changes here. getButtonEvent sends the same VIDEO_PAUSE trigger from
            // both video faces.
            setButtonState(ButtonState.VIDEO_PAUSED);
        } else if (event.isEntering(VideoStates.VIDEO_REVIEW_KEY)) {
            setButtonState(ButtonState.CAMERA_SWITCH);
        } else if (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) {
            // Clicks are enabled even when the button stays hidden because switching is not
            // allowed.
            if (mSwitchAllowed) {
                animateShow();
            }
            enableClick(true);
            enableLongClick(true);
        }
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position;
        // In MODE_PHOTO_ULTRA_WIDE, with the 360 mod or an external camera present, the button sits between the
        // camera select and shutter components instead of at its layout position.
        if ((ModHelper.isMod360Attached() || SettingsManager.getExternalCamera() != null) &&
                SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_ULTRA_WIDE)) {

            // Place the button midway between the camera select and the shutter button
            iGlComponent camSelectComp = mTextureManager.getComponent(DrawOrder.CAMERA_SELECT);
            iGlComponent shutterComp = mTextureManager.getComponent(DrawOrder.SHUTTER_BUTTON);

            // For example, camera select at x=-300 with width 100 has a right edge of -250. A
            // shutter at x=0 with width 200 has a left edge of -100. The midpoint is then -175,
            // and y is taken from camera select.
            float y = camSelectComp.getPosition().y;
            float camSelectRightBoundary = camSelectComp.getPosition().x +
                    (camSelectComp.getLayoutSize().x / 2f);
            float shutterLeftBoundary = shutterComp.getPosition().x -
                    (shutterComp.getLayoutSize().x / 2f);
            float midX = (camSelectRightBoundary + shutterLeftBoundary) / 2f;

            position = new Vector3F(midX, y, 0f);
        } else {
            position = getPosition(mViewSize, mRenderer.getSurfaceDensity());
        }

        return position;
    }

    public static Vector3F getPosition(PreviewSize viewSize, float dpi) {
        float x;
        float y;
        // The origin is the view center, so -width/2 is the left edge. For a width of 1080, a
        // camera switch X of 60 and a dpi of 3, x = -540 + 180 = -360.
        x = -viewSize.width / 2f + LayoutManager.getCameraSwitchX() * dpi;
        y = -viewSize.height / 2f + LayoutManager.getCaptureBarY() * dpi;
        return new Vector3F(x, y, 0f);
    }


    @Override
    protected Trigger getButtonEvent(long duration, long pressure) {

        // mViewState is assigned only in setButtonState.
        switch (mViewState) {
            case CAMERA_SWITCH:
                // In MODE_PHOTO_ULTRA_WIDE the press toggles ULTRA_WIDE_FACING: any non-zero value becomes 0 and
                // 0 becomes 1. A viewfinder switch is sent instead of a camera switch.
                if (SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO_ULTRA_WIDE)) {
                    // Toggle the ultra wide facing between 0 and 1
                    int facing =
                            SettingsManager.get(SettingsManager.ULTRA_WIDE_FACING)
                            .getValue() != 0 ? 0 : 1;
                    // For example, a facing of 2 becomes 0 and a facing of 0 becomes 1.
                    SettingsManager.set(SettingsManager.ULTRA_WIDE_FACING, facing);
                    return new Trigger(Trigger.Event.VIEWFINDER_SWITCH);
                } else {
                    Bundle args = new Bundle();
                    // The ordinal of TOUCH is stored under "SWITCH_TYPE" in the trigger's
                    // arguments, so the receiver can tell what started the switch.
                    args.putInt("SWITCH_TYPE",
                        Trigger.SwitchType.TOUCH.ordinal());
                    return new Trigger(Trigger.Event.CAMERA_SWITCH, args);
                }

            case VIDEO_PAUSE:
            case VIDEO_PAUSED:
                return new Trigger(Trigger.Event.VIDEO_PAUSE);

            default:
                if (Util.DEBUG) {
                    Log.d(TAG, "button state is not valid");
                }
                // Returns null when mViewState matches none of the faces.
                return null;
        }
    }

    @Override
    public void onSurfaceChanged(PreviewSize viewSize, PreviewSize surfaceSize) {
        super.onSurfaceChanged(viewSize, surfaceSize);
    }

    private void setButtonState(ButtonState state) {
        // Without a view size, neither the resources nor the position can be placed, so the state
        // is left as it was.
        if (mViewSize == null) {
            return;
        }

        switch (state) {
            case CAMERA_SWITCH:
                setButtonResources(12, 13, 76, 77);
                break;

            case VIDEO_PAUSE:
                setButtonResources(7, 13, 264, 265);
                break;

            case VIDEO_PAUSED:
                setButtonResources(8, 13, 269, 270);
                break;

        }
        // The state is recorded only after the resources are set, and the position is recomputed
        // because getPosition depends on the current mode and attachments.
        mViewState = state;
        mButtonTexture.setPostTranslation(getPosition());
    }

    private void updateSwitchAllowed() {
        // This early return keeps mSwitchAllowed at its previous value, or false if it was never
        // computed.
        if (Util.getDevice() != null && Util.getDevice().contains("olson") &&
                SettingsManager.get(SettingsManager.VOYAGER_SHOW_REAR_CAMERA).getValue()
                == false && Util.getDeviceHwRev() < 45984) {
            // Keep the current switch state on this device configuration
            return;
        }

        // Allow camera switch if 360 mod is attached only if the 360 camera is selected.
        boolean isModAttached = ModHelper.isMod360Attached();
        boolean isCamera360Selected = SettingsHelper.isCurrentMode(5);
        // With the 360 mod attached, switching needs mode 5 to be current. Without the mod,
        // switching is allowed unless the display is CLI or isMotoAlexaMod reports true.
        mSwitchAllowed = (!isModAttached || isCamera360Selected) &&
                !mRenderer.isCliDisplay() && !ModHelper.isMotoAlexaMod();
    }
}
