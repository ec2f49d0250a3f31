/*
 * Runs a GL overlay for the select-color camera mode: a bottom edge slider that sets the
 * selective-color threshold, a centered tip text, and tap handling that turns a touch on the
 * preview into a color sample point. Camera state-machine events decide when the slider fades in,
 * fades out, hides at once or gets reset, and which selective-color settings are cleared. A
 * sampled pixel arriving through Notifier tints the slider icon and enables the slider through
 * setSelected(true). Clicking the icon or leaving the mode calls setSelected(false), which resets
 * the threshold, the pixel and the SELECTIVE_COLOR flag. Fades and the tip's rotation share one
 * AnimationTracker, and loadTextures must run before the methods that touch the textures.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Layout;
import android.util.Log;
import android.util.Range;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.SelectColorButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;

/**
 * Has three roles: a Notifier listener for the sampled pixel, the slider's drag callback, and the
 * listener for its icon clicks.
 */
public class SelectColorSliderBar extends iGlComponent implements Notifier.Listener, EdgeSliderTexture.SliderCallback,
        EdgeSliderTexture.OnIconClickListener {
    private static final String TAG = SelectColorSliderBar.class.getSimpleName();
    /**
     * Midpoint of the 0..600 slider range, and the value the threshold setting and the slider go
     * back to on every reset path.
     */
    private static final int SLIDER_START_VALUE = 300;
    private static final int SLIDER_MAX_VALUE = 600;
    private static final float SLIDER_WIDTH = 216.0f;
    private static final float SLIDER_SPACING = 32.0f;
    private static final float ICON_SPACING = 8.0f;
    private static final float TOUCH_THICKNESS = 64.0f;
    private static final float TIP_TEXT_SIZE = 14.0f;
    private static final float TIP_TEXT_MARGIN = 80.0f;
    /**
     * animateShowSlider skips work only when alpha equals this value exactly, so a fade that
     * stopped short of 1 will be run again.
     */
    private static final float ALPHA_MAX = 1.0f;
    private static final int SLIDER_INNER_BG_COLOR = CameraApp.getInstance()
            .getColor(R.color.yellow_slider_inner_bg);
    private static final int SLIDER_FILL_COLOR = CameraApp.getInstance()
            .getColor(R.color.yellow_slider_fill);
    private static final float ALPHA_SLIDER_DISABLED = 0f;
    // animation tracker key
    private static final int ANIM_FADE = 1;
    /**
     * Only the horizontal distance from mDownOrigin is tested against this value, so vertical
     * movement never turns a tap into a swipe.
     */
    private static final float DRAG_THRESHOLD = 12f;
    private static final long DURATION = 200;
    private static final long ROTATE_ANIM_DURATION = 300;
    private AnimationTracker mAnimationTracker;
    private EdgeSliderTexture mSliderTexture;
    private TextTexture mTipText;
    /**
     * Set when onRotate arrives before the textures exist; onSurfaceChanged then replays onRotate
     * with the stored mOrientation.
     */
    private boolean mDeferredRotation;

    /**
     * Tap-tracking state for getSelectiveColorRoi; mDownOrigin stays null until the first accepted
     * ACTION_DOWN.
     */
    private boolean mOnDown;
    private boolean mOnDrag;
    private PointF mDownOrigin;

    public SelectColorSliderBar(iTextureManager textureManager,
                                iRenderer renderer) {
        super(textureManager, renderer);
        mAnimationTracker = new AnimationTracker();
        mDeferredRotation = false;
        mOnDown = false;
        mOnDrag = false;
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isTexInitialized() || !mSliderTexture.isVisible()) {
            return false;
        }
        // The slider sees the event first; because of the short-circuit, the tap logic runs only
        // for events the slider did not consume.
        return mSliderTexture.onUiEvent(event) || getSelectiveColorRoi(event);
    }

    /**
     * Picks the color sample point. Only taps count, and only in MODE_SELECT_COLOR while selective color is
     * still off and inside the band from acceptClick. A horizontal move beyond DRAG_THRESHOLD
     * turns the gesture into a swipe, and its ACTION_UP is then not consumed.
     */
    private boolean getSelectiveColorRoi(final MotionEvent event) {
        // Every event, including MOVE and UP, must pass these checks by itself, so an ACTION_UP
        // outside the band returns false and leaves mOnDown unchanged.
        boolean isTouchAccepted = SettingsHelper.getCurrentMode() == SettingsManager.MODE_SELECT_COLOR
                && !SettingsManager.get(SettingsManager.SELECTIVE_COLOR).getValue()
                && acceptClick(event);

        if (!isTouchAccepted) {
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mOnDown = true;
            mOnDrag = false;
            mDownOrigin = new PointF(event.getX(), event.getY());
            return true;
        } else if (mOnDown && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: a DOWN at x=100 followed by a MOVE at x=113 gives a distance of 13, which
            // is over 12, so the gesture becomes a drag; a MOVE at x=112 gives exactly 12 and it
            // stays a tap.
            if (Math.abs(mDownOrigin.x - event.getX()) > DRAG_THRESHOLD) {
                // disable tap if swipe detected
                mOnDrag = true;
                mOnDown = false;
            }
            return true;
        } else if (!mOnDrag && event.getAction() == MotionEvent.ACTION_UP) {
            mOnDown = false;
            if (event.getPointerCount() > 0) {
                // Converts the view position into touch coordinates relative to mViewSize and
                // stores it as SELECTIVE_COLOR_ROI; the sampled color comes back through the
                // SELECTIVE_COLOR_ROI_PIXEL listener registered in loadTextures.
                PointF touchCoord = GlToolBox.convertToTouchCoords(new Vector3F(event.getX(),
                        event.getY(), 0), mViewSize);
                SettingsManager.set(SettingsManager.SELECTIVE_COLOR_ROI, touchCoord);
            }
            return true;
        }
        return false;
    }

    private EdgeSliderTexture buildSelectColorSlider() {
        // The slider is bottom-aligned with a 0..600 range and shows only its caret. Its icon is a
        // SelectColorButtonTexture whose clicks go to onIconClick, and drag values go to
        // dragUpdate.
        EdgeSliderTexture.Builder builder = new EdgeSliderTexture.Builder(EdgeSliderTexture.Alignment.BOTTOM, mViewSize);
        builder.setValueRange(new Range<>(0, SLIDER_MAX_VALUE));
        builder.setSliderWidth(SLIDER_WIDTH);
        builder.setSliderSpacing(SLIDER_SPACING);
        builder.setIconSpacing(ICON_SPACING);
        builder.setTouchThickness(TOUCH_THICKNESS);
        builder.setSliderFillColor(SLIDER_FILL_COLOR);
        builder.setSliderInnerBgColor(SLIDER_INNER_BG_COLOR);
        builder.setShowCaretOnly(true, false);
        builder.setCustomIconTexture(new SelectColorButtonTexture(mRenderer));
        builder.setClickableIcon(true, this);
        builder.setSliderCallback(this);
        return builder.build(mTextureManager, mRenderer);
    }

    @Override
    protected boolean loadTextures() {
        // The threshold setting is written with the start value right before the slider receives
        // it, so both begin at 300. The slider then stays hidden until a state event shows it, and
        // the pixel listener is registered only after both textures exist.
        mSliderTexture = buildSelectColorSlider();
        mTipText = new TextTexture(mRenderer,
                CameraApp.getInstance().getString(R.string.select_color_use_tip),
                TIP_TEXT_SIZE,
                Color.WHITE,
                Color.TRANSPARENT);
        mTipText.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
        mTipText.setTextAlign(Layout.Alignment.ALIGN_CENTER);

        SettingsManager.set(SettingsManager.SELECTIVE_COLOR_THRESHOLD, SLIDER_START_VALUE);
        mSliderTexture.loadTexture();
        mSliderTexture.setValue(SLIDER_START_VALUE);
        mSliderTexture.setDisplayOrientation(mOrientation);

        mTipText.loadTexture();
        mTipText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mTipText.setDisplayOrientation(mOrientation);

        // Hidden at load; stateChanged fades the slider in once idle is entered in
        // MODE_SELECT_COLOR.
        mSliderTexture.setVisibility(false);
        Notifier.getInstance().addListener(Notifier.TYPE.SELECTIVE_COLOR_ROI_PIXEL, this);
        return true;
    }

    @Override
    protected void unloadTextures() {
        // Unregisters before unloading, so onUpdate, which does no initialization check, cannot
        // reach a texture that has already been unloaded.
        Notifier.getInstance().removeListener(Notifier.TYPE.SELECTIVE_COLOR_ROI_PIXEL, this);
        mSliderTexture.unloadTexture();
        mTipText.unloadTexture();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        // Each key listed here is handled by a branch in stateChanged; an event for a key not
        // listed never reaches it.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY,
                        ErrorState.ERROR_KEY,
                        GalleryStates.GALLERY_OPENING_KEY,
                        CameraModeSwitch.MODE_SHOW_UI_KEY,
                        CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                        CameraModeSwitch.MODE_CHANGE_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                        PhotoRollStates.PHOTO_ROLL_OPENING_KEY,
                        SettingsStates.SETTINGS_OPEN_KEY,
                        MultiShotStates.MULTI_SHOT_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The branches are tested in order and only the first match runs: leaving WAIT_LOADING is
        // handled here, while entering it is handled by a later branch.
        if (StateHelper.isEnteringIdle(event) || event.isExiting(
                CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            // The bar is shown on entering idle or leaving mode loading, and only in MODE_SELECT_COLOR
            // outside service mode.
            if (isBarSupported()) {
                animateShowSlider();
            } else {
                hideSlider();
            }

            // Outside MODE_SELECT_COLOR the selective color settings are reset only if the feature was on.
            // Deselection still runs either way.
            if (SettingsHelper.getCurrentMode() != SettingsManager.MODE_SELECT_COLOR) {
                if (SettingsManager.get(SettingsManager.SELECTIVE_COLOR).getValue()) {
                    SettingsManager.set(SettingsManager.SELECTIVE_COLOR, false);
                    SettingsManager.set(SettingsManager.SELECTIVE_COLOR_PIXEL, 0);
                    SettingsManager.set(SettingsManager.SELECTIVE_COLOR_THRESHOLD, SLIDER_START_VALUE);
                    SettingsManager.set(SettingsManager.SELECTIVE_COLOR_ROI, null);
                }
                setSelected(false);
            }
        } else if (StateHelper.isExitingIdle(event)) {
            // Leaving idle hides the slider at once, without a fade, and keeps the selection.
            hideSlider();
        } else if (event.isEntering(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            // While the mode loads, the leveler's collision check is switched off in MODE_SELECT_COLOR and
            // on otherwise.
            setLevelerVisible(!SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR));
        } else if (StateHelper.isEnteringAppClosing(event)
                || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)
                || event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                || (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)
                && SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR))
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(Main.EXIT_KEY)) {
            // MODE_CHANGE takes this branch only while the current mode is still
            // MODE_SELECT_COLOR. setSelected(false) resets the settings first, then hideSlider
            // cancels any fade and hides the slider immediately.
            setSelected(false);
            hideSlider();
        } else if (event.isEntering(GalleryStates.GALLERY_OPENING_KEY)
                || event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)
                || event.isEntering(MultiShotStates.MULTI_SHOT_KEY)) {
            // Unlike the branch above, this fades out and keeps the threshold, pixel and
            // selection, so the previous state remains when the bar is shown again.
            animateHideSlider();
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            animateHideSlider();
            // In spot color mode the threshold is copied into the single-shot bundle under
            // "LEVEL_SETTINGS". It is read from the setting, which dragUpdate keeps in step with
            // the slider.
            if (SettingsHelper.isSpotColorMode()) {
                event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT)
                        .putInt("LEVEL_SETTINGS", SettingsManager
                                .get(SettingsManager.SELECTIVE_COLOR_THRESHOLD).getValue());
            }
        }
    }

    @Override
    public boolean onPreDraw(float[] mvpMatrix, float[] texMatrix, float[] projMatrix) {
        // Animations advance before the slider's pre-draw, so this frame's alpha already reflects
        // the current fade step.
        mAnimationTracker.animationUpdate(mvpMatrix);
        mSliderTexture.onPreDraw(mvpMatrix, projMatrix);

        // Runs every frame. In MODE_SELECT_COLOR, setSelected(true) is undone on the next frame unless the
        // SELECTIVE_COLOR setting has become true.
        boolean isSelectiveColorMode = SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR);
        boolean isSelectiveColorOn = SettingsManager.get(SettingsManager.SELECTIVE_COLOR).getValue();

        if (isSelectiveColorMode && !isSelectiveColorOn) {
            setSelected(false);
        }
        return mSliderTexture.isVisible();
    }

    /**
     * Does nothing before the textures load. Passing true hides the tip, enables input and fades
     * the slider in. Passing false shows the tip, disables input, sets alpha to 0 without changing
     * visibility, and writes the start threshold, false and pixel 0 into the settings.
     */
    public synchronized void setSelected(boolean isSelected) {
        if (!isTexInitialized()) {
            return;
        }

        if (isSelected) {
            mTipText.setVisibility(false);
            mSliderTexture.setInputDisabled(false);
            animateShowSlider();
        } else {
            mTipText.setVisibility(true);
            mSliderTexture.setInputDisabled(true);
            mSliderTexture.setAlpha(ALPHA_SLIDER_DISABLED);
            mSliderTexture.setValue(SLIDER_START_VALUE);
            SettingsManager.set(SettingsManager.SELECTIVE_COLOR_THRESHOLD, SLIDER_START_VALUE);
            SettingsManager.set(SettingsManager.SELECTIVE_COLOR, false);
            SettingsManager.set(SettingsManager.SELECTIVE_COLOR_PIXEL, 0);
        }
    }

    public void setLevelerVisible(boolean show) {
        // Looks up the leveler by its draw order and does nothing if it is absent; the argument
        // goes straight to checkPassiveCollision.
        LevelerComponent leveler = (LevelerComponent)
                (mTextureManager.getComponent(DrawOrder.LEVELER));
        if (leveler != null) {
            if (Util.DEBUG) {
                Log.d(TAG, "setLevelerVisible " + show);
            }
            leveler.checkPassiveCollision(show);
        }
    }

    @Override
    public void onDraw(float[] mvpMatrix, float[] texMatrix, float[] projMatrix) {
        mSliderTexture.draw(mvpMatrix, projMatrix);
        mTipText.draw(mvpMatrix, projMatrix);
    }

    @Override
    public void onSurfaceChanged(PreviewSize surfaceSize, PreviewSize size) {
        if (!isTexInitialized()) {
            return;
        }
        // Replays a rotation that arrived before the textures loaded, now that the slider and the
        // tip text exist.
        if (mDeferredRotation) {
            mDeferredRotation = false;
            onRotate(mOrientation);
        }
        // The tip's vertical position is the layout's text prompt Y scaled by the surface density.
        mTipText.setPostTranslation(0f, LayoutManager.getTextPromptY() * mRenderer.getSurfaceDensity(), 0f);
        // Text containing right-to-left characters is left without a wrap width. Otherwise the
        // wrap width is the view width minus 80 on each side; for example, a width of 1080 gives
        // 920.
        if (mTipText.getText() != null && !Util.containsRtlChar(mTipText.getText())) {
            mTipText.setWordWrapWidth((int) (mViewSize.width - 2 * TIP_TEXT_MARGIN));
        }
    }

    @Override
    public void onRotate(int orientation) {
        // super.onRotate runs before the guard, so a deferred rotation is replayed later from
        // mOrientation.
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            mDeferredRotation = true;
            return;
        }

        // The slider's orientation is set directly, while the tip text turns through an animation.
        mSliderTexture.setDisplayOrientation(orientation);
        applyRotationAnimation(orientation);
    }

    private synchronized void animateShowSlider() {
        if (!isTexInitialized()) {
            return;
        }
        // A slider that is already fully shown needs no fade. A hidden one starts from 0. A
        // visible one caught mid-fade, for example at 0.4 during a fade-out, fades from 0.4 to 1.
        if (mSliderTexture.isVisible() && mSliderTexture.getAlpha() == ALPHA_MAX) {
            return;
        }
        if (!mSliderTexture.isVisible()) {
            mSliderTexture.setAlpha(ALPHA_SLIDER_DISABLED);
        }
        mAnimationTracker.cancelAnimations();
        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility and input are switched on when the fade starts, not when it is
                // created.
                mSliderTexture.setInputDisabled(false);
                mSliderTexture.setVisibility(true);
                mRenderer.requestRenderContinuously(SelectColorSliderBar.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On normal completion, the icon is re-tinted with the stored pixel; 0 is the
                // value every reset path writes, so it leaves the tint unchanged.
                if (!animation.isCanceled()) {
                    int seedPixel = SettingsManager.get(SettingsManager.SELECTIVE_COLOR_PIXEL)
                            .getValue();
                    if (seedPixel != 0) {
                        ((SelectColorButtonTexture) mSliderTexture.getIconTexture())
                                .setBackgroundColor(seedPixel);
                    }
                }
                // Both show and hide fades switch rendering back to on-demand when they end,
                // including when canceled, undoing the continuous rendering set at their start.
                mRenderer.requestRenderWhenDirty(SelectColorSliderBar.this);
            }
        }, DURATION, mSliderTexture.getAlpha(), ALPHA_MAX, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_FADE);
    }

    private synchronized void animateHideSlider() {
        if (!isTexInitialized() || !mSliderTexture.isVisible()) {
            return;
        }
        mAnimationTracker.cancelAnimations();
        // Input is disabled at once rather than when the animation starts, so touches during the
        // fade-out are ignored.
        mSliderTexture.setInputDisabled(true);
        FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(SelectColorSliderBar.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A canceled fade-out leaves the slider visible, which lets a following fade-in
                // continue from the current alpha.
                if (!animation.isCanceled()) {
                    mSliderTexture.setVisibility(false);
                }
                mRenderer.requestRenderWhenDirty(SelectColorSliderBar.this);
            }
        }, DURATION, mSliderTexture.getAlpha(), ALPHA_SLIDER_DISABLED, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mSliderTexture, mOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_FADE);
    }

    public synchronized void hideSlider() {
        if (!isTexInitialized()) {
            return;
        }
        // Has no animation, unlike animateHideSlider: any running fade is canceled and the slider
        // is hidden at alpha 0 straight away.
        mAnimationTracker.cancelAnimations();
        mSliderTexture.setVisibility(false);
        mSliderTexture.setAlpha(ALPHA_SLIDER_DISABLED);
    }

    private boolean isBarSupported() {
        // Service mode disables the bar even in MODE_SELECT_COLOR.
        return !SettingsHelper.isServiceMode() &&
                (SettingsHelper.isCurrentMode(SettingsManager.MODE_SELECT_COLOR));
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object value) {
        // The cast comes before the type check, so the value must be an Integer. Only
        // SELECTIVE_COLOR_ROI_PIXEL is registered, and only while the textures are loaded.
        int color = (int) value;
        if (type == Notifier.TYPE.SELECTIVE_COLOR_ROI_PIXEL) {
            ((SelectColorButtonTexture) mSliderTexture.getIconTexture()).setBackgroundColor(color);
            // After a color is picked, the slider is enabled and the leveler's passive collision
            // check is switched back on.
            setSelected(true);
            setLevelerVisible(true);
        }
    }

    private boolean acceptClick(MotionEvent event) {
        float pixelDensity = mRenderer.getSurfaceDensity();
        Rect previewRect = CameraApp.getInstance().getPreviewRect();
        // The comparisons below treat a larger y as higher, with values measured from the view's
        // middle. Example: for a height of 2000 and a preview rect from 200 to 1800, the preview
        // gives a ceiling of 800 and a floor of -800; the top bar and the modes slider can only
        // narrow that band.
        float uiCeiling = Math.min(SettingTopBar.getBottomYPosition(mRenderer, mViewSize), mViewSize.height / 2f - previewRect.top);
        float uiFloor = Math.max(ModesSliderTexture.getTopYPosition(pixelDensity, mViewSize.height), mViewSize.height / 2f - previewRect.bottom);

        // Both bounds are exclusive, so a touch exactly on the ceiling or the floor is rejected.
        return event.getY() < uiCeiling && event.getY() > uiFloor;
    }

    private void applyRotationAnimation(int rotation) {
        // Turns the tip the short way round. From 270 to 0, the delta of -270 becomes 90 and the
        // target becomes 360. From 0 to 270, the delta of 270 is over 180 and becomes -90, so the
        // target is -90.
        float fromAngle = mTipText.getPreRotation().mRot;
        float deltaAngle = rotation - fromAngle;
        if (!(deltaAngle >= 0)) {
            deltaAngle = deltaAngle + 360;
        }

        deltaAngle = deltaAngle > 180 ? deltaAngle - 360 : deltaAngle;
        float newTarget = fromAngle + deltaAngle;
        RotateAnimation rotateAnimation = new RotateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(SelectColorSliderBar.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end, the pre-rotation is set to the requested angle, so an end value such
                // as 360 is stored as 0.
                mTipText.setPreRotation(rotation, 0, 0, 1f);
                mRenderer.requestRenderWhenDirty(SelectColorSliderBar.this);
            }
        }, ROTATE_ANIM_DURATION, fromAngle, newTarget, Animation.RepeatMode.RESTART, 0);
        rotateAnimation.startAnimation(mTipText, rotation);
        // Keyed by the tip text's hash code, separate from ANIM_FADE, so rotations and fades are
        // tracked under different keys.
        mAnimationTracker.addAnimation(rotateAnimation, mTipText.hashCode());
    }

    @Override
    public void dragUpdate(int progressValue) {
        // Stores the raw slider progress, which lies in the 0..600 range set in
        // buildSelectColorSlider.
        SettingsManager.set(SettingsManager.SELECTIVE_COLOR_THRESHOLD, progressValue);
    }

    @Override
    public void onIconClick() {
        // A click on the icon clears the selection, which resets the settings and disables the
        // slider, and switches the leveler's passive collision check off.
        setSelected(false);
        setLevelerVisible(false);
    }
}
