/*
 * Shows the camera's tutorial overlays and the pulsing mode-info button on top of the preview,
 * using one shared set of GL textures. stateChanged picks an array of ScreenConfig entries for
 * each tutorial state, and show() routes the current entry to a dialog, launch or full-screen
 * layout that sets visibility, text and positions. Taps reach singleTap, which clears that
 * screen's first-time setting and advances mCurrentScreenIdx until the array runs out and
 * HELP_COMPLETE is dispatched. Back-key and drag reentries move the same index. loadTextures must
 * run before show, which otherwise just reports completion.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.util.Range;
import android.view.MotionEvent;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.FirstUseStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.fsm.camera.states.runnables.guards.DragOrientationGuardRunnable;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.ScaleAnimation;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedBitmapTexture;
import com.motorola.camera.ui.widgets.gl.textures.AnimatedButtonTexture;
import com.motorola.camera.ui.widgets.gl.textures.DrawableSprites;
import com.motorola.camera.ui.widgets.gl.textures.DrawableTexture;
import com.motorola.camera.ui.widgets.gl.textures.EdgeSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.PaginationTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.RoiTexture;
import com.motorola.camera.ui.widgets.gl.textures.RoundedRectangleTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A GL component whose textures are all built hidden in loadTextures and released in
 * unloadTextures; the load, draw, state and show methods are synchronized on the instance, while
 * onUiEvent and onRotate are not.
 */
public class HelpScreens extends iGlComponent {
    private static final String TAG = "HelpScreens";
    /**
     * Outline width given to the button background when the surface density is below 2, set
     * together with ANTIALIAS_MIN_RADIUS in loadTextures.
     */
    private static final float ANTIALIAS_MAX_LINE = 0.050000012f;
    /**
     * Density threshold for that outline; loadTextures compares against the literal 2.0f, which
     * has the same value.
     */
    public static final float ANTIALIAS_MIN_DENSITY = 2.0f;
    private static final float ANTIALIAS_MIN_RADIUS = 0.95f;
    /**
     * Touch slop in dp for the tappable textures; loadTextures multiplies the equal literal 16.0f
     * by mDensity.
     */
    private static final int BUTTON_SLOP = 16;
    private static final int BUTTON_TEXT_COLOR = -16777216;
    private static final float BUTTON_TEXT_SIZE_SP = 16.0f;
    private static final int DESCRIPTION_COLOR = -1;
    private static final float DESCRIPTION_LINE_SPACE_MULTI = 1.5f;
    private static final float DESCRIPTION_TEXT_SIZE_SP = 16.0f;
    private static final float DESCRIPTION_Y_OFFSET_DP = 13.0f;
    /**
     * Same value as the backgroundAlpha literal used by the quick-draw popup.
     */
    private static final int DIALOG_ALPHA = 210;
    private static final int DIALOG_BUTTON_MARGIN_END = 12;
    private static final int DIALOG_BUTTON_MIN_WIDTH = 115;
    /**
     * Dialog height in dp; half of it times mDensity is the half-height used for the dialog
     * background scale and for dialog layout.
     */
    private static final float DIALOG_HEIGHT = 500.0f;
    /**
     * Length in ms of one pass of the mode-info scale pulse, which is set to repeat 4 times.
     */
    private static final long DIALOG_MODE_INFO_DURATION = 2200;
    /**
     * Sentinel for startModeInfoScaleAnim meaning stop rather than start a pulse.
     */
    private static final float DIALOG_MODE_INFO_INVALID = -1.0f;
    /**
     * Scale the mode-info pulse starts from before settling to 1.
     */
    private static final float DIALOG_MODE_INFO_SCALE = 1.25f;
    private static final float DIALOG_PADDING = 20.0f;
    private static final float DIALOG_RADIUS = 0.02f;
    /**
     * Delay between ROI demo steps; postAnimation is called with the equal literal 1000.
     */
    private static final long DRAG_FOCUS_ANIM_DELAY_MS = 1000;
    /**
     * Length of each ROI move; the animations are built with the equal literal 400.
     */
    private static final long DRAG_FOCUS_ANIM_DUR_MS = 400;
    private static final float DRAG_TRANSLATION_GAP = 16.0f;
    private static final String EMPTY = "";
    private static final float HEADER_TEXT_SIZE_SP = 24.0f;
    private static final float MODE_DESCRIPTION_PADDING = 128.0f;
    /**
     * Width of one input slice of ModeInfoInterpolator; the pulse has four slices, ending at
     * 0.544.
     */
    private static final float MODE_INFO_ANIM_ITEM = 0.136f;
    /**
     * Slope of each slice; 0.136 * 7.333 is about 0.997, so each slice spans roughly the whole
     * 0..1 output range.
     */
    private static final float MODE_INFO_ANIM_RADIO = 7.333f;
    private static final float PADDING = 32.0f;
    /**
     * Width in dp taken off the description wrap width when the ROI demo is shown, so the text
     * wraps short of the right-aligned exposure slider.
     */
    private static final float PORT_EXPOSURE_BAR_X_OFFSET_DP = 54.0f;
    /**
     * ROI demo points in dp relative to the centre; the first is the centre itself, and the ROI
     * cycles through the points in order and back to the first.
     */
    private static final PointF[] PORT_ROI_ANIM_POS_DP = {new PointF(0.0f, 0.0f), new PointF(-116.0f, 50.0f), new PointF(110.0f, 10.0f), new PointF(-61.0f, -120.0f)};
    private static final float PORT_HEADER_Y_OFFSET_DP = 72.0f;
    /**
     * Step added to mExposureValue after each ROI move; the callback adds the equal literal 6.
     */
    private static final int ROI_INCREMENT = 6;
    /**
     * Zoom value reached when a pinch demo drag covers its full distance; triggerZoom uses the
     * equal literal -100.
     */
    private static final float ZOOM_ANIM_MAX_DISTANCE = -100.0f;
    private AnimatedBitmapTexture mAnimResourceTex;
    /**
     * Holds the running ROI or mode-info animations; it is advanced from onPreDraw and cleared
     * whenever a screen is shown or help is cleaned up.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private BackgroundButtonTexture mBackgroundButtonTex;
    private FrameTexture mBackgroundTexture;
    private ButtonTextTexture mButtonTex;
    private SmallButtonTexture mCloseTex;
    /**
     * Screens of the tutorial being shown, or null when none is; mCurrentScreenIdx indexes into it
     * and is read by the tap, drag and back handlers.
     */
    private ScreenConfig[] mCurrentScreenConfig;
    private int mCurrentScreenIdx;
    private float mDensity;
    private TextTexture mDescriptionTex;
    private RoundedRectangleTexture mDialogBackgroundTexture;
    /**
     * AE compensation range read in buildExposureSlider; the ROI demo maps its counter into this
     * range.
     */
    private Range<Integer> mExposureRange;
    private EdgeSliderTexture mExposureTexture;
    /**
     * Counter driving the demo exposure value; reset when the demo animations are built and raised
     * by 6 after each step.
     */
    private int mExposureValue;
    private TextTexture mHeaderTex;
    /**
     * Schedules delayed ROI demo steps; each dialog or full-screen show removes all its pending
     * callbacks so steps of an earlier screen stop.
     */
    private Handler mHandler = new Handler();
    private boolean mIsRtl;
    private SmallButtonTexture mModeInfoTex;
    private AnimatedDragTexture mModesDragTex;
    private PaginationTexture mPagination;
    private ButtonResourceTexture mResourceTex;
    private RoiTexture mRoiTex;
    private ResourceTexture mTopBarItem;
    private ZoomAnimationCallback mZoomAnimationCallback = new ZoomAnimationCallback();

    /**
     * Translate step that also records which animation in the array to start when it ends, letting
     * the ROI demo chain steps into a loop.
     */
    private static class RoiTranslateAnimation extends TranslateAnimation {
        private final int mNextIdx;

        public RoiTranslateAnimation(Animation.AnimationCallback callback, long mDurationMillis, Vector3F fromXYZ, Vector3F toXYZ, Animation.RepeatMode repeatMode, int repeatCount, int nextIdx) {
            super(callback, mDurationMillis, fromXYZ, toXYZ, repeatMode, repeatCount);
            this.mNextIdx = nextIdx;
        }
    }

    /**
     * FIRST_TIME_LAUNCH picks the launch layout in show and makes checkDrag ignore drags;
     * FIRST_TIME_USE_MODE covers the dialog and full-screen screens.
     */
    private enum HelpScreensModes {
        FIRST_TIME_LAUNCH,
        FIRST_TIME_USE_MODE
    }

