/*
 * Draws the angle-switch button as a GL texture and drives its visibility from camera
 * state-machine transitions. loadTextures creates the texture, places it, hides it and installs a
 * fade collision policy. stateChanged shows the button on entering idle (if settings allow it),
 * fades it out for an angle-switch mode change, and hides it when entering the busy or overlay
 * states it listens for. Each time mode loading finishes, it is repositioned and may refresh its
 * buttons. Its position depends on the display orientation, the screen density, the renderer's
 * non-widescreen offset and the height of the settings top bar.
 */
package com.motorola.camera.ui.widgets.gl;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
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
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.AngleSwitchTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

public class AngleSwitchComponent extends iGlComponent {
    private static final String TAG = AngleSwitchComponent.class.getSimpleName();

    private AngleSwitchTexture mTexture;
    /**
     * Latest alpha applied by the fade collision policy, starting at MAX_ALPHA; it is re-applied
     * as the texture's maximum alpha on each idle entry, so a fade set earlier still holds when
     * the button is shown again.
     */
    private float mMaxAlpha = MAX_ALPHA;

    private static final float MAX_ALPHA = 1.0f;
    private static final float TEXTURE_PADDING = 12.0f;

    /**
     * Hooks for the collision policy: applyAlpha both records the alpha for later idle entries and
     * applies it now, and setClickEnable toggles touch on the texture; all three dereference
     * mTexture, so the policy is only installed after the texture exists.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy =
            new FadeCollisionPolicy() {
                @Override
                protected void applyAlpha(float alpha) {
                    mMaxAlpha = alpha;
                    mTexture.setAlpha(alpha);
                }

                @Override
                protected Texture getTexture() {
                    return mTexture;
                }

                @Override
                protected void setClickEnable(boolean enableClick) {
                    mTexture.setEnable(enableClick);
                }
            };
    /**
     * Density read once from the renderer; it scales TEXTURE_PADDING, e.g. 12 at density 3.0 gives
     * 36.
     */
    private float mDensity;

    public AngleSwitchComponent(
            iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    public boolean onUiEvent(MotionEvent e) {
        // Touches are refused (false, not consumed) until the texture is loaded, which avoids
        // touching a null texture.
        return (isTexInitialized() && mTexture.onUiEvent(e));
    }

    @Override
    protected boolean loadTextures() {
        // Order matters: getTexturePosition reads this texture's orientation and layout size, so
        // the texture must be created and loaded first; it starts hidden and only an idle entry
        // shows it.
        mTexture = new AngleSwitchTexture(this.mRenderer, this);
        mTexture.loadTexture();
        mTexture.setDisplayOrientation(this.mOrientation);
        mTexture.setPostTranslation(getTexturePosition());
        mTexture.hide();
        setCollisionPolicy(mFadeCollisionPolicy);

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

    // State observer [start]
    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // The list covers every key that stateChanged tests, including MODE_WAIT_LOADING_KEY,
        // whose exit triggers repositioning.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY, ErrorState.ERROR_KEY,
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
                        TopBarStates.TOP_BAR_KEY, MultiShotStates.MULTI_SHOT_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        VideoStates.VIDEO_START_CAPTURE_KEY).build();
    }

