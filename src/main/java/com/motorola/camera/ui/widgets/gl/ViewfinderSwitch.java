/*
 * Runs a GL button that steps the VIEWFINDER setting to its next allowed value on each tap, with
 * its icon chosen from the current value. The button appears only when canShow holds: a 360 mod is
 * present and the current mode is not ultra-wide photo. stateChanged first checks two exit events
 * that may reveal the button. It then checks a separate else-if chain that hides it, disables it
 * or refreshes its resources for capture, mode-change, gallery and photo-roll states. The button
 * is placed midway between the camera-select and shutter components, which it reads through the
 * texture manager, so both must be registered before positioning.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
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
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PanoShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.ProWheelStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;

import java.util.Collection;
import java.util.List;

/**
 * Manages the viewfinder switch button and its animations. The viewfinder switch button
 * behavior changes based on camera state.
 */
public class ViewfinderSwitch extends Button {
    private static final String TAG = "ViewfinderSwitch";

    /**
     * Multiplied by surface density in loadTextures to get the touch slop in surface units.
     */
    private static final float TOUCH_SLOP = 4.0f;

    public ViewfinderSwitch(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {
        super.loadTextures();
        mButtonTexture.setTouchSlop(mRenderer.getSurfaceDensity() * TOUCH_SLOP);
        // When reached through doLoadTextures, the texture state is not yet INITIALIZED, so
        // setButtonState returns early here. The idle, close and viewfinder-exit events set the
        // resources later.
        setButtonState();
        enableClick(true);

        return true;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
            .add(StateHelper.getIdleKeys())
            .add(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY,
                    CameraModeSwitch.MODE_CHANGE_KEY,
                    CameraModeSwitch.MODE_SHOW_UI_KEY,
                    CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                    CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                    ErrorState.ERROR_KEY,
                    FirstUseStates.FIRST_USE_INTRO_KEY,
                    GalleryStates.GALLERY_OPENING_KEY,
                    Main.CLOSE_KEY,
                    MultiShotStates.MULTI_SHOT_KEY,
                    PanoShotStates.PS_CAPTURE_KEY,
                    PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                    PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                    ProWheelStates.PRO_WHEEL_IDLE_KEY,
                    SingleShotStates.SINGLE_SHOT_KEY,
                    SingleShotStates.SS_CAPTURE_TIMER_KEY,
                    ViewfinderStates.VIEWFINDER_KEY)
            .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> state) {
        // This block is independent of the chain below, so an event is checked against both. The
        // button is shown without animation after loading for camera init, and with animation
        // after the first-use intro.
        if (state.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(state.getContext(), Constants.UseCase.CAMERA_INIT)) {
            if (canShow()) {
                show();
            }
        } else if (state.isExiting(FirstUseStates.FIRST_USE_INTRO_KEY)) {
            if (canShow()) {
                animateShow();
            }
        }

        // During a single shot, taps are blocked and the alpha is applied. Exiting only clears the
        // alpha, and click is re-enabled on the next idle entry.
        if (state.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            enableClick(false);
            enableLongClick(false);
            mButtonTexture.applyAlpha(true);
        } else if (state.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            mButtonTexture.applyAlpha(false);
        } else if (state.isEntering(CameraModeSwitch.MODE_CLOSE_CAMERA_KEY)
                || state.isEntering(ErrorState.ERROR_KEY)
                || state.isEntering(FirstUseStates.FIRST_USE_INTRO_KEY)
                || state.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || state.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || state.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                || state.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || state.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // Any of these entries fades the button out without changing its click state.
            animateHide();
        } else if (StateHelper.isEnteringIdle(state)) {
            // On idle, the resources are re-picked before the animation so the icon matches the
            // current viewfinder value. When canShow is false, for example in ultra-wide photo
            // mode, the button is hidden.
            if (canShow()) {
                setButtonState();
                animateShow();
                enableClick(true);
            } else{
                hide();
            }
        } else if(state.isEntering(Main.CLOSE_KEY)){
            if (canShow()) {
                // On close, the resources are only refreshed and nothing is shown.
                setButtonState();
            }
        } else if (state.isExiting(ViewfinderStates.VIEWFINDER_KEY)) {
            setButtonState();
        } else if (state.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            // Cancels any touch in progress so that a press started before the mode change does
            // not produce a trigger.
            if (mButtonTexture != null) {
                mButtonTexture.cancelTouch();
            }
            enableClick(false);
        } else if (state.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || state.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || state.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || state.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) {
            // Hidden immediately and made unclickable; idle entry restores both when canShow
            // holds.
            hide();
            enableClick(false);
        }
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        // The button size is used only in the verbose log.
        PointF buttonSize = getLayoutSize();

        iGlComponent cameraSelect = mTextureManager.getComponent(DrawOrder.CAMERA_SELECT);
        iGlComponent shutterButton = mTextureManager.getComponent(DrawOrder.SHUTTER_BUTTON);

        // x is the midpoint between the camera-select right edge and the shutter left edge. For
        // example, camera select at -300 with width 100 gives -250, shutter at 0 with width 200
        // gives -100, and x is -175. Both components are dereferenced, so both must be present.
        float y = cameraSelect.getPosition().y;
        float x_cs =
                cameraSelect.getPosition().x + cameraSelect.getLayoutSize().x / 2.0f;
        float x_sb =
                shutterButton.getPosition().x - shutterButton.getLayoutSize().x / 2.0f;
        float x = (x_cs + x_sb) / 2.0f;
        position.set(x, y, 0.0f);

        if (Util.VERBOSE) {
            Log.v(TAG, "getPosition:" + position + " buttonSize:" + buttonSize);
        }
        return position;
    }

    @Override
    protected Trigger getButtonEvent(long touchStart, long touchFinish) {
        Setting viewfinder = SettingsManager.get(SettingsManager.VIEWFINDER);
        List valueList = viewfinder.getAllowedValues();
        // The next value wraps around the allowed list. For example, with [1, 2, 3] and current
        // value 3, index 2 gives (2+1)%3 = 0, which is 1. A current value not in the list gives
        // index -1, which selects the first entry. The list must be non-empty and hold Integer
        // values.
        int currentPos = valueList.indexOf(viewfinder.getValue());
        Bundle data = new Bundle();
        data.putInt("VIEWFINDER",
                (Integer) valueList.get((currentPos + 1) % valueList.size()));
        return new Trigger(Trigger.Event.VIEWFINDER_SWITCH, data);
    }

    private void setButtonState() {
        // Without a view size or initialized textures, nothing is set.
        if (mViewSize == null || !isTexInitialized()) {
            return;
        }

        int viewfinder = SettingsManager.get(SettingsManager.VIEWFINDER).getValue();
        // A value outside 1 to 3 keeps the previous resources but still updates the position.
        switch (viewfinder) {
        case 1:
            setButtonResources(12, 13, 385, -1);
            break;
        case 2:
            setButtonResources(12, 13, 383, -1);
            break;
        case 3:
            setButtonResources(12, 13, 384, -1);
            break;
        }
        mButtonTexture.setPostTranslation(getPosition());
    }

    private boolean canShow() {
        // Both conditions gate every show and every resource refresh on idle or close.
        return SettingsHelper.isMod360()
                && SettingsHelper.getCurrentMode() != SettingsManager.MODE_PHOTO_ULTRA_WIDE;
    }
}
