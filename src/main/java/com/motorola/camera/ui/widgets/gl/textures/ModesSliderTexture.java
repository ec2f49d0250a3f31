/*
 * Draws the camera's mode slider: a row of video, photo, mode and menu buttons in a layout
 * texture, plus a mode label, a camera label and a thin top line above it. Taps go through
 * onUiEvent to the layout, then onItemClick picks a mode switch from the tapped button and the
 * slider's current page. Mode-change code calls updateSliderPosText, animateMoveSlider and
 * animateMenuAndModeBtn to move the slider, pick the selected button and fade the labels. Each
 * animation is kept in one AnimationTracker keyed by an ANIM_ id, and keeps the renderer in
 * continuous mode through a shared set of render contexts. setSize must run before any call that
 * reads the slider positions.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.mode.ModeChangeHelper;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ModeSliderComponent;
import com.motorola.camera.ui.widgets.gl.SettingTopBar;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.modes.ButtonCell;
import com.motorola.camera.ui.widgets.gl.textures.modes.ModeLayoutTexture;
import com.motorola.camera.ui.widgets.gl.textures.modes.TableRow;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class ModesSliderTexture extends AnimatedButtonTexture {
    private static final String TAG = ModesSliderTexture.class.getSimpleName();
    /**
     * Page positions of the slider, built in setSize from the view size and density; they stay
     * null until then, and onItemClick and the animations compare mSliderPos against them with
     * equals.
     */
    private Vector3F SLIDER_LEFT, SLIDER_MIDDLE, SLIDER_RIGHT;
    /**
     * Width of one button cell in dp; it is also the distance between slider pages and the
     * distance the menu and mode buttons slide.
     */
    private static final int SLIDER_OFFSET_X = 48;
    private static final int SLIDER_SIZE = 40;
    private static final int LINE_WIDTH = 56;
    private static final int TOP_LINE_HEIGHT = 2;

    public static final int SLIDER_Y = 168;
    public static final int SLIDER_LARGE_WITH_TSB_Y = 192;
    public static final int SLIDER_LARGE_WITH_TSB_Y_229 = 236;
    private static final int SLIDER_GAP = 8;
    private static final int LABEL_MARGIN_BOTTOM = 120;
    private static final int LABEL_MARGIN_RIGHT = 64;
    /**
     * Keys for mAnimationTracker and render contexts for requestRenderContinuously; ANIM_ROTATE is
     * used only as a tracker key and ANIM_ROTATION only as a render context.
     */
    private static final int ANIM_MOVE = 0x01;
    private static final int ANIM_REMOVE = 0x02;
    private static final int ANIM_ROTATE = 0x03;
    private static final int ANIM_TEXT = 0x04;
    private static final int ANIM_TEXT_HIDE = 0x05;
    private static final int ANIM_ROTATION = 0x06;
    /**
     * Used by animateHideModeText to scale a vertical offset, in dp.
     */
    private static final int SLIDER_MOVE = 15;
    /**
     * Guards mRenders and the renderer mode switch, so that adding or removing a context and
     * picking the render mode happen as one step.
     */
    private final Object mLocked = new Object();

    private ButtonCell mVideoBtn;
    private ButtonCell mPhotoBtn;

    private ButtonCell mModeBtn;
    private ButtonCell mMenuBtn;
    /**
     * Current slider translation, taken from mSlider in setSize; only its x is changed to move
     * between SLIDER_LEFT, SLIDER_MIDDLE and SLIDER_RIGHT.
     */
    private Vector3F mSliderPos;
    private final ModeLayoutTexture mSlider;
    private TableRow mRows;
    private FrameTexture mTopLine;
    private TextTexture mModeText;
    private TextTexture mCameraText;
    private PreviewSize mViewSize;
    private float mDensity;
    // these are render contexts who have requested an animation.
    private Set<Integer> mRenders = Collections
            .newSetFromMap(new WeakHashMap<Integer, Boolean>());
    /**
     * Holds each running animation under its ANIM_ key, so hideModeText can cancel the label
     * animations and the hide animation can check whether a show animation is running.
     */
    private AnimationTracker mAnimationTracker;

    @Override
    protected Trigger getButtonEvent(long upTime, long downTime) {
        // Returns no trigger; taps act through the slider layout and onItemClick instead.
        return null;
    }

    public ModesSliderTexture(iTextureManager textureManager,
            iRenderer renderer, iGlComponent component) {
        super(renderer, component);
        mSlider = new ModeLayoutTexture(textureManager, renderer, component,
                true);
        mSlider.setBackgroundColor(0);
        mAnimationTracker = new AnimationTracker();

        // Read once here; every dp constant in this class is multiplied by it.
        mDensity = mRenderer.getSurfaceDensity();

        initModesSlider();
    }

    public ModeLayoutTexture getSlider() {
        return mSlider;
    }

    private void initModesSlider() {
        mTopLine = new FrameTexture(mRenderer, GlToolBox.Color.PRIMARY, false);
        // The quad is scaled by half sizes, so the line is LINE_WIDTH by TOP_LINE_HEIGHT dp in
        // full.
        mTopLine.setPostScale(LINE_WIDTH * 0.5f * mDensity, TOP_LINE_HEIGHT * 0.5f
                * mDensity, 0.0f);

        // Init mode texts : mode name and selected camera
        mModeText = new TextTexture(mRenderer, null, 24,
                ModeMenuTexture.HEADER_COLOR, 0, TextTexture.SANS_SERIF_LIGHT,
                2, 2, 2, ModeMenuTexture.SHADOW_COLOR);
        mCameraText = new TextTexture(mRenderer, null, 24,
                ModeMenuTexture.CAMERA_LABEL_COLOR, 0,
                TextTexture.SANS_SERIF_LIGHT, 2, 2, 2,
                ModeMenuTexture.SHADOW_COLOR);

        // One row, SLIDER_SIZE dp high, that holds all the button cells added in layout.
        mRows = mSlider.row().height(SLIDER_SIZE).gravity(2)
                .bg(GlToolBox.Color.BLUE);

        // Mode item init
        mVideoBtn = new ButtonCell(mRenderer, mComponent, 194, 195);

        mPhotoBtn = new ButtonCell(mRenderer, mComponent, 190, 191);

        mModeBtn = new ButtonCell(mRenderer, mComponent, 190, 191);

        mMenuBtn = new ButtonCell(mRenderer, mComponent, 188, 189);

    }

    /**
     * Adds the button columns for the current launch state: one button in the video or photo
     * service launch, video and photo when accessibility is on, and video, photo and mode (plus
     * menu unless on the CLI display) otherwise. Each column is SLIDER_OFFSET_X by SLIDER_SIZE dp,
     * and the slider is marked dirty so it lays out again.
     */
    public void layout() {
        mVideoBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mPhotoBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mMenuBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        mModeBtn.setPreRotation(mDisplayOrientation, 0.0f, 0.0f, 1.0f);
        if (SettingsHelper.isVideoServiceMode()) {
            mRows.col(mVideoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        } else if (SettingsHelper.isServiceMode()
                || SettingsHelper.isInstaPrintLaunch()) {
            mRows.col(mPhotoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        } else if (CameraApp.getInstance().isAccessibilityEnabled()) {
            mRows.col(mVideoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
            mRows.col(mPhotoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
        } else {
            if (mRenderer.isCliDisplay()) {
                mRows.col(mVideoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
                mRows.col(mPhotoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
                mRows.col(mModeBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
            } else {
                mRows.col(mVideoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
                mRows.col(mPhotoBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
                mRows.col(mModeBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
                mRows.col(mMenuBtn).fixed(SLIDER_OFFSET_X, SLIDER_SIZE);
            }
        }
        mSlider.setDirty();
    }

    /**
     * Passes the new orientation to every button and label, then runs a 1040 ms animation on the
     * slider so the renderer keeps drawing while the buttons turn.
     */
    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        mVideoBtn.setDisplayOrientation(displayOrientation);
        mPhotoBtn.setDisplayOrientation(displayOrientation);
        mModeBtn.setDisplayOrientation(displayOrientation);
        mMenuBtn.setDisplayOrientation(displayOrientation);
        mModeText.setPreRotation(displayOrientation, 0.0f, 0.0f, 1.0f);
        mCameraText.setPreRotation(displayOrientation, 0.0f, 0.0f, 1.0f);

        mSlider.setDirty();

        Animation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Both the slider's own continuous request and this texture's ANIM_ROTATION
                // context are held for the whole animation and released together in
                // onAnimationEnd.
                mSlider.requestRenderContinuously(mSlider);
                requestRenderContinuously(ANIM_ROTATION);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSlider.setDirty();
                mSlider.requestRenderWhenDirty(mSlider);
                requestRenderWhenDirty(ANIM_ROTATION);
            }
        }, 1040L, 0.0f, 1f, Animation.RepeatMode.RESTART,
                0);
        animation.startAnimation(mSlider, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_ROTATE);
    }

    /**
     * Turns a tap into a mode switch. mSliderPos says which page is shown (left is the menu mode,
     * middle the photo-style mode, right video), and each branch only runs when the tapped button
     * does not already match that page. Clicks are disabled before the switch and are turned back
     * on by animateMoveSlider when it is called with endClickable true.
     */
    public void onItemClick(ButtonCell btn) {
        if (Util.DEBUG) {
            Log.d(TAG, "onItemClick");
        }
        Setting mode = SettingsManager.get(SettingsManager.MODE);
        // The modes this camera supports; used below to decide whether the middle mode is a valid
        // target.
        List<Integer> modes = mode.getAllowedSupportedValues(SettingsManager
                .getCurrentMappingCamera());
        boolean isFtm = CameraApp.getInstance().isInFirstModeTutorial();
        // The mode button only acts off the left page: it goes from the middle mode, or from video
        // when on the right, to the menu mode, dragging right.
        if (btn.equals(mModeBtn) && !mSliderPos.equals(SLIDER_LEFT)) {
            Setting settingMode = SettingsManager
                    .get(SettingsManager.FIRST_TIME_USE_EXITED_SUB_MODE);
            Boolean isFirstEntryMode = (Boolean) settingMode.getValue();
            // Marks the first entry into a sub mode; the setting is written only when it is still
            // false.
            if (!isFirstEntryMode) {
                SettingsManager.set(
                        SettingsManager.FIRST_TIME_USE_EXITED_SUB_MODE, true);
            }
            setClickable(false);
            int targetMode = mSliderPos.equals(SLIDER_MIDDLE) ? SettingsHelper
                    .getMiddleMode() : SettingsManager.MODE_VIDEO;
            Trigger.DragDirection direction = Trigger.DragDirection.RIGHT;
            ModeChangeHelper.switchMode(mRenderer, targetMode,
                    SettingsHelper.formatMacroMode(SettingsHelper.getMenuMode()), direction);
        } else if (btn.equals(mMenuBtn) && !mMenuBtn.isSelected()) {
            setClickable(false);
            int menuMode = mSliderPos.equals(SLIDER_MIDDLE) ? SettingsHelper
                    .getMiddleMode() : SettingsManager.MODE_VIDEO;
            ModeChangeHelper.switchMode(mRenderer, menuMode,
                    SettingsManager.MODE_OTHER, Trigger.DragDirection.RIGHT);
        } else if (btn.equals(mPhotoBtn) && !mSliderPos.equals(SLIDER_MIDDLE)) {
            // During the first mode tutorial the slider stays clickable.
            if (!isFtm) {
                setClickable(false);
            }
            final int currentMode = mSliderPos.equals(SLIDER_LEFT) ? SettingsHelper
                    .getMenuMode() : SettingsManager.MODE_VIDEO;
            Trigger.DragDirection dir = mSliderPos.equals(SLIDER_LEFT) ? Trigger.DragDirection.LEFT
                    : Trigger.DragDirection.RIGHT;
            // The middle mode is used only when the current camera allows it; otherwise the target
            // is MODE_PHOTO.
            int targetMode = modes.contains(SettingsHelper.getMiddleMode()) ? SettingsHelper
                    .getMiddleMode() : SettingsManager.MODE_PHOTO;
            ModeChangeHelper.switchMode(mRenderer, currentMode, targetMode,
                    dir);
        } else if (btn.equals(mVideoBtn) && !mSliderPos.equals(SLIDER_RIGHT)) {
            if (!isFtm) {
                setClickable(false);
            }
            Trigger.DragDirection dir = Trigger.DragDirection.LEFT;
            final int currentMode = mSliderPos.equals(SLIDER_MIDDLE) ? SettingsHelper
                    .getMiddleMode() : SettingsHelper.getMenuMode();
            ModeChangeHelper.switchMode(mRenderer, currentMode,
                    SettingsManager.MODE_VIDEO, dir);
        }
    }

    /**
     * Snaps the slider and the selection to match the current mode with no animation; oldMode is
     * the mode being left. Service and print launches pin the slider to the middle; the MODE_OTHER
     * cases return early and only refresh the mode button.
     */
    public synchronized void updateSliderPosText(int oldMode) {
        if (Util.DEBUG) {
            Log.d(TAG, "updateSliderPosText " + "mode="
                    + SettingsHelper.getCurrentMode() + ",menuMode="
                    + SettingsHelper.getMenuMode() + ",fromMode=" + oldMode);
        }
        int currentMode = SettingsHelper.getCurrentMode();
        int menuMode = SettingsHelper.getMenuMode();
        if (SettingsHelper.isVideoServiceMode()) {
            mVideoBtn.setSelected(true);
            // mSliderPos stays null until setSize, so the snap is skipped if this runs before the
            // first layout.
            if (mSliderPos != null) {
                mSliderPos.x = SLIDER_MIDDLE.x;
            }
            if (mSliderPos != null) {
                mSlider.setPostTranslation(mSliderPos);
            }
            updateText(SettingsManager.MODE_VIDEO);
        } else if (SettingsHelper.isServiceMode() || SettingsHelper.isInstaPrintLaunch()) {
            mPhotoBtn.setSelected(true);
            if (mSliderPos != null) {
                mSliderPos.x = SLIDER_MIDDLE.x;
            }
            if (mSliderPos != null) {
                mSlider.setPostTranslation(mSliderPos);
            }
            updateText(SettingsManager.MODE_PHOTO);
        } else {
            // When the slider is on the other-mode page the slider moves to the left and the mode
            // button shows the menu mode, without looking at the current mode.
            if (SettingsHelper.isModeSliderAtOtherMode()) {
                mModeBtn.setSelected(true);
                if (mSliderPos != null) {
                    mSliderPos.x = SLIDER_LEFT.x;
                }
                if (mSliderPos != null) {
                    mSlider.setPostTranslation(mSliderPos);
                }
                updateModeBtn(menuMode);
                return;
            }

            // Coming from MODE_OTHER forces MODE_MENU to MODE_OTHER and hides the mode button
            // without moving the slider.
            if (oldMode == SettingsManager.MODE_OTHER) {
                if (menuMode != SettingsManager.MODE_OTHER) {
                    SettingsManager.set(SettingsManager.MODE_MENU,
                            SettingsManager.MODE_OTHER);
                }
                updateModeBtn(SettingsManager.MODE_OTHER);
                return;
            }

            // Clears every selection so only the button for the page chosen below ends up
            // selected.
            selectedAll(false);
            if (SettingsHelper.isRightPageMode(currentMode)) {
                mVideoBtn.setSelected(true);
                if (mSliderPos != null) {
                    mSliderPos.x = SLIDER_RIGHT.x;
                }
                updateText(currentMode);
            } else if (SettingsHelper.isMiddlePageMode(currentMode)) {
                // MODE_PHOTO with the slider still on the left is animated back instead of
                // snapped, and returns before the snap below.
                if (currentMode == SettingsManager.MODE_PHOTO
                        && mSliderPos.x == SLIDER_LEFT.x) {
                    // slider still sits on the left page: move it back to the middle
                    animateMoveSlider(currentMode, true, false);
                    updateModeBtn(menuMode);
                    return;
                } else {
                    mPhotoBtn.setSelected(true);
                    if (mSliderPos != null) {
                        mSliderPos.x = SLIDER_MIDDLE.x;
                    }
                    updateText(currentMode);
                }
            } else if (SettingsHelper.isLeftPageMode(currentMode)) {
                // A left-page mode is saved as the menu mode so the mode button and later clicks
                // return to it.
                if (menuMode != currentMode) {
                    SettingsManager.set(SettingsManager.MODE_MENU, currentMode);
                    menuMode = currentMode;
                }
                mModeBtn.setSelected(true);
                if (mSliderPos != null) {
                    mSliderPos.x = SLIDER_LEFT.x;
                }
                updateText(currentMode);
            }
            // Applies the new x in one step; updateModeBtn then shows or hides the mode button for
            // the menu mode.
            if (mSliderPos != null) {
                mSlider.setPostTranslation(mSliderPos);
            }

            updateModeBtn(menuMode);
            mSlider.setDirty();
        }
    }

    /**
     * Sets the selected state on all four buttons; callers clear all and then select one.
     */
    private void selectedAll(boolean selected) {
        mVideoBtn.setSelected(selected);
        mPhotoBtn.setSelected(selected);
        mModeBtn.setSelected(selected);
        mMenuBtn.setSelected(selected);
    }

    /**
     * Called on ACTION_UP so no button stays drawn as pressed after the finger lifts.
     */
    private void unpressedAll() {
        mVideoBtn.setPressed(false);
        mPhotoBtn.setPressed(false);
        mModeBtn.setPressed(false);
        mMenuBtn.setPressed(false);
    }

    /**
     * Same as the three-argument form with the mode label shown.
     */
    public synchronized void animateMenuAndModeBtn(final int targetMode,
            boolean reset) {
        animateMenuAndModeBtn(targetMode, true, reset);
    }

    /**
     * Slides the menu and mode buttons over 260 ms. With reset false the value runs from
     * SLIDER_OFFSET_X*density down to 0, so the menu button slides left into place while the mode
     * button rises and its alpha goes from 0 to 1; reset true runs the other way and hides the
     * mode button. For example at density 2 the value runs from 96 to 0, and at 48 the alpha is 1
     * - 48/96 = 0.5.
     */
    public synchronized void animateMenuAndModeBtn(final int targetMode,
            boolean isShow, boolean reset) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateModeBtn toMode " + targetMode + " showLabel"
                    + isShow + " remove " + reset);
        }
        final float beginValue = reset ? 0 : SLIDER_OFFSET_X * mDensity;
        final float endValue = reset ? SLIDER_OFFSET_X * mDensity : 0;

        // The icon is set only when showing, so a button that is fading out keeps its old icon.
        if (!reset) {
            updateModeIcon(targetMode);
        }
        if (SettingsHelper.isLeftPageMode(targetMode)) {
            updateText(targetMode);
        }

        // Selection is cleared for the whole animation and restored in onAnimationEnd only when
        // the slider is on the left page.
        selectedAll(false);

        Animation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_REMOVE);
                        mModeBtn.setVisibility(true);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        mMenuBtn.moveCell(value, 0.0f);

                        mModeBtn.moveCell(0.0f, -value);
                        final Float alpha = 1 - value
                                / (SLIDER_OFFSET_X * mDensity);
                        mModeBtn.setAlpha(alpha);

                        mSlider.setDirty();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Places both cells at the exact end offset, since the last applyValue may
                        // stop short of endValue.
                        mMenuBtn.moveCell(endValue, 0.0f);
                        mModeBtn.moveCell(0.0f, -endValue);
                        mModeBtn.setAlpha(reset ? 0.0f : 1.0f);
                        mModeBtn.setVisibility(reset ? false : true);
                        requestRenderWhenDirty(ANIM_REMOVE);
                        if (mSliderPos.equals(SLIDER_LEFT)) {
                            if (!reset) {
                                mModeBtn.setSelected(true);
                            } else {
                                mMenuBtn.setSelected(true);
                            }
                            mSlider.setDirty();
                        }
                    }
                }, 260L, beginValue, endValue,
                Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mMenuBtn, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_REMOVE);

        // The label animation always starts with no delay, alongside the button slide.
        animateShowModeText(isShow, targetMode, 0);
    }

    /**
     * Adds a render context and switches the renderer to continuous drawing; each call must be
     * paired with requestRenderWhenDirty for the same context.
     */
    public void requestRenderContinuously(Integer context) {
        synchronized (mLocked) {
            mRenders.add(context);
            mRenderer.requestRenderContinuously(mComponent);
        }
    }

    /**
     * Drops one context. The renderer goes back to drawing only when dirty if no contexts remain,
     * so animations that overlap keep rendering until the last one ends.
     */
    public void requestRenderWhenDirty(Integer context) {
        synchronized (mLocked) {
            // when a context removes a request we should check if any others are
            // pending. if so we will continue rendering. if none remain, we fall
            // back to
            // the 'when dirty' condition.
            mRenders.remove(context);

            if (mRenders.isEmpty()) {
                mRenderer.requestRenderWhenDirty(mComponent);
            } else {
                mRenderer.requestRenderContinuously(mComponent);
            }
        }
    }

    /**
     * Hides the labels and the top line (alpha 0, line width scaled to 0) and cancels any show or
     * hide label animation, so a new show animation starts from a blank state.
     */
    public synchronized void hideModeText() {
        mModeText.setAlpha(0f);
        mCameraText.setAlpha(0f);
        mTopLine.setAlpha(0f);
        mTopLine.setScale(0f, 1.0f, 0f);
        mAnimationTracker.cancelAnimation(ANIM_TEXT);
        mAnimationTracker.cancelAnimation(ANIM_TEXT_HIDE);
    }

    /**
     * Only the mode label is made visible here; its alpha is left unchanged.
     */
    public synchronized void showModeText() {
        mModeText.setVisibility(true);
    }

    /**
     * Fades in the mode label and the top line; the fade starts after
     * {@code delay} animation periods.
     */
    public synchronized void animateShowModeText(final boolean isShow,
            final int mode, final int delay) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateShowModeText mode " + mode + ", showLabel : "
                    + isShow + " delay " + delay);
        }

        // Calculate the mode text horizontal bar/ text position
        hideModeText();
        // Nothing is shown on the CLI display, which leaves the labels hidden.
        if (mRenderer.isCliDisplay()) {
            return;
        }
        final Vector3F begin = mTopLine.getPostTranslation();
        // The mode label's y: halfway between the bottom of the settings top bar and the top line.
        final float endValue = (SettingTopBar.getBottomYPosition(mRenderer,
                mViewSize) + begin.y) / 2;
        float y = 0.0f;
        // calculate the camera text position
        float modeTextX = 0.0f;
        // At 90 and 270 degrees the camera label is turned, so its layout height is used as its
        // on-screen width. For example with a 1080 view, a 100 label and density 2, the x at 90 is
        // (1080 - 100)/2 - 128 = 362, and at 270 it is 128 + (100 - 1080)/2 = -362.
        if (mDisplayOrientation == 90) {
            final float cameraTextWidth = mCameraText.getLayoutSize().y;
            final float viewWidth = mViewSize.width;
            modeTextX = (viewWidth - cameraTextWidth) / 2 - LABEL_MARGIN_RIGHT
                    * mDensity;
            y = endValue;
        } else if (mDisplayOrientation == 270) {
            final float cameraTextWidth = mCameraText.getLayoutSize().y;
            final float viewWidth = mViewSize.width;
            modeTextX = LABEL_MARGIN_RIGHT * mDensity
                    + (cameraTextWidth - viewWidth) / 2;
            y = endValue;
        } else {
            // In the other orientations the camera label sits above the slider: the x of the top
            // line, and a y from the slider and label heights, the mode slider y and
            // LABEL_MARGIN_BOTTOM.
            float cameraTextHeight = mCameraText.getLayoutSize().y;
            float sliderHeight = getLayoutSize().y;
            final float viewHeight = mViewSize.height;
            modeTextX = begin.x;
            y = (sliderHeight + cameraTextHeight - viewHeight) / 2
                    + LayoutManager.getModeSliderY() * mDensity + LABEL_MARGIN_BOTTOM * mDensity;
        }
        // Upside-down display turns both labels by 180 degrees; any other orientation clears the
        // extra turn.
        if (mDisplayOrientation == 180) {
            mModeText.setPostRotation(180, 0.0f, 0.0f, 1.0f);
            mCameraText.setPostRotation(180, 0.0f, 0.0f, 1.0f);
        } else {
            mModeText.setPostRotation(0.0f, 0.0f, 0.0f, 1.0f);
            mCameraText.setPostRotation(0.0f, 0.0f, 0.0f, 1.0f);
        }
        final float cameraTextX = modeTextX;
        final float cameraTextY = y;

        final float animationEnd = delay + 1.0f;
        Animation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_TEXT);
                        Vector3F start = new Vector3F(begin);
                        mModeText.setPostTranslation(start.x, endValue, start.z);
                        mCameraText.setPostTranslation(cameraTextX, cameraTextY, start.z);
                        // The mode label is shown only when the caller asked for it, the mode is
                        // not MODE_OTHER, and the camera label is not already visible.
                        boolean isVisibility = (mode != SettingsManager.MODE_OTHER) && isShow
                                && !mCameraText.isVisible();
                        mModeText.setVisibility(isVisibility);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        // the top line is hidden while the camera text is shown
                        mTopLine.setVisibility(!mCameraText.isVisible());
                        // The first delay units of the value are a wait with no change.
                        if (value < delay) {
                            return;
                        }
                        value -= delay;

                        float alpha = value;
                        mTopLine.setAlpha(alpha);
                        mModeText.setAlpha(alpha);
                        mCameraText.setAlpha(alpha);
                        final float xValue = value;
                        mTopLine.setScale(xValue, 1.0f, 0.0f);

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        requestRenderWhenDirty(ANIM_TEXT);

                        // Ends fully opaque and full width, since the last frame may stop short of
                        // 1.
                        mTopLine.setAlpha(1.0f);
                        mModeText.setAlpha(1.0f);
                        mCameraText.setAlpha(1.0f);
                        mTopLine.setScale(1.0f, 1.0f, 0.0f);
                    }
                }, 260L * (delay + 1), 0, animationEnd,
                Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mModeText, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_TEXT);

        // MODE_OTHER never shows the label; the hide animation is queued with a delay of two
        // periods.
        if (mode == SettingsManager.MODE_OTHER) {
            animateHideModeText(2);
        }
    }

    /**
     * Shrinks the top line back to zero width over the last 260 ms period after delay periods,
     * with the same timing as animateShowModeText.
     */
    public synchronized void animateHideModeText(final int delay) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateHideModeText " + delay);
        }

        final Vector3F begin = mTopLine.getPostTranslation();
        final float endValue = SLIDER_MOVE * mDensity;
        final float animationEnd = delay + 1.0f;
        Animation animation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_TEXT_HIDE);
                    }

                    @Override
                    public void applyValue(Animation animation, float value) {
                        if (value < delay) {
                            return;
                        }
                        value -= delay;
                        // Turns the period's value into a 1-to-0 width scale for the line.
                        value = 1.0f - value;
                        Vector3F pos = new Vector3F(begin);
                        pos.add(0, value * endValue, 0);
                        mTopLine.setScale(value, 1.0f, 0.0f);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        requestRenderWhenDirty(ANIM_TEXT_HIDE);
                        // only hide the texts if no show animation is running
                        if (!mAnimationTracker.hasAnimation(ANIM_TEXT)) {
                            mTopLine.setVisibility(false);
                            mModeText.setVisibility(false);
                            mCameraText.setVisibility(false);
                            mTopLine.setAlpha(0f);
                            mModeText.setAlpha(0f);
                            mCameraText.setAlpha(0f);
                        }
                    }
                }, 260L * (delay + 1), 0, animationEnd,
                Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(mTopLine, mDisplayOrientation);
        mAnimationTracker.addAnimation(animation, ANIM_TEXT_HIDE);
    }

    /**
     * Same as the four-argument form with the mode label shown.
     */
    public synchronized void animateMoveSlider(final int targetMode,
            boolean cameraSwitch, boolean endClickable) {
        animateMoveSlider(targetMode, cameraSwitch, true, endClickable);
    }

    /**
     * Moves the slider to the page of targetMode over 260 ms: left-page modes go left, right-page
     * modes go right, and all other modes (MODE_OTHER too) go to the middle. Clicks stay off
     * during the move and come back at the end only if endClickable is true. A camera switch skips
     * the label animation.
     */
    public synchronized void animateMoveSlider(final int targetMode,
            boolean cameraSwitch, boolean isShow, boolean endClickable) {
        if (Util.DEBUG) {
            Log.d(TAG, "animateMoveSlider mode " + targetMode + " cameraSwitch "
                    + cameraSwitch + ", showLabel: " + isShow + " endClickable "
                    + endClickable);
        }

        // Start point of the move, read before mSliderPos.x is changed.
        final Vector3F begin = mSlider.getPostTranslation();

        if (SettingsHelper.isLeftPageMode(targetMode)) {
            mSliderPos.x = SLIDER_LEFT.x;
        } else if (SettingsHelper.isRightPageMode(targetMode)) {
            mSliderPos.x = SLIDER_RIGHT.x;
        } else {
            mSliderPos.x = SLIDER_MIDDLE.x;
        }

        // MODE_OTHER keeps the current label text.
        if (targetMode != SettingsManager.MODE_OTHER) {
            updateText(targetMode);
        }
        selectedAll(false);
        setClickable(false);
        final boolean click = endClickable;
        TranslateAnimation moveMode = new TranslateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        requestRenderContinuously(ANIM_MOVE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        requestRenderWhenDirty(ANIM_MOVE);
                        if (click) {
                            setClickable(true);
                        }
                        // At the end the button for the reached page is selected; on the left page
                        // that is the mode button if it is visible, otherwise the menu button.
                        if (mSliderPos.equals(SLIDER_RIGHT)) {
                            mVideoBtn.setSelected(true);
                            mSlider.setDirty();
                        } else if (mSliderPos.equals(SLIDER_MIDDLE)) {
                            mPhotoBtn.setSelected(true);
                            mSlider.setDirty();
                        } else if (mSliderPos.equals(SLIDER_LEFT)) {
                            if (mModeBtn.isVisible()) {
                                mModeBtn.setSelected(true);
                            } else {
                                mMenuBtn.setSelected(true);
                            }
                            mSlider.setDirty();
                        }
                        // Sets the exact end position, since the last animation frame may stop
                        // short of it.
                        mSlider.setPostTranslation(mSliderPos);
                    }
                }, 260L, begin, mSliderPos,
                Animation.RepeatMode.RESTART, 0);
        moveMode.startAnimation(mSlider, mDisplayOrientation);
        moveMode.setInterpolator(new LinearInterpolator());
        mAnimationTracker.addAnimation(moveMode, ANIM_MOVE);
        if (!cameraSwitch) {
            animateShowModeText(isShow, targetMode, 0);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        mSlider.setClickable(clickable);
        mSlider.setLongClickable(clickable);
        mSlider.setDraggable(clickable);
    }

    @Override
    public boolean onUiEvent(MotionEvent ev) {
        // Taps are ignored while the component is in its first tutorial unless the app's first
        // mode tutorial is running.
        boolean isFtm = CameraApp.getInstance().isInFirstModeTutorial();
        if (((ModeSliderComponent) mComponent).inFirstTutorial() && !isFtm) {
            return false;
        }
        // Only down and up reach the slider layout, so moves and cancels never start a drag or a
        // click here.
        if (ev.getAction() != MotionEvent.ACTION_UP
                && ev.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            unpressedAll();
            mSlider.setDirty();
        }
        return mSlider.onUiEvent(ev);
    }

    /**
     * With MODE_OTHER the mode button hides and the menu button shifts one cell width to fill its
     * place; any other mode resets both offsets.
     */
    public void updateModeBtn(int mode) {
        // With MODE_OTHER the mode button hides and the menu button shifts one cell width to fill
        // its place; any other mode resets both offsets.
        if (mode == SettingsManager.MODE_OTHER) {
            mModeBtn.setVisibility(false);
            mMenuBtn.moveCell(SLIDER_OFFSET_X * mDensity, 0);
            mSlider.setDirty();
            return;
        }

        updateModeIcon(mode);
        mMenuBtn.moveCell(0, 0);
        mModeBtn.moveCell(0, 0);
        mModeBtn.setVisibility(true);
        mModeBtn.setAlpha(1.0f);
        mSlider.setDirty();
    }

    /**
     * Finds mode in the MODE setting's values and, if it is there, in the MODE_SLIDER setting's
     * values. The matching index picks the normal and selected icons, so the slider values and
     * both icon lists must be in the same order. A mode missing from either list leaves the icon
     * unchanged.
     */
    public void updateModeIcon(int mode) {
        Setting modeSetting = SettingsManager.get(SettingsManager.MODE);
        Setting slideModeSetting = SettingsManager
                .get(SettingsManager.MODE_SLIDER);
        List<Integer> modes = modeSetting.getAllowedValues();
        List<Integer> slideModes = slideModeSetting.getAllowedValues();
        List<Integer> slideModeResources = slideModeSetting.getAllowedIcons();
        List<Integer> slideModeSelectedResources = slideModeSetting
                .getAllowedSelectedIcons();
        for (int i = 0; i < modes.size(); i++) {
            int m = modes.get(i);
            if (m == mode) {
                for (int j = 0; j < slideModes.size(); j++) {
                    if (slideModes.get(j) == mode) {
                        mModeBtn.updateButtonRes(
                                slideModeResources.get(j),
                                slideModeSelectedResources.get(j));
                        break;
                    }
                }
                break;
            }
        }

    }

    /**
     * Sets the camera label text and visibility; animateShowModeText reads this visibility to
     * decide whether to show the mode label.
     */
    public void updateCameraText(String camera, boolean visible) {
        mCameraText.setText(camera);
        mCameraText.setVisibility(visible);
    }

    /**
     * Looks up mode in the MODE setting's values and uses the string at the same index. The
     * PANORAMA label is replaced on the front camera, and the two pro photo modes are replaced by
     * their non-pro labels. The label is re-rendered only when the text changes, and a mode that
     * is not listed leaves it as it is.
     */
    public void updateText(int mode) {
        Setting modeSetting = SettingsManager.get(SettingsManager.MODE);
        List<Integer> modeTitles = modeSetting.getAllowedStrings();
        List<Integer> modes = modeSetting.getAllowedValues();
        for (int i = 0; i < modes.size(); i++) {
            int m = modes.get(i);
            if (m == mode) {
                int strId = modeTitles.get(i);
                String modeTitle = CameraApp.getInstance().getString(strId);
                // Some modes show the label of another mode.
                if (modes.get(i) == SettingsManager.MODE_PANORAMA
                        && SettingsManager.isCurrentFrontCamera()) {
                    modeTitle = CameraApp.getInstance().getString(
                            modeSetting.getString(SettingsManager.MODE_LENOVO_SELFIE));
                } else if (modes.get(i) == SettingsManager.MODE_PHOTO_PRO) {
                    modeTitle = CameraApp.getInstance().getString(
                            modeSetting.getString(SettingsManager.MODE_PHOTO));
                } else if (modes.get(i) == SettingsManager.MODE_PHOTO_MACRO_PRO) {
                    modeTitle = CameraApp.getInstance().getString(
                            modeSetting.getString(SettingsManager.MODE_PHOTO_MACRO));
                }
                if (mModeText.getText() == null || !mModeText.getText().equals(modeTitle)) {
                    mModeText.setText(modeTitle);
                }
                break;
            }
        }
    }

    @Override
    public void loadTexture() {
        super.loadTexture();
        // Adds the button columns before the slider texture loads.
        layout();
        mModeText.loadTexture();
        mModeText.setVisibility(false);
        mCameraText.loadTexture();
        mCameraText.setVisibility(false);
        mSlider.loadTexture();
        mTopLine.loadTexture();
        mTopLine.setVisibility(false);
        // The position and text update is posted to the GL thread, where the slider is made
        // visible only after its page and selection are set.
        mRenderer.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                updateSliderPosText(SettingsHelper.getCurrentMode());
                mSlider.setVisibility(true);
            }
        });
        // ensure we reset when reloading.
        mRenders.clear();
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();
        mModeText.unloadTexture();
        mCameraText.unloadTexture();
        mSlider.unloadTexture();
        mTopLine.unloadTexture();
    }

    @Override
    public synchronized void setVisibility(boolean visibility) {
        super.setVisibility(visibility);
        mSlider.setVisibility(visibility);
    }

    /**
     * Steps all tracked animations before the children compute their matrices, so each frame draws
     * the newest values.
     */
    @Override
    public void onPreDraw(float[] view, float[] proj) {
        super.onPreDraw(view, proj);
        mAnimationTracker.animationUpdate(view);
        mModeText.onPreDraw(view, proj);
        mCameraText.onPreDraw(view, proj);
        mTopLine.onPreDraw(view, proj);
        mSlider.onPreDraw(view, proj);
    }

    @Override
    protected void onDrawFbo(float[] view, float[] proj) {
        mSlider.onDrawFbo(view, proj);
    }

    /**
     * The slider is drawn last, over the labels and the top line.
     */
    @Override
    protected void onDraw(float[] view, float[] proj) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, view);
        mModeText.draw(view, proj);
        mCameraText.draw(view, proj);
        mTopLine.draw(view, proj);
        mSlider.draw(view, proj);
    }

    /**
     * The texture's alpha is pushed to the slider, top line and both labels, which overrides any
     * label fade in progress.
     */
    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mSlider.setAlpha(alpha);
        mTopLine.setAlpha(alpha);
        mModeText.setAlpha(alpha);
        mCameraText.setAlpha(alpha);
    }

    /**
     * Position and size come from the slider layout, so callers outside this class place the
     * widget by the slider.
     */
    @Override
    public Vector3F getPostTranslation() {
        return mSlider.getPostTranslation();
    }

    @Override
    public PointF getLayoutSize() {
        return mSlider.getLayoutSize();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Sizes the slider to the view width and places it. The slider is shifted +24 dp with
     * accessibility on, -24 dp in normal launches, and not at all in service, print or CLI
     * launches; the left and right pages sit SLIDER_OFFSET_X dp on either side of that. For
     * example at density 2 in a normal launch the middle is at x -48, left at 48 and right at
     * -144.
     */
    public void setSize(PreviewSize viewSize) {
        mViewSize = viewSize;
        mSlider.setSize(viewSize.width, SLIDER_SIZE * mDensity);
        float modeSliderY = LayoutManager.getModeSliderY();
        // Top line y: one dp below where getTopYPosition places the slider top.
        float yBy2 = -viewSize.height / 2.0f + (modeSliderY + 24.0f - 1.0f)
                * mDensity;
        float xAxis;
        if (SettingsHelper.isVideoServiceMode() || SettingsHelper.isServiceMode() ||
                SettingsHelper.isInstaPrintLaunch() || SettingsHelper.isCurrentDisplayCli()) {
            xAxis = 0;
        } else if (CameraApp.getInstance().isAccessibilityEnabled()) {
            xAxis = 24 * mDensity;
        } else {
            xAxis = -24 * mDensity;
        }
        mSlider.setPostTranslation(xAxis, -viewSize.height / 2.0f + modeSliderY
                * mDensity, 0.0f);

        // The middle page is the starting position set just above.
        mSliderPos = mSlider.getPostTranslation();
        SLIDER_LEFT = new Vector3F(xAxis + SLIDER_OFFSET_X * mDensity,
                mSliderPos.y, 0);
        SLIDER_MIDDLE = new Vector3F(mSliderPos);
        SLIDER_RIGHT = new Vector3F(xAxis - SLIDER_OFFSET_X * mDensity,
                mSliderPos.y, 0);

        mTopLine.setPostTranslation(0, yBy2, 0.0f);

    }

    /**
     * Bottom edge of the top line: its center y minus half its layout height.
     */
    public float getSliderTop() {
        float y = mTopLine.getPostTranslation().y;
        float h = mTopLine.getLayoutSize().y;
        return y - h / 2;
    }

    /**
     * Gives the slider's top y with no instance: half the view height below center, then the mode
     * slider y plus 24 dp.
     */
    public static float getTopYPosition(float density, float viewHeight) {
        float y = -viewHeight / 2.0f
                + (LayoutManager.getModeSliderY() + 24.0f) * density;
        return y;
    }

    /**
     * One button cell's width in pixels, the same distance the menu button shifts when the mode
     * button hides.
     */
    public float getModeListIconOffset() {
        return ModesSliderTexture.SLIDER_OFFSET_X * mDensity;
    }

    public boolean getModeBtnVisible() {
        return mModeBtn.mVisible;
    }

    public boolean isMenuBtnSelected() {
        return mMenuBtn.isSelected();
    }
}
