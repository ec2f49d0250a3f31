/*
 * Shows an on-screen camera id debug texture and places it around the preview according to display
 * orientation. loadTextures creates, positions and hides the texture. stateChanged shows it on
 * idle entry only when the debug camera id setting is on, and hides it on entering capture, menu,
 * error and other listed states. On leaving the loading and debug UI states it refreshes the
 * position or the buttons. Rotation and surface changes recompute the position through
 * getTexturePosition, and touch events reach the texture once textures are initialized.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Rect;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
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
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.textures.DebugIdTexture;

import java.util.Collection;

/**
 * A GlComponent to control drawing of camera id.
 */
public class DebugIdComponent extends iGlComponent {
    private static final String TAG = DebugIdComponent.class.getSimpleName();

    /**
     * Gap, in density-independent units, between the texture's edge and the edge or bar it is
     * placed against; getTexturePosition multiplies it by mDensity.
     */
    private static final float TEXTURE_PADDING = 12.0f;

    private float mDensity;
    private DebugIdTexture mTexture;

    public DebugIdComponent(iTextureManager tm, iRenderer renderer) {
        super(tm, renderer);
        // The surface density is read once here and reused for every position calculation.
        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    public boolean onUiEvent(MotionEvent evt) {
        // Touches go to the texture only once textures are initialized, and its boolean result is
        // returned as is.
        return isTexInitialized() && mTexture.onUiEvent(evt);
    }

    @Override
    protected boolean loadTextures() {
        mTexture = new DebugIdTexture(mRenderer, this);
        mTexture.loadTexture();
        // Orientation and position are set right after loading. The texture then stays hidden
        // until an idle state is entered with the debug setting on.
        mTexture.setDisplayOrientation(mOrientation);
        mTexture.setPostTranslation(getTexturePosition());
        mTexture.hide();
        return true;
    }

    @Override
    protected void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }
        mTexture.unloadTexture();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // The idle, first use and app closing key groups are added alongside the single keys that
        // stateChanged checks for entry or exit.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY,
                        DebugUiState.DEBUG_UI_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        PanoShotStates.PS_CAPTURE_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        ProWheelStates.PRO_WHEEL_IDLE_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY,
                        SmartCameraStates.SMART_CAMERA_PROCESSING_KEY,
                        TopBarStates.TOP_BAR_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        VideoStates.VIDEO_START_CAPTURE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (!isTexInitialized()) {
            return;
        }

        // Branches are tested in order and only the first match acts. Because idle entry comes
        // first, the debug setting decides visibility each time an idle state is entered.
        if (StateHelper.isEnteringIdle(event)) {
            if (SettingsHelper.isDebugCameraIdEnabled()) {
                mTexture.show();
                // Showing also enables the texture, which the MODE_CHANGE branch below turns off
                // again.
                mTexture.setEnable(true);
            } else {
                mTexture.hide();
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            // Unlike the other hiding states, a mode change also disables the texture before
            // hiding it.
            mTexture.setEnable(false);
            mTexture.hide();
        } else if (StateHelper.isEnteringAppClosing(event)
                || event.isEntering(StateHelper.getFirstUseKeys())
                || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || event.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || event.isEntering(ProWheelStates.PRO_WHEEL_IDLE_KEY)
                || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(Main.EXIT_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || event.isEntering(VideoStates.VIDEO_START_CAPTURE_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || event.isEntering(TopBarStates.TOP_BAR_KEY)) {
            // These states only hide the texture and leave its enable flag as it was; the next
            // idle entry decides whether it shows again.
            mTexture.hide();
        } else if (event.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            // Leaving the loading state recomputes the position from the current top bar and
            // preview rectangle, then updates the buttons.
            mTexture.setPostTranslation(getTexturePosition());
            mTexture.updateButtons();
        } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
            // Leaving the debug UI updates the buttons but keeps the current position.
            mTexture.updateButtons();
        }
    }

    @Override
    public boolean onPreDraw(float[] projection, float[] view, float[] model) {
        // The texture's pre-draw step runs even while it is hidden, and the view matrix is not
        // passed to it.
        mTexture.onPreDraw(projection, model);
        return mTexture.isVisible();
    }

    @Override
    public void onDraw(float[] projection, float[] view, float[] model) {
        mTexture.draw(projection, model);
    }

    @Override
    public void onSurfaceChanged(PreviewSize old, PreviewSize size) {
        // Reuses the rotation path with the current orientation so the position is recomputed for
        // the new surface.
        onRotate(mOrientation);
    }

    @Override
    public void onRotate(int orientation) {
        // Base rotation handling runs even when textures are not initialized; only the
        // repositioning needs the texture.
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        mTexture.setPostTranslation(getTexturePosition());
    }

    /**
     * Get the visibility of the camera id.
     *
     * @return boolean - A flag to indicate the visibility of the camera id.
     */
    public boolean isVisible() {
        return mTexture.isVisible();
    }

    /**
     * Get the X and Y coordinates of the position of camera id texture in the screen.
     *
     * @return Vector3F - x and y coordinates of the position of the texture in the screen.
     */
    private Vector3F getTexturePosition() {
        // Every caller passes this result to setPostTranslation, so setting the orientation here
        // keeps it in step with the position computed for it.
        mTexture.setDisplayOrientation(mOrientation);

        float yOffsetIfNotWideScreen = mRenderer.getYOffsetIfNotWideScreen();

        // Positions are texture centres, so half the texture height is added to the padding.
        // Example: density 3 and a layout height of 60 give 3 * 12 + 30 = 66.
        float spaceFromEdge = mDensity * TEXTURE_PADDING
                + mTexture.getLayoutSize().y / 2.0f;

        float topYPosition = SettingTopBar.getBottomYPosition(mRenderer, mViewSize);
        Rect previewRect = new Rect(CameraApp.getInstance().getPreviewRect());

        Vector3F position = new Vector3F();

        switch (mOrientation) {
            case 0:

                // Centred horizontally and placed below whichever is lower, the top bar bottom or
                // the preview top. Example: in a 2400 high view with the preview top at 300, the
                // preview limit is 1200 - 300 - 66 = 834. A top bar value of 1000 gives 934, so
                // 834 is used.
                position.set(0f,
                        Math.min(topYPosition - spaceFromEdge,
                                mViewSize.height / 2.0f - previewRect.top - spaceFromEdge), 0f);
                break;
            case 90:
                // Placed spaceFromEdge in from the left view edge, at the vertical offset the
                // renderer gives for non-widescreen previews.
                position.set(-mViewSize.width / 2.0f + spaceFromEdge,
                        yOffsetIfNotWideScreen, 0f);
                break;
            case 180:
                // Uses the same vertical placement as orientation 0.
                position.set(0f,
                        Math.min(topYPosition
                        - spaceFromEdge, mViewSize.height / 2.0f - previewRect.top
                        - spaceFromEdge), 0f);
                break;
            case 270:
                // Pro-family modes centre it below the top bar only; other modes mirror the 90
                // case against the right edge.
                if (SettingsHelper.isProFamilyMode()) {
                    position.set(0f,
                            topYPosition - spaceFromEdge, 0f);
                } else {
                    position.set(mViewSize.width / 2.0f - spaceFromEdge,
                            yOffsetIfNotWideScreen, 0f);
                }
                break;
            default:
                // Any other orientation leaves the position as created by new Vector3F().
                break;
        }

        return position;
    }
}
