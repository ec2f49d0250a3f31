/*
 * Runs a GL button that state-machine events show, hide and switch between two states while a
 * video is being captured, and whose taps become triggers. stateChanged caches support for the
 * current mode on mode init and ignores every later event while that flag is false. Entering the
 * capture-request configuration sets the clickable state and shows the button, and entering or
 * leaving VIDEO_SNAPSHOT_KEY moves between the in-progress and clickable states. getButtonEvent
 * reads the state stored by setButtonState, so the button state must be set before a tap is
 * handled.
 */
package com.motorola.camera.ui.widgets.gl;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.LayoutManager;

import java.util.Collection;

/**
 * Manages the video snapshot button and its animations. The video snapshot
 * button behavior changes based on camera state.
 */
public class VideoSnapshot extends Button {
    private static final String TAG = "VideoSnapshot";

    /**
     * Scaled by surface density in loadTextures; for example, a density of 3.0 gives a slop of 12.
     */
    private static final float TOUCH_SLOP = 4.0f;

    private ButtonState mViewState;

    private enum ButtonState {
        VIDEO_SNAPSHOT,
        VIDEO_SNAPSHOT_IN_PROGRESS,
    }

    /**
     * False until the first mode-init event, so stateChanged ignores all events before then.
     */
    private boolean mVidSnapSupported;

    VideoSnapshot(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean loadTextures() {
        super.loadTextures();
        // Starts hidden; only entering the capture-request configuration shows it.
        mButtonTexture.setTouchSlop(mRenderer.getSurfaceDensity() * TOUCH_SLOP);
        hide();

        return true;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
        .add(StateHelper.getIdleKeys())
        .add(StateHelper.getModeInitKeys())
        .add(ErrorState.ERROR_KEY)
        .add(PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY,
                VideoStates.VIDEO_SNAPSHOT_KEY,
                VideoStates.VIDEO_REVIEW_KEY)
        .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> state) {
        // The flag is refreshed before the check below, so the mode-init event itself is still
        // filtered by the new value.
        if(StateHelper.isEnteringModeInit(state)){
            mVidSnapSupported = SettingsHelper.isVideoSnapshotSupportedForCurrentMode();
        }

        if(!mVidSnapSupported){
            return;
        }

        if (state.isEntering(ErrorState.ERROR_KEY)) {
            animateHide();
        } else if (StateHelper.isEnteringIdle(state)) {
            // When idle, the alpha is cleared before hiding, so the next show starts from the
            // unfaded texture.
            mButtonTexture.applyAlpha(false);
            hide();
        } else if (state.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) || state.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) {
            hide();
            enableClick(false);
        } else if (state.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            // When isCurrentDisplayCli() is true, the button stays hidden and mViewState is left
            // unchanged.
            if (!SettingsHelper.isCurrentDisplayCli()) {
                setButtonState(ButtonState.VIDEO_SNAPSHOT);
                show();
            }
        } else if (state.isEntering(VideoStates.VIDEO_SNAPSHOT_KEY)) {
            setButtonState(ButtonState.VIDEO_SNAPSHOT_IN_PROGRESS);
        } else if (state.isExiting(VideoStates.VIDEO_SNAPSHOT_KEY)) {
            // This runs only if no entering branch above matched, because the chain checks
            // entering keys first.
            setButtonState(ButtonState.VIDEO_SNAPSHOT);
        } else if (state.isEntering(VideoStates.VIDEO_REVIEW_KEY)) {
            hide();
        }
    }

    @Override
    public Vector3F getPosition() {
        Vector3F position = new Vector3F();
        // Without a view size the origin is returned, and setButtonState then positions the
        // texture at zero.
        if (mViewSize == null) {
            return position;
        }

        float density = mRenderer.getSurfaceDensity();
        // Uses the view centre as the origin, with the x offset measured from the right edge and
        // the y offset from the bottom edge. For example, a width of 1080, density 3 and a
        // thumbnail switch X of 100 give x = 540 - 300 = 240.
        position.set(
                (mViewSize.width / 2.0f) - (LayoutManager.getThumbnailSwitchX() * density),
                (-mViewSize.height / 2.0f) + (LayoutManager.getCaptureBarY() * density),
                0.0f);
        return position;
    }

    @Override
    protected Trigger getButtonEvent(long touchStart, long touchFinish) {
        // Switching on mViewState requires setButtonState to have run first; a null enum in a
        // switch throws NullPointerException.
        switch (mViewState) {
            case VIDEO_SNAPSHOT:{
                // The touch down and up times are passed under the keys ON_DOWN and ON_UP with the
                // shutter click.
                Bundle data = new Bundle();
                data.putLong("ON_DOWN",
                        touchStart);
                data.putLong("ON_UP",
                        touchFinish);
                return new Trigger(Trigger.Event.SHUTTER_BUTTON_CLICKED, data);
            }
            case VIDEO_SNAPSHOT_IN_PROGRESS:{
                // A tap while the in-progress state is set sends NO_RESULTS instead of another
                // shutter click.
                return new Trigger(Trigger.Event.NO_RESULTS, null);
            }
            default:
                break;
        }

        return new Trigger(Trigger.Event.LAUNCH_MODE_UI, null);
    }

    private void setButtonState(ButtonState buttonState) {
        switch (buttonState) {
            case VIDEO_SNAPSHOT:
                setButtonResources(
                        7, 13,
                        266, 267);
                // Only the clickable state turns click and long click on; the in-progress state
                // leaves the current click settings as they are.
                enableClick(true);
                enableLongClick(true);
                break;
            case VIDEO_SNAPSHOT_IN_PROGRESS:
                setButtonResources(
                        7, 13,
                        266, 267);
                break;
        }

        // The position is applied again after the resources change, using the current view size.
        mButtonTexture.setPostTranslation(getPosition());
        // Stored last; getButtonEvent reads it to choose the trigger.
        mViewState = buttonState;
    }
}