    /**
     * One constant per tutorial page; the constructor chosen by the argument types fixes the
     * layout mode, full-screen flag and content. The portrait description resources test the
     * RELIGHTING feature when the enum is first initialised, so the choice is made once per
     * process.
     */
    private enum ScreenConfig {
        /**
         * Six-argument form: full screen, FIRST_TIME_USE_MODE, a static image and no animation.
         */
        SCREEN_TAKE_PHOTO(R.string.help_header_anywhere, R.string.help_desc_anywhere, DrawableSprites.HELP_TOUCH_ANYWHERE_PORT, false, true, false),
        /**
         * Full-screen page with no image; mShowRoi makes startScreenAnimation run the moving ROI
         * and exposure slider demo.
         */
        SCREEN_DRAG_FOR_FOCUS(R.string.help_dtfe_focus_header, R.string.help_dtfe_focus_summary, DrawableSprites.INVALID_RES, true, false, false),
        SCREEN_DUAL_CAMERA_TUTORIAL_MONO(R.string.help_header_dual_mono, R.string.help_desc_dual_mono, DrawableSprites.DUAL_CAM_TUTORIAL_B_W, false, true, false),
        SCREEN_DUAL_CAMERA_TUTORIAL_PORTRAIT(R.string.help_header_dual_portrait, CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.RELIGHTING) ? R.string.help_desc_portrait_relighting : R.string.help_desc_portrait, DrawableSprites.IMG_TUTORIAL_PORTRAIT_INTRO, false, true, false),
        /**
         * Frames and durations pair by position, so the second frame shows for 200 ms; the boolean
         * after showAnim reaches the constructor that ignores it.
         */
        SCREEN_DUAL_CAMERA_TUTORIAL_SEGMENTATION(R.string.help_header_dual_segmantation, R.string.help_desc_dual_segmantation, new DrawableSprites[]{DrawableSprites.IMG_TUTORIAL_CUTOUT_01, DrawableSprites.IMG_TUTORIAL_CUTOUT_02, DrawableSprites.IMG_TUTORIAL_CUTOUT_03, DrawableSprites.IMG_TUTORIAL_CUTOUT_02}, new long[]{2000, 200, 3000, 200}, false, false, true, true),
        SCREEN_DUAL_CAMERA_TUTORIAL_PORTRAIT_RESULT(R.string.help_header_dual_portrait, R.string.help_desc_dual_portrait_result, new DrawableSprites[]{DrawableSprites.DUAL_CAM_TUTORIAL_RESULTS_01, DrawableSprites.DUAL_CAM_TUTORIAL_RESULTS_02, DrawableSprites.DUAL_CAM_TUTORIAL_RESULTS_03, DrawableSprites.DUAL_CAM_TUTORIAL_RESULTS_02, DrawableSprites.DUAL_CAM_TUTORIAL_RESULTS_03, DrawableSprites.DUAL_CAM_TUTORIAL_RESULTS_02, DrawableSprites.DUAL_CAM_TUTORIAL_RESULTS_04}, new long[]{2000, 200, 200, 200, 200, 200, 3000}, false, false, true, true),
        SCREEN_SELFIE_PORTRAIT_TUTORIAL(R.string.help_header_single_portrait, CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.RELIGHTING) ? R.string.help_desc_portrait_relighting : R.string.help_desc_portrait, DrawableSprites.IMG_TUTORIAL_PORTRAIT_SELFIE, false, true, false),
        /**
         * Eight-argument launch form: header -1, drag distance 100 dp, mode list shown, and the
         * given sprite shown as a tappable resource.
         */
        SCREEN_MODE_DRAG_TUTORIAL(R.string.help_desc_modes_list, 0.0f, true, new long[]{250, 833, 250, 333, 333}, 100, 0, DrawableSprites.IC_MODE_SLIDER_MODES, true),
        /**
         * Seven-argument launch form: 16 dp gap, 72 dp drag distance at 30 degrees, no mode list,
         * so the drag demo drives zoom through ZoomAnimationCallback.
         */
        PINCH_ZOOM_TUTORIAL(R.string.help_desc_zoom, 16.0f, false, new long[]{250, 833, 250, 333, 333}, 72, 30, true),
        /**
         * Uses the backgroundRes constructor, so the frames are set up over the given background
         * sprite.
         */
        SCREEN_CINEMAGRAPH_TUTORIAL(R.string.setting_mode_cinemagraph, R.string.help_desc_cinemagraph, new DrawableSprites[]{DrawableSprites.IMG_TUTORIAL_CINEMAGRAPH_SCREEN_01, DrawableSprites.IMG_TUTORIAL_CINEMAGRAPH_SCREEN_02, DrawableSprites.IMG_TUTORIAL_CINEMAGRAPH_SCREEN_03, DrawableSprites.IMG_TUTORIAL_CINEMAGRAPH_SCREEN_04}, new long[]{100, 100, 100, 100}, false, false, true, new DrawableSprites[]{DrawableSprites.IMG_TUTORIAL_CINEMAGRAPH_BG}),
        SCREEN_SINGLE_BOKEH_TUTORIAL(R.string.help_header_single_portrait, CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.RELIGHTING) ? R.string.help_desc_portrait_relighting : R.string.help_desc_portrait, DrawableSprites.IMG_TUTORIAL_PORTRAIT_INTRO, false, true, false),
        /**
         * Seven-argument form with isFullScreen false, so show sends it to the dialog layout.
         */
        SCREEN_VIDEO_ACTION_SHOW_TUTORIAL(R.string.mode_info_video_action_header, R.string.mode_info_video_action_desc, DrawableSprites.IMG_TUTORIAL_ACTION_CAM_01, false, true, false, false),
        /**
         * Nine-argument form with isFullScreen false and no background, also shown as a dialog;
         * its seven frames pair with the seven durations.
         */
        SCREEN_VIDEO_ACTION_SWITCH_TUTORIAL(R.string.mode_info_video_switch_header, R.string.mode_info_video_switch_desc, new DrawableSprites[]{DrawableSprites.IMG_TUTORIAL_ACTION_CAM_02A, DrawableSprites.IMG_TUTORIAL_ACTION_CAM_02B, DrawableSprites.IMG_TUTORIAL_ACTION_CAM_02D, DrawableSprites.IMG_TUTORIAL_ACTION_CAM_02C, DrawableSprites.IMG_TUTORIAL_ACTION_CAM_02D, DrawableSprites.IMG_TUTORIAL_ACTION_CAM_02B, DrawableSprites.IMG_TUTORIAL_ACTION_CAM_02A}, new long[]{1000, 100, 100, 2000, 100, 100, 1000}, false, false, true, false, null);

        /**
         * Per-frame durations for mAnimBitmapRes on animated screens, or the drag demo's step
         * durations on launch screens.
         */
        private long[] mAnimDurations;
        private DrawableSprites[] mAnimBitmapRes;
        private DrawableSprites[] mBackgroundRes;
        private int mDegree;
        private int mDescriptionRes;
        /**
         * Drag demo distance in dp; scaled by surface density before use in showLaunchScreen and
         * ZoomAnimationCallback.
         */
        private int mDragDistance;
        private HelpScreensModes mHelpScreensModes;
        /**
         * -1 for launch screens; the launch layout hides the header and does not look this
         * resource up.
         */
        private int mHeaderRes;
        private boolean mIsFullScreen;
        /**
         * Drag demo gap in dp, scaled by surface density in showLaunchScreen.
         */
        private float mGap;
        private boolean mShowAnimResource;
        private boolean mShowDrag;
        private boolean mShowModeList;
        private boolean mShowRoi;
        private boolean mShowResource;
        private DrawableSprites mPortResourceTex;

        /**
         * Delegates through the six-argument form, which leaves mIsFullScreen true, then overrides
         * the mode so show routes it to the launch layout.
         */
        private ScreenConfig(int descRes, boolean showResource, DrawableSprites resTex, boolean showDrag) {
            this(-1, descRes, DrawableSprites.INVALID_RES, false, showResource, false);
            this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_LAUNCH;
            this.mPortResourceTex = resTex;
            this.mShowDrag = showDrag;
        }

        /**
         * The delegated call sets FIRST_TIME_USE_MODE and mIsFullScreen true; the mode is
         * overwritten here, and the full-screen flag must stay true or show would pick the dialog
         * layout first.
         */
        private ScreenConfig(int descRes, float gap, boolean showModeList, long[] animDuration, int distance, int degree, boolean showDrag) {
            this(-1, descRes, DrawableSprites.INVALID_RES, false, false, false);
            this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_LAUNCH;
            this.mShowModeList = showModeList;
            this.mDragDistance = distance;
            this.mDegree = degree;
            this.mGap = gap;
            this.mDescriptionRes = descRes;
            this.mAnimDurations = animDuration;
            this.mShowDrag = showDrag;
        }

        /**
         * Same as the seven-argument launch form, plus a resource sprite with mShowResource forced
         * on.
         */
        private ScreenConfig(int descRes, float gap, boolean showModeList, long[] animDuration, int distance, int degree, DrawableSprites launchPort, boolean showDrag) {
            this(-1, descRes, DrawableSprites.INVALID_RES, false, false, false);
            this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_LAUNCH;
            this.mShowModeList = showModeList;
            this.mDragDistance = distance;
            this.mDegree = degree;
            this.mGap = gap;
            this.mDescriptionRes = descRes;
            this.mAnimDurations = animDuration;
            this.mPortResourceTex = launchPort;
            this.mShowResource = true;
            this.mShowDrag = showDrag;
        }

        /**
         * Delegates with isFullScreen true.
         */
        private ScreenConfig(int headerRes, int descRes, DrawableSprites resTex, boolean showRoi, boolean showResource, boolean showAnim) {
            this(headerRes, descRes, resTex, showRoi, showResource, showAnim, true);
        }

        /**
         * Clears the animation and background arrays, so show uses a static resource only.
         */
        private ScreenConfig(int headerRes, int descRes, DrawableSprites resTex, boolean showRoi, boolean showResource, boolean showAnim, boolean isFullScreen) {
            this.mHeaderRes = headerRes;
            this.mDescriptionRes = descRes;
            this.mPortResourceTex = resTex;
            this.mShowRoi = showRoi;
            this.mShowResource = showResource;
            this.mShowAnimResource = showAnim;
            this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_USE_MODE;
            this.mBackgroundRes = null;
            this.mAnimBitmapRes = null;
            this.mAnimDurations = null;
            this.mIsFullScreen = isFullScreen;
        }

        /**
         * Delegates to the backgroundRes form with a null background.
         */
        private ScreenConfig(int headerRes, int descRes, DrawableSprites[] animBitmaps, long[] animDurations, boolean showRoi, boolean showResource, boolean showAnim) {
            this(headerRes, descRes, animBitmaps, animDurations, showRoi, showResource, showAnim, (DrawableSprites[]) null);
        }

        // isFullScreen is not used here; the screen is always shown full screen
        private ScreenConfig(int headerRes, int descRes, DrawableSprites[] animBitmaps, long[] animDurations, boolean showRoi, boolean showResource, boolean showAnim, boolean isFullScreen) {
            this(headerRes, descRes, animBitmaps, animDurations, showRoi, showResource, showAnim, (DrawableSprites[]) null);
        }

        /**
         * Clears the static resource to INVALID_RES so show skips setResource; always full screen.
         */
        private ScreenConfig(int headerRes, int descRes, DrawableSprites[] animBitmaps, long[] animDurations, boolean showRoi, boolean showResource, boolean showAnim, DrawableSprites[] backgroundRes) {
            this.mHeaderRes = headerRes;
            this.mDescriptionRes = descRes;
            this.mPortResourceTex = DrawableSprites.INVALID_RES;
            this.mAnimBitmapRes = animBitmaps;
            this.mAnimDurations = animDurations;
            this.mShowRoi = showRoi;
            this.mShowResource = showResource;
            this.mShowAnimResource = showAnim;
            this.mBackgroundRes = backgroundRes;
            this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_USE_MODE;
            this.mIsFullScreen = true;
        }

        /**
         * Like the previous form but keeps the caller's full-screen flag, which decides between
         * the dialog and full-screen layouts.
         */
        private ScreenConfig(int headerRes, int descRes, DrawableSprites[] animBitmaps, long[] animDurations, boolean showRoi, boolean showResource, boolean showAnim, boolean isFullScreen, DrawableSprites[] backgroundRes) {
            this.mHeaderRes = headerRes;
            this.mDescriptionRes = descRes;
            this.mPortResourceTex = DrawableSprites.INVALID_RES;
            this.mAnimBitmapRes = animBitmaps;
            this.mAnimDurations = animDurations;
            this.mShowRoi = showRoi;
            this.mShowResource = showResource;
            this.mShowAnimResource = showAnim;
            this.mBackgroundRes = backgroundRes;
            this.mHelpScreensModes = HelpScreensModes.FIRST_TIME_USE_MODE;
            this.mIsFullScreen = isFullScreen;
        }
    }

    /**
     * Shared by the layout code and the ROI demo callbacks to switch the ROI texture between its
     * active and inactive looks.
     */
    private static void setRoiActive(RoiTexture roiTex, boolean isRoiActive) {
        roiTex.setRoiActive(isRoiActive);
    }

    /**
     * Rounded pill drawn behind the button text; its size follows the text through setContentSize.
     */
    private class BackgroundButtonTexture extends RoundedRectangleTexture {
        public static final float HEIGHT = 36.0f;
        public static final float MARGINS = 16.0f;
        public static final float WIDTH = 88.0f;
        private PointF mContentSize;

        public BackgroundButtonTexture(iRenderer renderer, int colors, boolean border, float radiusPercent) {
            super(renderer, colors, border, radiusPercent);
        }

        @Override
        public PointF getLayoutSize() {
            // Width is at least 88 dp, else text width plus 32 dp (16 dp each side); height is
            // fixed at 36 dp. At density 3 with 150 px of text: max(264, 246) gives 264 px by 108
            // px.
            float buttonWidth = 0.0f;
            float buttonHeight = HelpScreens.this.mDensity * HEIGHT;
            if (this.mContentSize != null) {
                buttonWidth = (HelpScreens.this.mDensity * 32.0f) + this.mContentSize.x;
            }
            return new PointF(Math.max(HelpScreens.this.mDensity * WIDTH, buttonWidth), buttonHeight);
        }

        @Override
        public void onSingleTap(PointF touchedCoordinates, long downTime, long upTime) {
            HelpScreens.this.singleTap();
        }

        /**
         * Must be called after the button text changes; stores the size and scales the shared
         * button instance to half the layout size on each axis.
         */
        public void setContentSize(PointF size) {
            this.mContentSize = size;
            PointF ls = getLayoutSize();
            HelpScreens.this.mBackgroundButtonTex.setPostScale(ls.x / 2.0f, ls.y / 2.0f, 1.0f);
        }
    }

    /**
     * Taps only advance the tutorial on the mode-drag page; on any other page the resource image
     * ignores them.
     */
    private class ButtonResourceTexture extends DrawableTexture {
        public ButtonResourceTexture(iRenderer renderer) {
            super(renderer);
        }

        @Override
        public void onSingleTap(PointF touchedCoordinates, long downTime, long upTime) {
            if (HelpScreens.this.mCurrentScreenConfig[HelpScreens.this.mCurrentScreenIdx] != ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL) {
                return;
            }
            HelpScreens.this.singleTap();
        }
    }

    /**
     * Text of the next or done button; any tap on it advances the tutorial.
     */
    private class ButtonTextTexture extends TextTexture {
        public ButtonTextTexture(iRenderer renderer, String text, float textSize, int textColor, int flags) {
            super(renderer, text, textSize, textColor, flags);
        }

        @Override
        public void onSingleTap(PointF touchedCoordinates, long downTime, long upTime) {
            HelpScreens.this.singleTap();
        }
    }

    /**
     * Close button and base of the mode-info button; its own trigger hook returns null, and the
     * tap handler below acts instead.
     */
    private class SmallButtonTexture extends AnimatedButtonTexture {
        public SmallButtonTexture(iRenderer renderer, iGlComponent parentComponent) {
            super(renderer, parentComponent);
        }

        @Override
        protected String getTag() {
            return HelpScreens.TAG;
        }

        @Override
        protected Trigger getButtonEvent(long downTime, long upTime) {
            return null;
        }

        @Override
        protected void onSingleTap(PointF touchedPoint, long downTime, long upTime) {
            // Jumps to the last screen so the single singleTap that follows ends the whole
            // sequence, clearing only that last screen's first-time setting.
            if (HelpScreens.this.mCurrentScreenConfig != null) {
                HelpScreens.this.mCurrentScreenIdx = HelpScreens.this.mCurrentScreenConfig.length - 1;
                HelpScreens.this.singleTap();
            }
        }
    }

    /**
     * Turns the pinch demo's drag progress into zoom events, then resets zoom when the drag ends.
     */
    private class ZoomAnimationCallback implements AnimatedDragTexture.AnimationCallback {
        private ZoomAnimationCallback() {
        }

        @Override
        public void onUpdateDistance(float distance) {
            // Guards against the tutorial being closed or indexed past its end while the drag
            // animation still reports progress.
            if (HelpScreens.this.mCurrentScreenConfig != null && HelpScreens.this.mCurrentScreenIdx < HelpScreens.this.mCurrentScreenConfig.length && HelpScreens.this.mCurrentScreenConfig[HelpScreens.this.mCurrentScreenIdx] != null) {
                // Pixel drag distance is mDragDistance in dp times density; at density 3 the pinch
                // page's 72 dp becomes 216 px.
                HelpScreens.this.triggerZoom(distance, ((float) HelpScreens.this.mCurrentScreenConfig[HelpScreens.this.mCurrentScreenIdx].mDragDistance) * HelpScreens.this.mRenderer.getSurfaceDensity());
            }
        }

        @Override
        public void onAnimationDragEnd() {
            // Empty bundle here, whereas showLaunchScreen adds IN_MODE_TUTORIAL for the mode-list
            // page.
            HelpScreens.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.ZOOM_FIRST_RESET, new Bundle()));
        }
    }

    public HelpScreens(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // mDensity and mIsRtl are read first because most sizes and positions below depend on
        // them.
        Context ctx = CameraApp.getInstance();
        this.mIsRtl = CameraApp.getInstance().isRtlLanguage();
        this.mDensity = this.mRenderer.getSurfaceDensity();
        this.mRoiTex = new RoiTexture(this.mRenderer, null, this);
        this.mExposureTexture = buildExposureSlider();
        this.mTopBarItem = new ResourceTexture(this.mRenderer, -1);
        this.mTopBarItem.loadTexture();
        // The label is upper-cased in the default locale; the layouts replace it on each show.
        this.mButtonTex = new ButtonTextTexture(this.mRenderer, ctx.getString(R.string.help_next).toUpperCase(Locale.getDefault()), 16.0f, -16777216, 0);
        this.mCloseTex = new SmallButtonTexture(this.mRenderer, this);
        this.mCloseTex.loadTexture();
        this.mCloseTex.setButtonResources(-1, -1, 14, -1);
        this.mCloseTex.setTouchSlop(this.mDensity * 16.0f);
        this.mCloseTex.setVisibility(false);
        // Unlike the other buttons, a tap here does not advance a tutorial: it clears the
        // first-time flag for the action-video help and dispatches MODE_INFO_DIALOG.
        this.mModeInfoTex = new SmallButtonTexture(this.mRenderer, this) {
            @Override
            protected void onSingleTap(PointF touchedCoordinates, long downTime, long upTime) {
                if (SettingsManager.get(SettingsManager.FIRST_TIME_SHOW_ACTION_VIDEO_HELP).getValue()) {
                    SettingsManager.set(SettingsManager.FIRST_TIME_SHOW_ACTION_VIDEO_HELP, false);
                }
                HelpScreens.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.MODE_INFO_DIALOG));
            }
        };
        this.mModeInfoTex.loadTexture();
        this.mModeInfoTex.setButtonResources(-1, -1, 180, -1);
        this.mModeInfoTex.setTouchSlop(this.mDensity * 16.0f);
        // Positioned once here; the mode-info button is not repositioned by the layout methods.
        this.mModeInfoTex.setPostTranslation(getModeInfoButtonPosition());
        this.mModeInfoTex.setVisibility(false);
        this.mPagination = new PaginationTexture(this.mRenderer);
        this.mPagination.loadTexture();
        this.mBackgroundButtonTex = new BackgroundButtonTexture(this.mRenderer, ctx.getColor(R.color.app_theme), false, 1.0f);
        this.mBackgroundButtonTex.loadTexture();
        this.mBackgroundButtonTex.setClickable(true);
        this.mBackgroundButtonTex.setVisibility(false);
        // Below density 2 the button background gets a theme-coloured outline and a fixed radius;
        // at 2 and above neither is set.
        if (this.mDensity < 2.0f) {
            this.mBackgroundButtonTex.setLine(ctx.getColor(R.color.app_theme), ANTIALIAS_MAX_LINE);
            this.mBackgroundButtonTex.setRadius(0.95f);
        }
        this.mHeaderTex = new TextTexture(this.mRenderer, "", HEADER_TEXT_SIZE_SP, ctx.getColor(R.color.app_theme), 0);
        this.mDescriptionTex = new TextTexture(this.mRenderer, "", 16.0f, -1, 0);
        this.mResourceTex = new ButtonResourceTexture(this.mRenderer);
        this.mModesDragTex = new AnimatedDragTexture(this.mRenderer, new Vector3F(0.0f, 0.0f, 0.0f), DrawableSprites.IMG_SAMPLE_MODES_MENU);
        this.mAnimResourceTex = new AnimatedBitmapTexture(this.mRenderer);
        // Full-surface frame with four colours, scaled to the surface size; shown behind every
        // tutorial layout.
        this.mBackgroundTexture = new FrameTexture(this.mRenderer, new GlToolBox.Color[]{GlToolBox.Color.TRANSPARENT_75_BLACK, GlToolBox.Color.TRANSPARENT_75_BLACK, GlToolBox.Color.BG_GRAY, GlToolBox.Color.BG_GRAY}, true);
        this.mBackgroundTexture.setVisibility(false);
        this.mBackgroundTexture.setPostScale((float) this.mRenderer.getSurfaceSize().x, (float) this.mRenderer.getSurfaceSize().y, -1.0f);
        this.mBackgroundTexture.loadTexture();
        // Dialog panel half-extents: half the view width less 20 dp, and 250 dp. With width 1080
        // and density 3 that is 480 px by 750 px.
        this.mDialogBackgroundTexture = new RoundedRectangleTexture(this.mRenderer, new int[]{-1, -1, -1, -1}, false, DIALOG_RADIUS);
        this.mDialogBackgroundTexture.setPostScale((this.mViewSize.width / 2.0f) - (DIALOG_PADDING * this.mDensity), (500.0f * this.mDensity) / 2.0f, 1.0f);
        this.mDialogBackgroundTexture.setVisibility(false);
        this.mDialogBackgroundTexture.loadTexture();
        this.mButtonTex.setVisibility(false);
        this.mButtonTex.setTypeface(TextTexture.SANS_SERIF_BOLD);
        this.mButtonTex.setTouchSlop(this.mDensity * 16.0f);
        this.mHeaderTex.setVisibility(false);
        this.mHeaderTex.setTypeface(TextTexture.SANS_SERIF);
        this.mHeaderTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        // Header and description wrap at the view width less 32 dp on each side; the layouts reset
        // these widths per screen.
        this.mHeaderTex.setWordWrapWidth((int) (this.mViewSize.width - ((PADDING * this.mDensity) * 2.0f)));
        this.mHeaderTex.loadTexture();
        this.mDescriptionTex.setVisibility(false);
        this.mDescriptionTex.setTypeface(TextTexture.SANS_SERIF);
        this.mDescriptionTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        this.mDescriptionTex.setWordWrapWidth((int) (this.mViewSize.width - ((PADDING * this.mDensity) * 2.0f)));
        this.mDescriptionTex.setLineSpacingMultiplier(DESCRIPTION_LINE_SPACE_MULTI);
        this.mDescriptionTex.loadTexture();
        this.mRoiTex.setVisibility(false);
        this.mRoiTex.loadTexture();
        this.mRoiTex.setAlpha(1.0f);
        this.mRoiTex.setLensInFocus(true);
        setRoiActive(this.mRoiTex, false);
        this.mExposureTexture.setVisibility(false);
        this.mExposureTexture.loadTexture();
        this.mExposureTexture.setValue(0);
        this.mResourceTex.setVisibility(false);
        this.mResourceTex.loadTexture();
        this.mModesDragTex.setVisibility(false);
        this.mModesDragTex.loadTexture();
        this.mAnimResourceTex.setVisibility(false);
        this.mAnimResourceTex.loadTexture();
        this.mButtonTex.setVisibility(false);
        this.mButtonTex.loadTexture();
        // Restores full preview alpha at load, as cleanHelp does when a tutorial closes.
        setBackgroundAlpha();
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (isTexInitialized()) {
            this.mAnimationTracker.clearAnimations();
            this.mHeaderTex.unloadTexture();
            this.mDescriptionTex.unloadTexture();
            this.mBackgroundButtonTex.unloadTexture();
            this.mButtonTex.unloadTexture();
            this.mRoiTex.unloadTexture();
            this.mExposureTexture.unloadTexture();
            this.mTopBarItem.unloadTexture();
            this.mCloseTex.unloadTexture();
            this.mModeInfoTex.unloadTexture();
            this.mPagination.unloadTexture();
            this.mResourceTex.unloadTexture();
            this.mModesDragTex.unloadTexture();
            this.mAnimResourceTex.unloadTexture();
            this.mBackgroundTexture.unloadTexture();
            this.mDialogBackgroundTexture.unloadTexture();
        }
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys()).add(CameraModeSwitch.MODE_SHOW_UI_KEY).add(ErrorState.ERROR_KEY).add(FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY).add(FirstUseStates.FIRST_USE_DEPTH_PHOTO_KEY).add(FirstUseStates.FIRST_USE_INTRO_KEY).add(FirstUseStates.HELP_MODE_INFO_KEY).add(FirstUseStates.FIRST_USE_MONO_PHOTO_KEY).add(FirstUseStates.FIRST_USE_SEGMENTATION_PHOTO_KEY).add(FirstUseStates.FIRST_USE_SELFIE_PORTRAIT_KEY).add(FirstUseStates.FIRST_USE_SINGLE_BOKEH_KEY).add(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY).add(FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY).add(Main.CLOSE_KEY).add(SettingsStates.SETTINGS_OPEN_KEY).add(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY).add(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY).build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        super.stateChanged(event);
        if (Util.DEBUG) {
            Log.d(TAG, "stateChanged: " + event.mState);
        }
        // May be null; only the feedback branch reads it here, and it treats null as not keeping
        // the tutorial up.
        Bundle firstUseBundle = event.getContext().getBundle(FsmContext.BundleType.FIRST_USE);
        if (StateHelper.isEnteringIdle(event)) {
            // The mode-info button appears in idle only for the back video camera with switching
            // allowed; the first time it pulses with one resource, afterwards it is steady with
            // another.
            if (SettingsHelper.isBackVideoSwitchAllowed() && SettingsManager.isCurrentBackVideoCamera()) {
                if (SettingsManager.get(SettingsManager.FIRST_TIME_SHOW_ACTION_VIDEO_HELP).getValue()) {
                    this.mModeInfoTex.setButtonResources(-1, -1, 180, -1);
                    startModeInfoScaleAnim(DIALOG_MODE_INFO_SCALE);
                } else {
                    this.mModeInfoTex.setButtonResources(-1, -1, 181, -1);
                    startModeInfoScaleAnim(DIALOG_MODE_INFO_INVALID);
                }
                this.mModeInfoTex.show();
            } else if (this.mModeInfoTex.isVisible()) {
                this.mModeInfoTex.hide();
                startModeInfoScaleAnim(DIALOG_MODE_INFO_INVALID);
            }
        } else if (event.isEntering(SettingsStates.SETTINGS_OPEN_KEY) || event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) || event.isEntering(VideoStates.VIDEO_CONFIGURE_CAPTURE_REQUEST_KEY)) {
            if (this.mModeInfoTex.isVisible()) {
                this.mModeInfoTex.hide();
                startModeInfoScaleAnim(DIALOG_MODE_INFO_INVALID);
            }
        } else if (event.isEntering(FirstUseStates.FIRST_USE_INTRO_KEY)) {
            ScreenConfig[] firstTutorial = getFirstTutorialScreen();
            // With no intro pages left to show, completion is dispatched at once so the flow moves
            // on without an overlay.
            if (firstTutorial.length > 0) {
                show(firstTutorial, 0);
            } else {
                this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.HELP_COMPLETE));
            }
        } else if (event.isExiting(FirstUseStates.FIRST_USE_INTRO_KEY)) {
            show((ScreenConfig[]) null, 0);
        } else if (event.isExiting(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY)) {
            show((ScreenConfig[]) null, 0);
        } else if (event.isExiting(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            show((ScreenConfig[]) null, 0);
        } else if (event.isReentering(FirstUseStates.FIRST_USE_INTRO_KEY) || event.isReentering(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY) || event.isReentering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY) || event.isReentering(FirstUseStates.FIRST_USE_DEPTH_PHOTO_KEY) || event.isReentering(FirstUseStates.FIRST_USE_SEGMENTATION_PHOTO_KEY) || event.isReentering(FirstUseStates.FIRST_USE_MONO_PHOTO_KEY) || event.isReentering(FirstUseStates.FIRST_USE_SELFIE_PORTRAIT_KEY) || event.isReentering(FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY) || event.isReentering(FirstUseStates.FIRST_USE_SINGLE_BOKEH_KEY) || event.isReentering(FirstUseStates.HELP_MODE_INFO_KEY)) {
            boolean consumed = checkBackKey(event);
            if (!consumed) {
                checkDrag(event);
            }
        } else if (event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            show(getSettingsHelpScreen(), 0);
        } else if (event.isEntering(FirstUseStates.FIRST_USE_TAP_ANYWHERE_KEY)) {
            show(getTapAnywhereScreen(), 0);
        } else if (!event.isEntering(Main.CLOSE_KEY) && !event.isEntering(ErrorState.ERROR_KEY)) {
            if (event.isEntering(FirstUseStates.FIRST_USE_TUTORIAL_FEEDBACK_KEY)) {
                // The quick-draw popup is skipped only when the bundle carries keep_tutorial_up as
                // true.
                if (firstUseBundle == null || !firstUseBundle.getBoolean("keep_tutorial_up")) {
                    Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, getQuickDrawPopup());
                }
            } else if (event.isEntering(FirstUseStates.FIRST_USE_DEPTH_PHOTO_KEY)) {
                show(getDepthEnabledScreen(), 0);
            } else if (event.isEntering(FirstUseStates.FIRST_USE_SEGMENTATION_PHOTO_KEY)) {
                show(getSegmentationScreen(), 0);
            } else if (event.isEntering(FirstUseStates.FIRST_USE_MONO_PHOTO_KEY)) {
                show(getMonoEnabledScreen(), 0);
            } else if (event.isEntering(FirstUseStates.FIRST_USE_SELFIE_PORTRAIT_KEY)) {
                show(getSelfiePortraitScreen(), 0);
            } else if (event.isEntering(FirstUseStates.FIRST_USE_CINEMAGRAPH_KEY)) {
                show(getCinemagraphScreen(), 0);
            } else if (event.isEntering(FirstUseStates.FIRST_USE_SINGLE_BOKEH_KEY)) {
                show(getSingleBokehScreen(), 0);
            } else if (event.isEntering(FirstUseStates.HELP_MODE_INFO_KEY)) {
                // When back video switching is not allowed, entering HELP_MODE_INFO shows nothing
                // and leaves the mode-info button as it was.
                if (SettingsHelper.isBackVideoSwitchAllowed()) {
                    this.mModeInfoTex.hide();
                    show(getVideoActionScreen(), 0);
                }
            } else if (event.isExiting(FirstUseStates.HELP_MODE_INFO_KEY) && SettingsHelper.isBackVideoSwitchAllowed()) {
                show((ScreenConfig[]) null, 0);
            }
        } else {
            // Close and error only forget the current tutorial and its animations; texture
            // visibility is left unchanged.
            this.mCurrentScreenConfig = null;
            this.mCurrentScreenIdx = 0;
            this.mAnimationTracker.clearAnimations();
        }
    }

    private EdgeSliderTexture buildExposureSlider() {
        // Also stores the range in mExposureRange, which the ROI demo's end callback reads to
        // compute slider values.
        this.mExposureRange = SettingsManager.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        EdgeSliderTexture.Builder builder = new EdgeSliderTexture.Builder(EdgeSliderTexture.Alignment.RIGHT, this.mViewSize);
        builder.setValueRange(this.mExposureRange);
        builder.setIconPositiveRes(87);
        builder.setIconNegativeRes(88);
        builder.setIconOffRes(89);
        // Input is disabled because the slider only mirrors demo values set by the ROI animation.
        builder.setInputDisabled(true);
        return builder.build(this.mTextureManager, this.mRenderer);
    }

    /**
     * Builds the quick-draw feedback popup; each button and the dismiss listener post
     * DIALOG_COMPLETE through CameraApp.postRunnable rather than dispatching from the dialog
     * callback directly.
     */
    private AlertPopup.AlertPopupData getQuickDrawPopup() {
        Context context = CameraApp.getInstance();
        AlertPopup.AlertPopupData data = new AlertPopup.AlertPopupData();
        data.title = R.string.dialog_actions_tutorial_title;
        data.titleColor = context.getColor(R.color.dialog_quick_capture_color);
        data.btnTextColor = context.getColor(R.color.white);
        data.btnBackground = context.getDrawable(R.drawable.btn_bg_quick_capture);
        data.animDrawable = R.drawable.quickdraw_dialog_anim;
        data.backgroundAlpha = 210;
        data.message = R.string.dialog_actions_tutorial_message;
        data.keepOrientation = true;
        // Margin and minimum width are given in dp and converted to pixels with mDensity.
        data.mBtnMarginEnd = (int) (this.mDensity * 12.0f);
        data.mBtnMinWidth = (int) (this.mDensity * DIALOG_BUTTON_MIN_WIDTH);
        // With quick draw off the user gets turn-off and turn-on choices, the latter enabling the
        // setting; with it on there is a single acknowledge button.
        if (!SettingsManager.get(SettingsManager.QUICK_DRAW).getValue()) {
            data.setNegativeButton(R.string.dialog_turn_off, dialog -> CameraApp.getInstance()
                    .postRunnable(() -> HelpScreens.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.DIALOG_COMPLETE))));
            data.setPositiveButton(R.string.dialog_turn_on, dialog -> {
                SettingsManager.set(SettingsManager.QUICK_DRAW, true);
                CameraApp.getInstance()
                        .postRunnable(() -> HelpScreens.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.DIALOG_COMPLETE)));
            });
        } else {
            data.setPositiveButton(R.string.dialog_got_it, dialog -> CameraApp.getInstance()
                    .postRunnable(() -> HelpScreens.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.DIALOG_COMPLETE))));
        }
        data.setOnDismissListener(() -> CameraApp.getInstance()
                .postRunnable(() -> HelpScreens.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.DIALOG_COMPLETE))));
        return data;
    }

    /**
     * Like the other single-mode builders, it sets the pagination page count as a side effect and
     * sizes the array exactly, so toArray fills it in place.
     */
    private ScreenConfig[] getDepthEnabledScreen() {
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        screenConfigList.add(ScreenConfig.SCREEN_DUAL_CAMERA_TUTORIAL_PORTRAIT);
        screenConfigList.add(ScreenConfig.SCREEN_DUAL_CAMERA_TUTORIAL_PORTRAIT_RESULT);
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    private ScreenConfig[] getSelfiePortraitScreen() {
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        screenConfigList.add(ScreenConfig.SCREEN_SELFIE_PORTRAIT_TUTORIAL);
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    private ScreenConfig[] getCinemagraphScreen() {
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        screenConfigList.add(ScreenConfig.SCREEN_CINEMAGRAPH_TUTORIAL);
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    private ScreenConfig[] getMonoEnabledScreen() {
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        screenConfigList.add(ScreenConfig.SCREEN_DUAL_CAMERA_TUTORIAL_MONO);
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    private ScreenConfig[] getSegmentationScreen() {
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        screenConfigList.add(ScreenConfig.SCREEN_DUAL_CAMERA_TUTORIAL_SEGMENTATION);
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    /**
     * Pinch-zoom help is added only when CAPTURE_ACTION is not 0 and the feature is supported;
     * pagination is not set because launch screens hide it.
     */
    private ScreenConfig[] getSettingsHelpScreen() {
        List<ScreenConfig> screens = new ArrayList<>();
        boolean videoMode = SettingsManager.get(SettingsManager.CAPTURE_ACTION).getValue() == 0;
        boolean showZoom = CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.SHOW_ZOOM_HELP);
        if (!videoMode && showZoom) {
            screens.add(ScreenConfig.PINCH_ZOOM_TUTORIAL);
        }
        screens.add(ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL);
        return screens.toArray(new ScreenConfig[screens.size()]);
    }

    /**
     * Each page depends on its own first-time setting and device checks, so the result can be
     * empty; stateChanged then dispatches HELP_COMPLETE.
     */
    private ScreenConfig[] getFirstTutorialScreen() {
        boolean showPinch = SettingsManager.get(SettingsManager.FIRST_TIME_USE_PINCH_ZOOM).getValue();
        boolean isModCamera = SettingsHelper.isModCamera();
        boolean showDrawer = SettingsManager.get(SettingsManager.FIRST_TIME_USE_MODE_DRAG).getValue();
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        if (showPinch && !isModCamera) {
            screenConfigList.add(ScreenConfig.PINCH_ZOOM_TUTORIAL);
        }
        if (showDrawer && !SettingsHelper.isMod360()) {
            screenConfigList.add(ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL);
        }
        return screenConfigList.toArray(new ScreenConfig[screenConfigList.size()]);
    }

    /**
     * Both pages appear only while FIRST_TIME_TAP_ANYWHERE_USE is true; otherwise an empty array
     * is returned.
     */
    private ScreenConfig[] getTapAnywhereScreen() {
        boolean tapAnywhere = SettingsManager.get(SettingsManager.FIRST_TIME_TAP_ANYWHERE_USE).getValue();
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        if (tapAnywhere) {
            screenConfigList.add(ScreenConfig.SCREEN_TAKE_PHOTO);
            screenConfigList.add(ScreenConfig.SCREEN_DRAG_FOR_FOCUS);
        }
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    private ScreenConfig[] getSingleBokehScreen() {
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        screenConfigList.add(ScreenConfig.SCREEN_SINGLE_BOKEH_TUTORIAL);
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    /**
     * Two pages, both built with isFullScreen false, so this tutorial uses the dialog layout with
     * pagination.
     */
    private ScreenConfig[] getVideoActionScreen() {
        List<ScreenConfig> screenConfigList = new ArrayList<>();
        screenConfigList.add(ScreenConfig.SCREEN_VIDEO_ACTION_SHOW_TUTORIAL);
        screenConfigList.add(ScreenConfig.SCREEN_VIDEO_ACTION_SWITCH_TUTORIAL);
        ScreenConfig[] result = new ScreenConfig[screenConfigList.size()];
        this.mPagination.setPages(result.length);
        return screenConfigList.toArray(result);
    }

    @Override
    public synchronized boolean onPreDraw(float[] view, float[] perspective, float[] model) {
        if (this.mBackgroundButtonTex.mVisible) {
            this.mBackgroundButtonTex.onPreDraw(view, model);
        }
        if (this.mResourceTex.mVisible) {
            this.mResourceTex.onPreDraw();
        }
        if (this.mModesDragTex.mVisible) {
            this.mModesDragTex.onPreDraw(view, model);
        }
        // The tracker advances only while the button, the top-bar item or the mode-info button is
        // visible.
        if (this.mBackgroundButtonTex.mVisible || this.mTopBarItem.mVisible || this.mModeInfoTex.mVisible) {
            this.mAnimationTracker.animationUpdate(view);
        }
        if (this.mAnimResourceTex.mVisible) {
            this.mAnimResourceTex.onPreDraw(view, model);
        }
        if (this.mRoiTex.mVisible) {
            this.mRoiTex.onPreDraw(view, model);
        }
        if (this.mExposureTexture.mVisible) {
            this.mExposureTexture.onPreDraw(view, model);
        }
        if (this.mTopBarItem.mVisible) {
            this.mTopBarItem.onPreDraw(view, model);
        }
        if (this.mCloseTex.mVisible) {
            this.mCloseTex.onPreDraw(view, model);
        }
        if (this.mModeInfoTex.mVisible) {
            this.mModeInfoTex.onPreDraw(view, model);
        }
        if (this.mPagination.mVisible) {
            this.mPagination.onPreDraw(view, model);
        }
        // The result is true while the button background, drag demo, top-bar item or mode-info
        // button is visible.
        return this.mBackgroundButtonTex.mVisible || this.mModesDragTex.isVisible() || this.mTopBarItem.isVisible() || this.mModeInfoTex.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] view, float[] perspective, float[] model) {
        this.mBackgroundTexture.draw(view, model);
        this.mDialogBackgroundTexture.draw(view, model);
        this.mModesDragTex.draw(view, model);
        this.mHeaderTex.draw(view, model);
        this.mDescriptionTex.draw(view, model);
        this.mBackgroundButtonTex.draw(view, model);
        this.mButtonTex.draw(view, model);
        this.mResourceTex.draw(view, model);
        this.mAnimResourceTex.draw(view, model);
        this.mRoiTex.draw(view, model);
        this.mExposureTexture.draw(view, model);
        this.mTopBarItem.draw(view, model);
        this.mCloseTex.draw(view, model);
        this.mModeInfoTex.draw(view, model);
        this.mPagination.draw(view, model);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize oldPreviewSize, PreviewSize newPreviewSize) {
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isTexInitialized()) {
            return false;
        }
        return this.mBackgroundButtonTex.onUiEvent(event) || this.mButtonTex.onUiEvent(event) || this.mCloseTex.onUiEvent(event) || this.mModeInfoTex.onUiEvent(event) || this.mResourceTex.onUiEvent(event) || this.mAnimResourceTex.onUiEvent(event);
    }

    @Override
    public void onRotate(int displayOrientation) {
        super.onRotate(displayOrientation);
        SmallButtonTexture smallButtonTexture = this.mModeInfoTex;
        if (smallButtonTexture != null) {
            smallButtonTexture.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * Expects a FIRST_USE bundle, which is not null-checked. On the first page of the intro a back
     * press posts CLOSE_APP; on the first page of other tutorials it is just consumed; elsewhere
     * it steps back one page. The BACK_KEY flag is removed in each consuming path.
     */
    private boolean checkBackKey(ChangeEvent<StateKey, FsmContext> event) {
        Bundle firstUseBundle = event.getContext().getBundle(FsmContext.BundleType.FIRST_USE);
        if (firstUseBundle.getBoolean("BACK_KEY")) {
            if (this.mCurrentScreenIdx == 0) {
                if (event.isReentering(FirstUseStates.FIRST_USE_INTRO_KEY)) {
                    firstUseBundle.remove("BACK_KEY");
                    CameraApp.getInstance().postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            HelpScreens.this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.CLOSE_APP));
                        }
                    });
                    return true;
                }
            } else {
                // The index is moved before show so show, pagination and later taps all see the
                // previous page.
                this.mCurrentScreenIdx--;
                if (this.mPagination.isVisible()) {
                    this.mPagination.setCurrentPage(this.mCurrentScreenIdx);
                }
                show(this.mCurrentScreenConfig, this.mCurrentScreenIdx);
            }
            firstUseBundle.remove("BACK_KEY");
            return true;
        }
        return false;
    }

    private boolean checkDrag(ChangeEvent<StateKey, FsmContext> event) {
        // No paging when nothing is shown or on launch screens; the ORIENTATION value is then left
        // in the bundle.
        if (this.mCurrentScreenConfig == null || this.mCurrentScreenConfig[this.mCurrentScreenIdx] == null || HelpScreensModes.FIRST_TIME_LAUNCH.equals(this.mCurrentScreenConfig[this.mCurrentScreenIdx].mHelpScreensModes)) {
            return false;
        }
        Bundle firstUseBundle = event.getContext().getBundle(FsmContext.BundleType.FIRST_USE);
        int orientation = firstUseBundle.getInt("ORIENTATION");
        boolean consumed = true;
        // RIGHT steps back and LEFT steps forward, each only within the array bounds; a drag at
        // either end is reported as not consumed.
        if (orientation == DragOrientationGuardRunnable.ORI.RIGHT.ordinal() && this.mCurrentScreenIdx > 0) {
            this.mCurrentScreenIdx--;
            if (this.mPagination.isVisible()) {
                this.mPagination.setCurrentPage(this.mCurrentScreenIdx);
            }
            show(this.mCurrentScreenConfig, this.mCurrentScreenIdx);
        } else if (orientation == DragOrientationGuardRunnable.ORI.LEFT.ordinal() && this.mCurrentScreenIdx < this.mCurrentScreenConfig.length - 1) {
            this.mCurrentScreenIdx++;
            if (this.mPagination.isVisible()) {
                this.mPagination.setCurrentPage(this.mCurrentScreenIdx);
            }
            show(this.mCurrentScreenConfig, this.mCurrentScreenIdx);
        } else {
            consumed = false;
        }
        // Cleared whether or not the page changed so a stale direction is not reused on the next
        // reentry.
        firstUseBundle.remove("ORIENTATION");
        return consumed;
    }

    /**
     * Records the screens and index before routing; null cleans up, a non-full-screen page gets
     * the dialog layout, and full-screen pages split by mode into launch or full layouts.
     */
    private synchronized void show(ScreenConfig[] screens, int screenIndex) {
        if (!isTexInitialized()) {
            Log.w(TAG, "textures are not initialized! ignore to show tutorial this time");
            // Reporting completion keeps the first-use flow moving when there is nothing to draw
            // with.
            this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.HELP_COMPLETE));
            return;
        }
        this.mCurrentScreenConfig = screens;
        this.mCurrentScreenIdx = screenIndex;
        if (screens == null) {
            cleanHelp();
        } else if (!screens[screenIndex].mIsFullScreen) {
            showDialogScreen(screens, screenIndex);
        } else if (HelpScreensModes.FIRST_TIME_LAUNCH.equals(screens[screenIndex].mHelpScreensModes)) {
            showLaunchScreen(screens, screenIndex);
        } else {
            showFullScreen(screens, screenIndex);
        }
    }

    /**
     * Lays out a page on the dialog panel with the dialog title colour; text and visibility are
     * set before positionDialogTextures so measured sizes reflect the new text.
     */
    private void showDialogScreen(ScreenConfig[] screens, int screenIndex) {
        Context ctx = CameraApp.getInstance();
        int titleColor = ctx.getColor(R.color.dialog_quick_capture_color);
        // length + -1 is the last index; with two pages, page 0 says next and page 1 says got it.
        String buttonText = ctx.getString(screenIndex < screens.length + -1 ? R.string.help_next : R.string.dialog_got_it);
        this.mBackgroundTexture.setVisibility(true);
        this.mDialogBackgroundTexture.setVisibility(true);
        ScreenConfig config = screens[screenIndex];
        this.mAnimationTracker.clearAnimations();
        this.mHeaderTex.setVisibility(true);
        this.mHeaderTex.setText(ctx.getString(config.mHeaderRes));
        this.mHeaderTex.setTextColor(titleColor);
        this.mHeaderTex.setTypeface(TextTexture.SANS_SERIF_BOLD);
        this.mDescriptionTex.setVisibility(true);
        // Uses the same value as BUTTON_TEXT_COLOR, whereas the launch and full layouts pass -1.
        this.mDescriptionTex.setTextColor(-16777216);
        this.mDescriptionTex.setText(ctx.getString(config.mDescriptionRes));
        this.mButtonTex.setVisibility(true);
        this.mBackgroundButtonTex.setVisibility(true);
        this.mButtonTex.setText(buttonText);
        this.mButtonTex.setTextColor(-1);
        // Sized after setText because the pill width follows the new label.
        this.mBackgroundButtonTex.setContentSize(this.mButtonTex.getLayoutSize());
        this.mBackgroundButtonTex.setColor(titleColor);
        this.mCloseTex.setVisibility(false);
        // Cancels ROI steps queued for an earlier page before the new page may start its own.
        this.mHandler.removeCallbacksAndMessages((Object) null);
        this.mRoiTex.cancelAnimation();
        this.mAnimationTracker.cancelAnimations();
        // Pagination is turned on only for multi-page tutorials; a one-page tutorial does not
        // switch it on here.
        if (this.mCurrentScreenConfig.length > 1) {
            this.mPagination.setVisibility(true);
            this.mPagination.setColor(titleColor);
        }
        this.mRoiTex.setVisibility(config.mShowRoi);
        this.mExposureTexture.setVisibility(config.mShowRoi);
        this.mResourceTex.setVisibility(config.mShowResource);
        this.mAnimResourceTex.setVisibility(config.mShowAnimResource);
        this.mModesDragTex.setVisibility(false);
        this.mModesDragTex.stopAnimation();
        // INVALID_RES marks animated pages, which leave the static resource unchanged.
        if (DrawableSprites.INVALID_RES != config.mPortResourceTex) {
            this.mResourceTex.setScale(1.0f, 1.0f, 1.0f);
            this.mResourceTex.setResource(config.mPortResourceTex);
        }
        if (config.mAnimBitmapRes != null) {
            // Frames restart with repeat count -1, and the optional background sprites are passed
            // through.
            this.mAnimResourceTex.setup(config.mAnimBitmapRes, config.mAnimDurations, AnimatedBitmapTexture.RepeatMode.RESTART, -1, config.mBackgroundRes);
            this.mAnimResourceTex.startAnimation();
        } else {
            this.mAnimResourceTex.stopAnimation();
        }
        positionDialogTextures(config.mHelpScreensModes);
        // Only pages with the ROI flag start the demo, and startScreenAnimation acts on
        // SCREEN_DRAG_FOR_FOCUS alone.
        if (config.mShowRoi) {
            startScreenAnimation(config);
        }
    }

    /**
     * Lays out the intro pages over the live preview: the header and button background are hidden,
     * text is right-aligned, and the drag demo may run.
     */
    private void showLaunchScreen(ScreenConfig[] screens, int screenIndex) {
        Context ctx = CameraApp.getInstance();
        String buttonText = ctx.getString(screenIndex < screens.length + -1 ? R.string.help_next : R.string.dialog_got_it);
        int titleColor = ctx.getColor(R.color.app_theme);
        this.mBackgroundTexture.setVisibility(true);
        this.mDialogBackgroundTexture.setVisibility(false);
        ScreenConfig config = screens[screenIndex];
        this.mAnimationTracker.clearAnimations();
        this.mHeaderTex.setVisibility(false);
        this.mHeaderTex.setTextColor(titleColor);
        this.mHeaderTex.setTypeface(TextTexture.SANS_SERIF);
        this.mBackgroundButtonTex.setVisibility(false);
        this.mBackgroundButtonTex.setColor(titleColor);
        this.mDescriptionTex.setVisibility(true);
        this.mDescriptionTex.setTextColor(-1);
        this.mDescriptionTex.setText(ctx.getString(config.mDescriptionRes));
        this.mButtonTex.setVisibility(true);
        this.mButtonTex.setText(buttonText);
        this.mModesDragTex.stopAnimation();
        // The mode-list page resets zoom with IN_MODE_TUTORIAL set before its drag demo starts.
        if (config.mShowModeList) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("IN_MODE_TUTORIAL", true);
            this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.ZOOM_FIRST_RESET, bundle));
        }
        // Replaces the label set above; the last launch page says ok instead of got it,
        // upper-cased in the default locale.
        String buttonText2 = ctx.getString(screenIndex < screens.length + -1 ? R.string.help_next : R.string.dialog_ok).toUpperCase(Locale.getDefault());
        this.mButtonTex.setText(buttonText2);
        this.mButtonTex.setClickable(true);
        // Resets orientation and rotation so the launch text stays upright regardless of earlier
        // rotation.
        this.mButtonTex.setDisplayOrientation(0);
        this.mButtonTex.setPreRotation(0.0f, 0.0f, 0.0f, 1.0f);
        this.mButtonTex.setTextColor(titleColor);
        this.mResourceTex.setClickable(true);
        this.mResourceTex.setVisibility(config.mShowResource);
        this.mTopBarItem.setVisibility(false);
        this.mCloseTex.setVisibility(false);
        this.mPagination.setVisibility(false);
        if (config.mShowResource) {
            this.mResourceTex.setResource(config.mPortResourceTex);
        }
        this.mDescriptionTex.setDisplayOrientation(0);
        this.mDescriptionTex.setPreRotation(0.0f, 0.0f, 0.0f, 1.0f);
        if (config.mShowDrag) {
            this.mModesDragTex.setDegree(config.mDegree);
            this.mModesDragTex.setAnimationDurations(config.mAnimDurations);
            // Gap and distance are stored in dp and scaled here; at density 3 the pinch page gets
            // a 48 px gap and 216 px travel.
            this.mModesDragTex.setGap(config.mGap * this.mRenderer.getSurfaceDensity());
            this.mModesDragTex.setTranslationDistance((float) config.mDragDistance * this.mRenderer.getSurfaceDensity());
            // The zoom callback is attached only for the pinch page; the mode-list drag moves no
            // zoom.
            this.mModesDragTex.setAnimationCallback(config.mShowModeList ? null : this.mZoomAnimationCallback);
            this.mModesDragTex.setVisibility(true);
            this.mModesDragTex.startAnimation(this, config.mShowModeList);
        }
        positionLaunchTextures();
    }

    /**
     * Lays out a full-screen tutorial with header, description, button pill, close button and
     * optional pagination, images or the ROI demo, all positioned by positionTextures.
     */
    private void showFullScreen(ScreenConfig[] screens, int screenIndex) {
        Context ctx = CameraApp.getInstance();
        String buttonText = ctx.getString(screenIndex < screens.length + -1 ? R.string.help_next : R.string.dialog_got_it);
        int titleColor = ctx.getColor(R.color.app_theme);
        this.mBackgroundTexture.setVisibility(true);
        this.mDialogBackgroundTexture.setVisibility(false);
        ScreenConfig config = screens[screenIndex];
        this.mAnimationTracker.clearAnimations();
        this.mHeaderTex.setVisibility(false);
        this.mHeaderTex.setTextColor(titleColor);
        this.mHeaderTex.setTypeface(TextTexture.SANS_SERIF);
        this.mBackgroundButtonTex.setVisibility(false);
        this.mBackgroundButtonTex.setColor(titleColor);
        this.mDescriptionTex.setVisibility(true);
        this.mDescriptionTex.setTextColor(-1);
        this.mDescriptionTex.setText(ctx.getString(config.mDescriptionRes));
        this.mButtonTex.setVisibility(true);
        this.mButtonTex.setText(buttonText);
        this.mHandler.removeCallbacksAndMessages((Object) null);
        this.mRoiTex.cancelAnimation();
        this.mAnimationTracker.cancelAnimations();
        // Header and button background were hidden a few lines above and are turned back on here
        // once the reset is done.
        this.mHeaderTex.setVisibility(true);
        this.mBackgroundButtonTex.setVisibility(true);
        this.mCloseTex.setVisibility(true);
        if (this.mCurrentScreenConfig.length > 1) {
            this.mPagination.setVisibility(true);
            this.mPagination.setColor(titleColor);
        }
        this.mRoiTex.setVisibility(config.mShowRoi);
        this.mExposureTexture.setVisibility(config.mShowRoi);
        this.mResourceTex.setVisibility(config.mShowResource);
        this.mAnimResourceTex.setVisibility(config.mShowAnimResource);
        this.mModesDragTex.setVisibility(false);
        this.mModesDragTex.stopAnimation();
        if (DrawableSprites.INVALID_RES != config.mPortResourceTex) {
            this.mResourceTex.setScale(1.0f, 1.0f, 1.0f);
            this.mResourceTex.setResource(config.mPortResourceTex);
        }
        if (config.mAnimBitmapRes != null) {
            this.mAnimResourceTex.setup(config.mAnimBitmapRes, config.mAnimDurations, AnimatedBitmapTexture.RepeatMode.RESTART, -1, config.mBackgroundRes);
            this.mAnimResourceTex.startAnimation();
        } else {
            this.mAnimResourceTex.stopAnimation();
        }
        // Set after visibility; positionTextures then reads the header's new size.
        this.mHeaderTex.setText(ctx.getString(config.mHeaderRes));
        this.mButtonTex.setTextColor(-16777216);
        // Sized after the label colour and text are final, just before positioning.
        this.mBackgroundButtonTex.setContentSize(this.mButtonTex.getLayoutSize());
        positionTextures(config.mHelpScreensModes);
        if (config.mShowRoi) {
            startScreenAnimation(config);
        }
    }

    /**
     * Hides every overlay texture, including the mode-info button, resets preview alpha, clears
     * animations and returns the renderer to render-when-dirty.
     */
    private void cleanHelp() {
        setBackgroundAlpha();
        this.mBackgroundTexture.setVisibility(false);
        this.mDialogBackgroundTexture.setVisibility(false);
        this.mAnimationTracker.clearAnimations();
        this.mRenderer.requestRenderWhenDirty(this);
        this.mHeaderTex.setText("");
        this.mDescriptionTex.setText("");
        setRoiActive(this.mRoiTex, false);
        this.mHeaderTex.setVisibility(false);
        this.mDescriptionTex.setVisibility(false);
        this.mBackgroundButtonTex.setVisibility(false);
        this.mButtonTex.setVisibility(false);
        this.mRoiTex.setVisibility(false);
        this.mExposureTexture.setVisibility(false);
        this.mResourceTex.setVisibility(false);
        this.mTopBarItem.setVisibility(false);
        this.mCloseTex.setVisibility(false);
        this.mModeInfoTex.setVisibility(false);
        this.mPagination.setVisibility(false);
        this.mAnimResourceTex.setVisibility(false);
        this.mModesDragTex.setVisibility(false);
        // The callback is detached before stopping so a last progress report cannot dispatch a
        // zoom.
        this.mModesDragTex.setAnimationCallback(null);
        this.mModesDragTex.stopAnimation();
    }

    private void positionDialogTextures(HelpScreensModes mode) {
        // Positions use a centred origin with y growing upward; each result is finally raised by
        // half the TSB margin.
        float tsbMargin = LayoutManager.getTsbMarginHeight() * this.mDensity;
        this.mButtonTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        this.mDescriptionTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        // Twice the dialog padding; with density 3 this is 120 px, and the wrap width becomes 1080
        // - 240 = 840 px on a 1080 px view.
        float padding = (this.mDensity * DIALOG_PADDING) * 2.0f;
        float dialogHeight = (this.mDensity * DIALOG_HEIGHT) / 2.0f;
        float dialogWidth = this.mViewSize.width / 2.0f;
        // Slots: 0 button and pill, 1 header, 2 description, 3 ROI, 4 static and animated images,
        // 5 pagination.
        Vector3F[] dest = new Vector3F[6];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = new Vector3F();
        }
        int wrapWidth = (int) (this.mViewSize.width - (2.0f * padding));
        this.mHeaderTex.setWordWrapWidth(wrapWidth);
        // Reads the current page, so mCurrentScreenConfig and mCurrentScreenIdx must be set before
        // this runs.
        this.mDescriptionTex.setWordWrapWidth(this.mCurrentScreenConfig[this.mCurrentScreenIdx].mShowRoi ? (int) (((float) wrapWidth) - (PORT_EXPOSURE_BAR_X_OFFSET_DP * this.mDensity)) : wrapWidth);
        dest[0].y = (-dialogHeight) + (DIALOG_PADDING * this.mDensity);
        dest[0].x = (dialogWidth - padding) - (this.mBackgroundButtonTex.getLayoutSize().x / 2.0f);
        // Right-to-left layouts mirror the button to the left side.
        if (this.mIsRtl) {
            dest[0].x = -dest[0].x;
        }
        dest[1].y = (dialogHeight - ((this.mDensity * DIALOG_PADDING) * 2.0f)) - (this.mHeaderTex.getLayoutSize().y / 2.0f);
        dest[1].x = (-dialogWidth) + padding + (this.mHeaderTex.getLayoutSize().x / 2.0f);
        // Description top sits 13 dp under the header's bottom; the next line then moves to its
        // centre.
        dest[2].y = ((dialogHeight - ((this.mDensity * DIALOG_PADDING) * 2.0f)) - this.mHeaderTex.getLayoutSize().y) - (this.mDensity * DESCRIPTION_Y_OFFSET_DP);
        dest[2].y = dest[2].y - (this.mDescriptionTex.getLayoutSize().y / 2.0f);
        dest[2].x = (-dialogWidth) + padding + (this.mDescriptionTex.getLayoutSize().x / 2.0f);
        dest[3].x = PORT_ROI_ANIM_POS_DP[0].x * this.mDensity;
        dest[3].y = PORT_ROI_ANIM_POS_DP[0].y * this.mDensity;
        dest[4].y = dest[0].y + (this.mBackgroundButtonTex.getLayoutSize().y / 2.0f);
        // Images are centred midway between the button top and the description bottom; with those
        // at -600 and 300 the images sit at -150.
        dest[4].y += ((dest[2].y - (this.mDescriptionTex.getLayoutSize().y / 2.0f)) - dest[4].y) / 2.0f;
        dest[4].x = 0.0f;
        dest[5].x = 0.0f;
        dest[5].y = dest[0].y;
        for (Vector3F vectorItem : dest) {
            vectorItem.add(0.0f, tsbMargin / 2.0f, 0.0f);
        }
        this.mButtonTex.setPostTranslation(dest[0]);
        this.mBackgroundButtonTex.setPostTranslation(dest[0]);
        this.mHeaderTex.setPostTranslation(dest[1]);
        this.mDescriptionTex.setPostTranslation(dest[2]);
        this.mRoiTex.setPostTranslation(dest[3]);
        this.mResourceTex.setPostTranslation(dest[4]);
        this.mAnimResourceTex.setPostTranslation(dest[4]);
        this.mPagination.setPostTranslation(dest[5]);
    }

    /**
     * The button and description are right-aligned above a fixed offset from the bottom of the
     * area between the top bar and the TSB margin; RTL mirrors them.
     */
    private void positionLaunchTextures() {
        float tsbMargin = LayoutManager.getTsbMarginHeight() * this.mDensity;
        float topBarMargin = LayoutManager.getTopBarY() * this.mDensity;
        if (Util.VERBOSE) {
            Log.v(TAG, "mDensity:" + this.mDensity + " screen:" + (this.mViewSize.width / this.mDensity) + "x" + (this.mViewSize.height / this.mDensity) + " dp tsbOffset:" + tsbMargin + " topMargin:" + topBarMargin);
        }
        Vector3F[] dest = new Vector3F[2];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = new Vector3F();
        }
        float bottomMargin = this.mDensity * PADDING;
        float buttonMargin = this.mDensity * PADDING;
        // The usable height excludes the TSB margin and top bar; half of it is the bottom edge in
        // centred coordinates.
        float buttonAreaHeight = (this.mViewSize.height - tsbMargin) - topBarMargin;
        float dialogHeight = buttonAreaHeight / 2.0f;
        float dialogWidth = this.mViewSize.width / 2.0f;
        int wrapWidth = (int) (this.mViewSize.width - (this.mDensity * 128.0f));
        // Offset of 168 dp by default, 236 dp when isLargeScreen229 is true, and 192 dp for a
        // large screen with a soft TSB.
        float buttonY = this.mDensity * 168.0f;
        if (CameraApp.getInstance().isLargeScreen229()) {
            buttonY = this.mDensity * 236.0f;
        } else if (CameraApp.getInstance().isLargeScreen() && CameraApp.getInstance().hasSoftTSB()) {
            buttonY = this.mDensity * 192.0f;
        }
        this.mDescriptionTex.setWordWrapWidth(wrapWidth);
        dest[0].x = (dialogWidth - buttonMargin) - (this.mButtonTex.getScaledWidth() / 2.0f);
        if (this.mIsRtl) {
            dest[0].x = -dest[0].x;
        }
        // With a 2000 px area at density 3 the button centre is at -1000 + 504 + 96 + its height.
        dest[0].y = (-dialogHeight) + buttonY + bottomMargin + this.mButtonTex.getScaledHeight();
        this.mButtonTex.setTextAlign(Layout.Alignment.ALIGN_OPPOSITE);
        this.mButtonTex.setPostTranslation(dest[0]);
        dest[1].x = (dialogWidth - buttonMargin) - (this.mDescriptionTex.getScaledWidth() / 2.0f);
        if (this.mIsRtl) {
            dest[1].x = -dest[1].x;
        }
        // The description sits 32 dp above the button centre plus half its own height.
        dest[1].y = dest[0].y + bottomMargin + (this.mDescriptionTex.getScaledHeight() / 2.0f);
        this.mDescriptionTex.setTextAlign(Layout.Alignment.ALIGN_OPPOSITE);
        this.mDescriptionTex.setPostTranslation(dest[1]);
        if (this.mResourceTex.isVisible()) {
            // The tappable resource is placed on the mode slider's list icon.
            this.mResourceTex.setPostTranslation(getModeButtonPosition());
        }
    }

    /**
     * Same scheme as the dialog layout but over the whole area between top bar and TSB margin,
     * with the header 72 dp below the top, the button on the bottom edge and the close button in
     * the top corner.
     */
    private void positionTextures(HelpScreensModes mode) {
        float tsbMargin = LayoutManager.getTsbMarginHeight() * this.mDensity;
        float topBarMargin = LayoutManager.getTopBarY() * this.mDensity;
        if (Util.VERBOSE) {
            Log.v(TAG, "mDensity:" + this.mDensity + " screen:" + (this.mViewSize.width / this.mDensity) + "x" + (this.mViewSize.height / this.mDensity) + " dp tsbOffset:" + tsbMargin + " topMargin:" + topBarMargin);
        }
        this.mButtonTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        this.mDescriptionTex.setTextAlign(Layout.Alignment.ALIGN_NORMAL);
        float padding = this.mDensity * PADDING;
        float dialogHeight = (this.mViewSize.height - tsbMargin - topBarMargin) / 2.0f;
        float dialogWidth = this.mViewSize.width / 2.0f;
        // Slots: 0 button and pill, 1 header, 2 description, 3 ROI, 4 images, 5 close button, 6
        // pagination.
        Vector3F[] dest = new Vector3F[7];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = new Vector3F();
        }
        int wrapWidth = (int) (this.mViewSize.width - (2.0f * padding));
        this.mHeaderTex.setWordWrapWidth(wrapWidth);
        this.mDescriptionTex.setWordWrapWidth(this.mCurrentScreenConfig[this.mCurrentScreenIdx].mShowRoi ? (int) (((float) wrapWidth) - (PORT_EXPOSURE_BAR_X_OFFSET_DP * this.mDensity)) : wrapWidth);
        // The button's bottom edge rests on the bottom of the area.
        dest[0].y = (-dialogHeight) + (this.mBackgroundButtonTex.getLayoutSize().y / 2.0f);
        dest[0].x = (dialogWidth - padding) - (this.mBackgroundButtonTex.getLayoutSize().x / 2.0f);
        if (this.mIsRtl) {
            dest[0].x = -dest[0].x;
        }
        dest[1].y = (dialogHeight - (this.mDensity * PORT_HEADER_Y_OFFSET_DP)) - (this.mHeaderTex.getLayoutSize().y / 2.0f);
        dest[1].x = (-dialogWidth) + padding + (this.mHeaderTex.getLayoutSize().x / 2.0f);
        float headerY = (dialogHeight - (this.mDensity * PORT_HEADER_Y_OFFSET_DP)) - this.mHeaderTex.getLayoutSize().y;
        float descriptionY = headerY - (this.mDensity * DESCRIPTION_Y_OFFSET_DP);
        dest[2].y = descriptionY - (this.mDescriptionTex.getLayoutSize().y / 2.0f);
        dest[2].x = (-dialogWidth) + padding + (this.mDescriptionTex.getLayoutSize().x / 2.0f);
        dest[3].x = PORT_ROI_ANIM_POS_DP[0].x * this.mDensity;
        dest[3].y = PORT_ROI_ANIM_POS_DP[0].y * this.mDensity;
        dest[4].y = dest[0].y + (this.mBackgroundButtonTex.getLayoutSize().y / 2.0f);
        dest[4].y += ((dest[2].y - (this.mDescriptionTex.getLayoutSize().y / 2.0f)) - dest[4].y) / 2.0f;
        dest[4].x = 0.0f;
        // Close button inset 32 dp from the right and top edges, not mirrored for RTL.
        dest[5].x = (dialogWidth - padding) - (this.mCloseTex.getLayoutSize().x / 2.0f);
        dest[5].y = (dialogHeight - padding) - (this.mCloseTex.getLayoutSize().y / 2.0f);
        dest[6].x = 0.0f;
        dest[6].y = dest[0].y;
        for (Vector3F vectorItem : dest) {
            vectorItem.add(0.0f, tsbMargin / 2.0f, 0.0f);
        }
        this.mButtonTex.setPostTranslation(dest[0]);
        this.mBackgroundButtonTex.setPostTranslation(dest[0]);
        this.mHeaderTex.setPostTranslation(dest[1]);
        this.mDescriptionTex.setPostTranslation(dest[2]);
        this.mRoiTex.setPostTranslation(dest[3]);
        this.mResourceTex.setPostTranslation(dest[4]);
        this.mAnimResourceTex.setPostTranslation(dest[4]);
        this.mCloseTex.setPostTranslation(dest[5]);
        this.mPagination.setPostTranslation(dest[6]);
    }

    private Vector3F getModeButtonPosition() {
        // Reads the MODES_SLIDER component, so that component must exist when the launch layout
        // with a resource runs.
        ModeSliderComponent slider = (ModeSliderComponent) this.mTextureManager.getComponent(DrawOrder.MODES_SLIDER);
        return new Vector3F(-slider.getModeListIconOffset(), slider.getPosition().y, 0.0f);
    }

    private Vector3F getModeInfoButtonPosition() {
        // Right edge less 20 dp, and the mode slider's dp height above the view's bottom edge.
        return new Vector3F((this.mViewSize.width / 2.0f) - (DIALOG_PADDING * this.mDensity), ((-this.mViewSize.height) / 2.0f) + (LayoutManager.getModeSliderY() * this.mDensity), 0.0f);
    }

    private void startScreenAnimation(ScreenConfig screenConfig) {
        // Only the drag-for-focus page has a demo; other ROI pages show the ROI and slider without
        // motion.
        if (ScreenConfig.SCREEN_DRAG_FOR_FOCUS == screenConfig) {
            PointF[] path = PORT_ROI_ANIM_POS_DP;
            Vector3F[] dest = new Vector3F[path.length];
            for (int i = 0; i < dest.length; i++) {
                // Demo points converted from dp to pixels; at density 3 the second point is (-348,
                // 150).
                dest[i] = new Vector3F(path[i].x * this.mDensity, path[i].y * this.mDensity, 0.0f);
            }
            this.mRoiTex.setPostTranslation(0.0f, 0.0f, 0.0f);
            this.mRoiTex.setVisibility(true);
            setRoiActive(this.mRoiTex, false);
            this.mExposureTexture.setVisibility(true);
            // Slider sits 28 dp in from the right edge, vertically halfway between the mode
            // slider's top and the view's top edge.
            this.mExposureTexture.setPostTranslation((this.mViewSize.width / 2.0f) - (this.mDensity * 28.0f), (ModesSliderTexture.getTopYPosition(this.mDensity, this.mViewSize.height) + (this.mViewSize.height / 2.0f)) / 2.0f, 0.0f);
            // The first step starts after 1000 ms.
            postAnimation(getDragFocusAnimations(dest), 0, 1000, ScreenConfig.SCREEN_DRAG_FOR_FOCUS);
        }
    }

    // Each step moves the ROI to the next point; the last one returns to the start.
    private Animation[] getDragFocusAnimations(Vector3F[] dest) {
        // Restarts the exposure counter so each demo begins at the lowest slider value.
        this.mExposureValue = 0;
        RoiTranslateAnimation[] animations = new RoiTranslateAnimation[dest.length];
        for (int i = 0; i < dest.length; i++) {
            RoiTranslateAnimation roiTranslateAnimation = new RoiTranslateAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    HelpScreens.this.mRenderer.requestRenderContinuously(HelpScreens.this);
                    int nextIdx = ((RoiTranslateAnimation) animation).mNextIdx;
                    // The step leaving the centre turns the ROI active and the step returning to
                    // it turns it inactive; the others leave it as it is.
                    if (nextIdx == 1) {
                        HelpScreens.setRoiActive(HelpScreens.this.mRoiTex, true);
                    } else if (nextIdx == 0) {
                        HelpScreens.setRoiActive(HelpScreens.this.mRoiTex, false);
                    }
                    HelpScreens.this.mRoiTex.setLensMoving(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Maps the counter into the range; for -12..12 there are 25 steps, so counters
                    // 0, 6, 12, 18, 24, 30 give -12, -6, 0, 6, 12, -7.
                    int num_steps = (HelpScreens.this.mExposureRange.getUpper() - HelpScreens.this.mExposureRange.getLower()) + 1;
                    int middle_val = HelpScreens.this.mExposureRange.getUpper();
                    HelpScreens.this.mRenderer.requestRenderWhenDirty(HelpScreens.this);
                    HelpScreens.this.mExposureTexture.setValue((HelpScreens.this.mExposureValue % num_steps) - middle_val);
                    HelpScreens.this.mExposureValue = HelpScreens.this.mExposureValue + 6;
                    // Queues the next step 1000 ms later, so the demo loops until the handler is
                    // cleared or the tutorial closes.
                    HelpScreens.this.postAnimation(animations, ((RoiTranslateAnimation) animation).mNextIdx, 1000, ScreenConfig.SCREEN_DRAG_FOR_FOCUS);
                    HelpScreens.this.mRoiTex.setLensMoving(false);
                }

                @Override
                public void onAnimationCancel(Animation animation) {
                    HelpScreens.this.mRenderer.requestRenderWhenDirty(HelpScreens.this);
                }
            }, 400, dest[i], i == dest.length + -1 ? dest[0] : dest[i + 1], Animation.RepeatMode.RESTART, 0, i == animations.length + -1 ? 0 : i + 1);
            animations[i] = roiTranslateAnimation;
            animations[i].setInterpolator(new DecelerateInterpolator());
        }
        return animations;
    }

    /**
     * Starts the given step after the delay unless help has closed, then tracks it keyed by the
     * screen's ordinal.
     */
    private void postAnimation(final Animation[] animations, final int index, final long delayMillis, final ScreenConfig screenConfig) {
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (HelpScreens.this.mCurrentScreenConfig != null) {
                    animations[index].startAnimation(HelpScreens.this.mRoiTex, 0);
                    HelpScreens.this.mAnimationTracker.addAnimation(animations[index], screenConfig.ordinal());
                }
            }
        }, delayMillis);
    }

    /**
     * Restores full preview alpha through the CAMERA_PREVIEW component.
     */
    private void setBackgroundAlpha() {
        ((CameraPreview) this.mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW)).setPreviewAlpha(1.0f);
    }

    /**
     * Forwards the flag to the preview's blur.
     */
    private void setBackgroundBlur(boolean btnPressed) {
        ((CameraPreview) this.mTextureManager.getComponent(DrawOrder.CAMERA_PREVIEW)).showPreviewBlur(btnPressed);
    }

    /**
     * Zoom is -100 times the fraction of the drag covered; with 216 px total and 108 px moved it
     * is -50, in either direction.
     */
    private void triggerZoom(float translationDistance, float dragDistance) {
        float zoom;
        if (this.mCurrentScreenConfig != null) {
            zoom = (Math.abs(translationDistance) * -100.0f) / dragDistance;
        } else {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putFloat("VALUE", zoom);
        bundle.putInt("TYPE", Trigger.DragType.SCROLL.ordinal());
        bundle.putInt("ORIENTATION", 0);
        this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.ZOOM_FIRST_ANIMATION, bundle));
    }

    // Dips to zero and back twice, then holds at full value.
    private class ModeInfoInterpolator extends BaseInterpolator {
        private ModeInfoInterpolator() {
        }

        /**
         * Four linear slices of width 0.136: output goes about 0.997 to 0 to 0.997 to 0 to 0.997
         * by input 0.544, then 1; at input 0.3 it is about 0.79.
         */
        @Override
        public float getInterpolation(float input) {
            if (input <= HelpScreens.MODE_INFO_ANIM_ITEM) {
                return (HelpScreens.MODE_INFO_ANIM_ITEM - input) * HelpScreens.MODE_INFO_ANIM_RADIO;
            }
            if (input <= HelpScreens.MODE_INFO_ANIM_ITEM * 2.0f) {
                return (input - HelpScreens.MODE_INFO_ANIM_ITEM) * HelpScreens.MODE_INFO_ANIM_RADIO;
            }
            // 0.40800002 is three slices, 3 * 0.136.
            if (input <= 0.40800002f) {
                return (0.40800002f - input) * HelpScreens.MODE_INFO_ANIM_RADIO;
            }
            if (input <= HelpScreens.MODE_INFO_ANIM_ITEM * 4.0f) {
                return (input - 0.40800002f) * HelpScreens.MODE_INFO_ANIM_RADIO;
            }
            return 1.0f;
        }
    }

    /**
     * Restarts the mode-info pulse from startValue to 1 over 2200 ms, repeated 4 times, driven by
     * ModeInfoInterpolator and keyed 0 in the tracker.
     */
    private void startModeInfoScaleAnim(float startValue) {
        // DIALOG_MODE_INFO_INVALID means no pulse; the tracker is cleared in both cases. A pulse
        // cut short never reaches its end callback, so its continuous rendering is released here.
        if (startValue == DIALOG_MODE_INFO_INVALID) {
            this.mAnimationTracker.clearAnimations();
            this.mRenderer.requestRenderWhenDirty(this);
            return;
        }
        this.mAnimationTracker.clearAnimations();
        ScaleAnimation scaleAnim = new ScaleAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                HelpScreens.this.mRenderer.requestRenderContinuously(HelpScreens.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                HelpScreens.this.mRenderer.requestRenderWhenDirty(HelpScreens.this);
            }
        }, DIALOG_MODE_INFO_DURATION, startValue, 1.0f, Animation.RepeatMode.RESTART, 4);
        // Starts with the component's current orientation; the interpolator is set right after.
        scaleAnim.startAnimation(new Texture[]{this.mModeInfoTex}, this.mOrientation);
        scaleAnim.setInterpolator(new ModeInfoInterpolator());
        this.mAnimationTracker.addAnimation(scaleAnim, 0);
    }

    /**
     * Advances the tutorial by one page. The first-time setting cleared depends on the page
     * tapped, so a two-page tutorial clears its setting only from the page that names it, and
     * pages not listed clear nothing.
     */
    private void singleTap() {
        Bundle bundle;
        if (this.mCurrentScreenConfig != null) {
            bundle = new Bundle();
        } else {
            return;
        }
        this.mAnimationTracker.clearAnimations();
        if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_MODE_DRAG_TUTORIAL) {
            this.mModesDragTex.setAnimationCallback(null);
            this.mModesDragTex.stopAnimation();
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_MODE_DRAG, false);
            // Carried in the HELP_COMPLETE bundle if the sequence ends on this page.
            bundle.putBoolean("MODES_HELP_SHOWN", true);
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.PINCH_ZOOM_TUTORIAL) {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_PINCH_ZOOM, false);
            this.mModesDragTex.setAnimationCallback(null);
            this.mModesDragTex.stopAnimation();
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_DRAG_FOR_FOCUS) {
            SettingsManager.set(SettingsManager.FIRST_TIME_TAP_ANYWHERE_USE, false);
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_DUAL_CAMERA_TUTORIAL_PORTRAIT_RESULT) {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_DEPTH_PHOTO, false);
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_DUAL_CAMERA_TUTORIAL_MONO) {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_MONO_PHOTO, false);
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_DUAL_CAMERA_TUTORIAL_SEGMENTATION) {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_SEGMENTATION_PHOTO, false);
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_SELFIE_PORTRAIT_TUTORIAL) {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_SELFIE_PORTRAIT_PHOTO, false);
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_CINEMAGRAPH_TUTORIAL) {
            SettingsManager.set(SettingsManager.FIRST_TIME_ENTER_CINEMAGRAPH, false);
        } else if (this.mCurrentScreenConfig[this.mCurrentScreenIdx] == ScreenConfig.SCREEN_SINGLE_BOKEH_TUTORIAL) {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_SINGLE_BOKEH_PHOTO, false);
        }
        this.mCurrentScreenIdx++;
        // Past the last page the overlay is cleared before HELP_COMPLETE is dispatched, so the
        // state machine reacts with the overlay already hidden.
        if (this.mCurrentScreenIdx >= this.mCurrentScreenConfig.length) {
            show((ScreenConfig[]) null, 0);
            this.mRenderer.dispatchEvent(new Trigger(Trigger.Event.HELP_COMPLETE, bundle));
            return;
        }
        // Pagination follows the new index only when it is shown.
        if (this.mPagination.isVisible()) {
            this.mPagination.setCurrentPage(this.mCurrentScreenIdx);
        }
        show(this.mCurrentScreenConfig, this.mCurrentScreenIdx);
    }
}