    @Override
    public synchronized void stateChanged(
            ChangeEvent<StateKey, FsmContext> event) {
        // Transitions that arrive before textures load are ignored; the next idle entry sets the
        // correct state.
        if (!isTexInitialized()) {
            return;
        }
        if (StateHelper.isEnteringIdle(event)) {
            // Restore the collision alpha before deciding visibility, since hiding elsewhere does
            // not change mMaxAlpha.
            mTexture.setMaxAlpha(mMaxAlpha);

            if (SettingsHelper.isAngleButtonAllowed()) {
                mTexture.show();
                mTexture.setEnable(true);
            } else {
                mTexture.hide();
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(),
                        Constants.UseCase.ANGLE_SWITCH)) {
            // Clicks are disabled before the hide animation starts, so the button can't be tapped
            // again while the angle switch it started is still running.
            mTexture.setEnable(false);
            mTexture.animateHide();
        } else {
            // Entering any of the listed states hides the button; all other transitions go on to
            // the mode-loading check below.
            if (!StateHelper.isEnteringAppClosing(event)
                    && !event.isEntering(StateHelper.getFirstUseKeys())
                    && !event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                    && !event.isEntering(
                    CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                    && !event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                    && !event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                    && !event.isEntering(PanoShotStates.PS_CAPTURE_KEY)
                    && !event.isEntering(
                    PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                    && !event.isEntering(
                    GalleryStates.GALLERY_OPENING_KEY)
                    && !event.isEntering(
                    PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                    && !event.isEntering(
                    ProWheelStates.PRO_WHEEL_IDLE_KEY)
                    && !event.isEntering(ErrorState.ERROR_KEY)
                    && !event.isEntering(Main.EXIT_KEY)
                    && !event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                    && !event.isEntering(
                    VideoStates.VIDEO_START_CAPTURE_KEY)
                    && !event.isEntering(
                    SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                    && !event.isEntering(
                    SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                    && !event.isEntering(TopBarStates.TOP_BAR_KEY)) {
                if (event.isExiting(
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
                    // Once mode loading ends, the layout may differ, so the position is
                    // recomputed; the buttons are refreshed only for angle, camera, mode or mono
                    // switch use cases.
                    mTexture.setPostTranslation(getTexturePosition());
                    if (CameraModeSwitch.isUseCase(event.getContext(),
                            Constants.UseCase.ANGLE_SWITCH)
                            || CameraModeSwitch.isUseCase(event.getContext(),
                            Constants.UseCase.CAMERA_SWITCH)
                            || CameraModeSwitch.isUseCase(event.getContext(),
                            Constants.UseCase.MODE_SWITCH)
            	            || CameraModeSwitch.isUseCase(event.getContext(),
								Constants.UseCase.MONO_SWITCH)) {
                        mTexture.updateButtons();
                    }
                }
            } else {
                mTexture.hide();
            }
        }
    }
    // State observer [end]

    @Override
    public boolean onPreDraw(float[] view, float[] proj, float[] model) {
        // Reports whether the texture is visible after its pre-draw update.
        mTexture.onPreDraw(view, model);
        return mTexture.isVisible();
    }

    @Override
    public void onDraw(float[] view, float[] proj, float[] model) {
        mTexture.draw(view, model);
    }

    @Override
    public void onSurfaceChanged(PreviewSize screenSize, PreviewSize previewSize) {
        // A surface change reuses the rotation path, so the position is recomputed from the new
        // view size at the current orientation.
        onRotate(this.mOrientation);
    }

    @Override
    public void onRotate(int orientation) {
        // The base rotation handling runs before the initialization check, so it still takes
        // effect when no texture is loaded.
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        mTexture.setPostTranslation(getTexturePosition());
    }

    public boolean isVisible() {
        return mTexture.isVisible();
    }

    public Vector3F getAngleSwitchButtonPosition() {
        Vector3F position = getTexturePosition();
        // Shifts the texture position on z by half the layout height, e.g. a 120-high layout adds
        // 60.
        position.add(0.0f, 0.0f, mTexture.getLayoutSize().y / 2.0f);
        return position;
    }

    private Vector3F getTexturePosition() {
        // Setting the orientation first makes the layout size read below match the current
        // orientation.
        mTexture.setDisplayOrientation(this.mOrientation);

        float yOffset = mRenderer.getYOffsetIfNotWideScreen();
        float layoutHeight = mTexture.getLayoutSize().y;
        // Distance of the button centre from an edge: half the layout height plus the scaled
        // padding, e.g. 120/2 + 12*3.0 = 96.
        float buttonVerticalPosition = (layoutHeight / 2.0f)
                + (TEXTURE_PADDING * mDensity);

        // The cast requires the component at SETTING_CONTROLS to be a SettingTopBar.
        SettingTopBar settingTopBar = (SettingTopBar)
                mTextureManager.getComponent(DrawOrder.SETTING_CONTROLS);
        // With the origin at the view centre, this is the y of the top bar's lower edge, e.g.
        // 1920/2 - 200 = 760.
        float settingsHeightVisible =
                (mViewSize.height / 2.0f) - (settingTopBar.getLayoutSize().y);

        Vector3F position = new Vector3F();
        switch (mOrientation) {
            case 90:
                // At 90 degrees the button sits inset from the left edge by
                // buttonVerticalPosition, shifted by yOffset.
                position.set(-(mViewSize.width / 2.0f) + buttonVerticalPosition,
                        yOffset, 0);
                break;
            case 270:
                // At 270 degrees, pro photo mode places the button below the settings bar, as in
                // 0/180; otherwise it sits inset from the right edge.
                if (SettingsHelper.isProPhotoMode()) {
                    // Position the button just below the settings.
                    position.set(0, (settingsHeightVisible - buttonVerticalPosition), 0);
                } else {
                    position.set(
                            (mViewSize.width / 2.0f) - buttonVerticalPosition,
                            yOffset, 0);
                }
                break;
            case 0:
            case 180:
                // Position the button just below the settings.
                position.set(0, (settingsHeightVisible - buttonVerticalPosition), 0);
                break;
            // Other angles leave the vector as the constructor built it.
            default:
                break;
        }

        return position;
    }
}
