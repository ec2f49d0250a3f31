/*
 * Shows a button at the capture bar height that launches the lens activity, and hides, dims or
 * disables it as the camera state machine moves between modes and capture states. Visibility
 * depends on two flags. mSwitchAllowed is set by the callback given to the availability check in
 * loadTextures. mModeAllowed is recomputed by isSupported from the camera facing, the mode, the
 * photo service state and the GOOGLE_LENS setting. A CLI display also blocks the button.
 * stateChanged first lets Button handle each event, then maps entered or exited states to show,
 * hide, alpha or click changes. A press starts the lens activity and returns a START_LENS trigger.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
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
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.utility.LensApiHelper;

import java.util.Collection;

/**
 * Google Lens button component.
 * Lens button component manages the button to
 * launch lens whether it is enable/disabled.
 */
public class LensSwitch extends Button {
    private static final String TAG = LensSwitch.class.getSimpleName();
    /**
     * In dp; scaled by the surface density before it is given to the button texture.
     */
    private static final float TOUCH_SLOP = 4.0f;
    private float mDensity;
    /**
     * Written only by the availability callback, and reset to false on every load.
     */
    private boolean mSwitchAllowed;
    /**
     * Result of the last updateModeAllowed call; every isSupported call overwrites it.
     */
    private boolean mModeAllowed;

    /**
     * Lens switch constructor.
     *
     * @param textureManager - The texture manager that manages the life-cycle of this texture.
     * @param renderer       - <C>iRenderer</C> which is driving this component.
     */
    LensSwitch(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {
        super.loadTextures();

        // Reset before the check so a result from an earlier load cannot show the button before
        // the callback reports again.
        mSwitchAllowed = false;

        final LensApiHelper lensHelper = LensApiHelper.getInstance();
        // If available, the flag is set and the button is shown only when the current mode is also
        // supported; otherwise the flag is cleared and the button hidden.
        lensHelper.checkGoogleLensAvailability(() -> {
            if (lensHelper.isGoogleLensAvailable()) {
                mSwitchAllowed = true;
                if (isSupported(SettingsHelper.getCurrentMode())) {
                    animateShow();
                }
            } else {
                mSwitchAllowed = false;
                animateHide();
            }
        });

        // Must be read before getPosition below, which scales layout values in dp by mDensity.
        mDensity = mRenderer.getSurfaceDensity();
        mButtonTexture.setTouchSlop(TOUCH_SLOP * mDensity);

        setButtonResources(12, 13, 120, 121);
        mButtonTexture.setPostTranslation(getPosition());

        // Returns false unless the availability callback has already set mSwitchAllowed; otherwise
        // the callback does the showing later.
        if (isSupported(SettingsHelper.getCurrentMode())) {
            animateShow();
            enableClick(true);
        }

        return true;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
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
                     SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Button's handling runs first, so the lens-specific changes below take effect after it.
        super.stateChanged(event);

        // Hide/show lens button when entering different camera modes this can also change if
        // front camera is selected or if current mode is not supported.
        if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            final Bundle bundle = event.getContext().getBundle(FsmContext.BundleType.MODE);
            // Events whose MODE bundle lacks the MODE key leave visibility unchanged.
            if (bundle.containsKey("MODE")) {
                if (isSupported(event.getContext()
                        .getBundle(FsmContext.BundleType.MODE)
                        .getInt("MODE"))) {
                    animateShow();
                } else {
                    animateHide();
                }
            }
        }

        if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // Disabled and dimmed for the whole single-shot state; the alpha is restored when that
            // state is exited.
            enableClick(false);
            mButtonTexture.applyAlpha(true);
        } else if (event.isEntering(SingleShotStates.SS_CAPTURE_KEY)
                || event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // Hides during capture only when settings ask for all UI to be hidden.
            if (SettingsHelper.shouldHideAllUi()) {
                animateHide();
            }
        } else if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            mButtonTexture.applyAlpha(false);
        } else if (event.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)) {
            enableClick(false);
        } else if (event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || event.isEntering(StateHelper.getFirstUseKeys())
                || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // These states hide the button but leave its click state unchanged.
            animateHide();
        } else if (StateHelper.isEnteringIdle(event)) {
            // When not supported, the button is hidden without animation, but clicks are not
            // disabled here.
            if (isSupported(SettingsHelper.getCurrentMode())) {
                mButtonTexture.applyAlpha(false);
                animateShow();
                enableClick(true);
            } else {
                hide();
            }
        } else if (event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            // Hidden at once and made unclickable while the photo roll or gallery opens.
            hide();
            enableClick(false);
        }
    }

    /**
     * Function to get position for the lens button
     * in screen coordinate
     *
     * @return x and y positions
     */
    @Override
    public Vector3F getPosition() {
        final Vector3F position = new Vector3F();
        // Example: width 1080, density 3, getLensSwitchX 60 gives x = 540-180 = 360; y rises from
        // the bottom edge by getCaptureBarY dp.
        position.set(mViewSize.width / 2f - LayoutManager.getLensSwitchX() * mDensity,
                -mViewSize.height / 2f + LayoutManager.getCaptureBarY() * mDensity,
                0);
        return position;
    }

    /**
     * Function to launch Google Lens
     *
     * @param time Time of event
     */
    @Override
    protected Trigger getButtonEvent(long time, long frameTimeNs) {
        // The activity is launched here, before the START_LENS trigger is returned to the state
        // machine.
        mRenderer.startActivity(
                new Util.ActivityLaunchRequestInfo(null,
                        null,
                        Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.LENS,
                        0));
        return new Trigger(Trigger.Event.START_LENS);
    }

    private void updateModeAllowed(int mode) {
        final boolean isVideoMode = SettingsHelper.isCurrentMode(5);
        // All five conditions must hold. The mode argument feeds only the middle-page check; the
        // video check and the other conditions read the current settings.
        mModeAllowed = SettingsHelper.isCurrentBackCamera()
                && !isVideoMode
                && SettingsHelper.isMiddlePageMode(mode)
                && !SettingsHelper.isPhotoServiceMode()
                && SettingsManager.get(SettingsManager.GOOGLE_LENS).getValue();
    }

    /**
     * Function to check if the lens button is supported
     * in current configuration
     *
     * @return True if supported else False
     */
    public boolean isSupported(final int mode) {
        updateModeAllowed(mode);
        // Also refreshes mModeAllowed as a side effect, so the field always reflects the last mode
        // checked.
        return mModeAllowed && mSwitchAllowed && !mRenderer.isCliDisplay();
    }

    public boolean isVisible() {
        return mButtonTexture.isVisible();
    }
}
