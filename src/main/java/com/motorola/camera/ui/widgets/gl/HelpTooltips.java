/*
 * Shows at most one first-use help tooltip at a time over the GL camera UI. It picks the tooltip
 * from an ordered list of Tooltip objects and draws it as a tooltip texture plus an optional
 * gradient. State-machine events drive the flow: leaving app init makes every tooltip read its
 * dismissed state from settings, entering idle runs checkTooltips to pick the first tooltip whose
 * shouldShow passes, and capture, settings, mode and close states hide it again. setCurrentTooltip
 * lays out the texture from the chosen tooltip's size, text and anchor, and a fade-in shows it.
 * Tapping its action fades it out, marks it dismissed and looks for the next one. mCurrentTooltip
 * and mHideTooltip are the state shared by these paths, and several entry points synchronize on
 * this instance while touching them.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.util.ArraySet;
import android.util.SizeF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.SmartCameraStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.ViewfinderStates;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.Setting;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.GradientTexture;
import com.motorola.camera.ui.widgets.gl.textures.SimplePopupTexture;
import com.motorola.camera.ui.widgets.gl.textures.TooltipTexture;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class HelpTooltips extends iGlComponent
{

    /**
     * Returned by getTag for the base component.
     */
    private static final String TAG = HelpTooltips.class.getSimpleName();

    /**
     * Slot ids under which the animation tracker keeps the fade animations; the texture's action
     * handler checks the fade-out slot so a second tap during a fade-out does not start another
     * one.
     */
    private static final int FADE_IN_ANIM = 0;
    private static final int FADE_OUT_ANIM = 1;

    private static final int MAX_EXIT_COUNT = 3;

    /**
     * One bit per 360 tooltip, all kept together in the TOOLTIP_DISMISSED_MASK setting;
     * Tooltip360.markDismissed ORs a bit in and Tooltip360.initialize tests it.
     */
    private static final long VIEWFINDER_SWITCH_MASK = (0x1L << 0);
    private static final long SPHERICAL_VIEWFINDER_MASK = (0x1L << 1);
    private static final long MINIMAP_VIEWFINDER_MASK = (0x1L << 2);
    private static final long CAPTURE_SOFT_360_MASK = (0x1L << 3);
    private static final long CAPTURE_HARD_360_MASK = (0x1L << 4);
    private static final long GALLERY_360_MASK = (0x1L << 5);
    private static final long MODE_SWITCH_360_MASK = (0x1L << 6);
    private static final long CAMERA_SWITCH_360_MASK = (0x1L << 7);

    /**
     * Bits 0 through 5 (0x3f), the first-launch group; Tooltip360SecondLaunch only becomes
     * eligible once every one of these bits is set in the stored mask.
     */
    private static final long FIRST_LAUNCH_360_MASK = 0x3fL;
    /**
     * All eight 360 bits (0xff); resetTooltip360 clears exactly these from the stored mask and
     * leaves any higher bits alone.
     */
    private static final long TOOLTIP_360_MASK = 0xffL;
    /**
     * Bits 6 and 7 only: 0xff & ~0x3f = 0xc0, the mode-switch and camera-switch bits.
     */
    private static final long SECOND_LAUNCH_360_MASK = TOOLTIP_360_MASK & ~FIRST_LAUNCH_360_MASK;

    /**
     * Durations handed to GeneralAnimation for the fade-in and the shorter fade-out.
     */
    private static final long FADE_IN_DURATION = 300;
    private static final long FADE_OUT_DURATION = 200;
    /**
     * Candidates in priority order: checkTooltips walks this array from the start and shows the
     * first whose shouldShow passes, so an eligible earlier entry keeps every later one from
     * appearing until it is dismissed or stops qualifying. Each entry is its own instance with its
     * own mDismissed flag and cached layout fields.
     */
    private Tooltip[] mTooltips = new Tooltip[] {
        new GoogleLensFirstUseTooltip(),
        new AngleSwitchButtonTooltip(),
        new ViewfinderSwitchTooltip(),
        new SphericalViewfinderTooltip(),
        new MinimapViewfinderTooltip(),
        // 360
        new CaptureSoft360Tooltip(),
        new CaptureHard360Tooltip(),
        new ModeSwitch360Tooltip(),
        new CameraSwitch360Tooltip(),
        // 360 End
        new SubModeTooltip(),
        new CinemaViewfinderTooltip(),
        new SubModeTooltip(),
        new LevelerTooltip(),
        new AutoSmileCaptureToolTip(),
        new SelfieHDRTooltip(),
        new ZoomButtonTooltip()
    };

    /**
     * Texture holding title, text and optional action button; built in loadTextures with a
     * doAction override that starts the fade-out.
     */
    private TooltipTexture mTooltipTexture;
    /**
     * Tooltip currently laid out and shown or fading; null when nothing is shown. Only
     * setCurrentTooltip, dismissCurrentTooltip and hideCurrentTooltip change it.
     */
    private Tooltip mCurrentTooltip;
    /**
     * Backdrop drawn behind the tooltip; it is made visible only for tooltips built with
     * hasGradient true.
     */
    private GradientTexture mGradientTexture;

    /**
     * True while tooltips must stay off screen. It starts true, so nothing appears until the first
     * idle entry clears it; capture, settings, close and top-bar states set it again.
     * dismissCurrentTooltip and onRotate check it before showing anything.
     */
    private boolean mHideTooltip = true;
    /**
     * Keeps the running fade animations by slot id and advances them once per frame from
     * onPreDraw.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Notified with true when a fade-in starts and false when a fade-out starts; being a set, a
     * listener registered twice is only notified once.
     */
    private Set<AbstractComponentVisibilityListener> mVisibilityListeners
            = new ArraySet<AbstractComponentVisibilityListener>();

    /**
     * Passes the texture manager and renderer to the base component, which exposes them as
     * mTextureManager and mRenderer.
     */
    public HelpTooltips(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Creates both textures and leaves them hidden, so nothing is drawn until a fade-in start
     * callback makes them visible.
     */
    @Override
    public synchronized boolean loadTextures() {
        // The tooltip texture's action callback starts the fade-out unless one is already tracked;
        // the real dismissal then happens when that fade ends.
        mTooltipTexture = new TooltipTexture(mRenderer) {
            @Override
            protected void doAction() {
                if (!mAnimationTracker.hasAnimation(FADE_OUT_ANIM)) {
                    animateDismissCurrentTooltip();
                }
            }
        };
        // White gradient running right; its scale, position and rotation are set per tooltip in
        // setCurrentTooltip.
        mGradientTexture = new GradientTexture(mRenderer, GlToolBox.Color.WHITE,
                GradientTexture.DIRECTION.RIGHT);

        mTooltipTexture.loadTexture();
        mTooltipTexture.setVisibility(false);
        mGradientTexture.loadTexture();
        mGradientTexture.setVisibility(false);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Nothing to release when the textures were never initialized, so the texture fields are
        // not touched in that case.
        if (!isTexInitialized()) {
            return;
        }
        mTooltipTexture.unloadTexture();
        mGradientTexture.unloadTexture();
    }

    /**
     * States this component receives in stateChanged; the list covers the keys tested there and
     * the ones the tooltips' shouldDismiss overrides look for, such as camera select UI, mode
     * change and idle exit.
     */
    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_KEY)
                .add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                .add(CameraModeSwitch.MODE_CHANGE_KEY)
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .add(Main.CLOSE_KEY)
                .add(MultiShotStates.MULTI_SHOT_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_KEY)
                .add(SettingsStates.SETTINGS_KEY)
                .add(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)
                .add(SettingsStates.SETTINGS_OPENED_TUTORIAL_360_KEY)
                .add(SingleShotStates.SINGLE_SHOT_KEY)
                .add(VideoStates.VIDEO_CALL_CAPTURE_KEY)
                .add(ViewfinderStates.VIEWFINDER_KEY)
                .add(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                .add(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                .add(TopBarStates.TOP_BAR_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .build();
    }

    /**
     * The else-if chain runs at most one branch per event, tested top to bottom, so an event
     * matching two conditions only takes the first. After the chain, the current tooltip, if any,
     * gets its own chance to dismiss on the same event.
     */
    @Override
    public synchronized void stateChanged(final ChangeEvent<StateKey, FsmContext> event) {
        // Leaving app init is when each tooltip loads its dismissed flag from settings; shouldShow
        // relies on that having happened.
        if (StateHelper.isExitingAppInit(event)) {
            initializeTooltips();
        } else if (StateHelper.isEnteringIdle(event)) {
            // Only an idle entry that follows a hide looks for a tooltip; further idle entries
            // while mHideTooltip is already false do nothing, since dismissCurrentTooltip picks
            // the next tooltip itself.
            if (mHideTooltip) {
                mHideTooltip = false;
                checkTooltips();
            }
        } else if (event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_KEY)) {
            // Opening the tutorial from settings restores the first-use flags to their defaults
            // and reloads every tooltip, so they can appear again on the next idle entry.
            resetForPlayTutorial(true);
        } else if (event.isEntering(CameraModeSwitch.MODE_KEY)
                || event.isEntering(MultiShotStates.MULTI_SHOT_KEY)
                || event.isEntering(PhotoRollStates.PHOTO_ROLL_KEY)
                || event.isEntering(SettingsStates.SETTINGS_KEY)
                || event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)
                || event.isEntering(VideoStates.VIDEO_CALL_CAPTURE_KEY)
                || event.isEntering(ViewfinderStates.VIEWFINDER_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_ACTIONS_UI_KEY)
                || event.isEntering(SmartCameraStates.SMART_CAMERA_PROCESSING_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            // Entering any capture, settings, viewfinder, smart-camera or gallery state hides the
            // tooltip without marking it dismissed, so the same one can come back on the next idle
            // entry.
            mHideTooltip = true;
            if (mCurrentTooltip != null) {
                hideCurrentTooltip();
            }
        } else if ((event.isExiting(CameraModeSwitch.MODE_KEY) && !SettingsHelper.isPhotoMode())
                || (event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY))) {
            // Only during a tutorial does leaving the mode switch into a non-photo mode, or
            // showing the mode UI, end it: the first-use flags are flipped away from their
            // defaults and the tooltip is hidden. Outside a tutorial this branch changes nothing.
            if (CameraApp.getInstance().isPlayingTutorial()) {
                resetForPlayTutorial(false);
                if (mCurrentTooltip != null) {
                    hideCurrentTooltip();
                }
            }
        } else if (event.isEntering(Main.CLOSE_KEY)) {
            // Closing ends a running tutorial and always hides the tooltip, leaving mHideTooltip
            // true for the next session start.
            if (CameraApp.getInstance().isPlayingTutorial()) {
                resetForPlayTutorial(false);
            }
            mHideTooltip = true;
            if (mCurrentTooltip != null) {
                hideCurrentTooltip();
            }
        } else if (event.isEntering(TopBarStates.TOP_BAR_KEY)) {
            // On entering the top bar, a tooltip that reacts to it is dismissed for good (for a
            // top-bar item tooltip, when the opened setting is its own); any other tooltip is only
            // hidden and showing is paused.
            if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(event)) {
                dismissCurrentTooltip();
            } else {
                mHideTooltip = true;
                if (mCurrentTooltip != null) {
                    hideCurrentTooltip();
                }
            }
        } else if (event.isEntering(SettingsStates.SETTINGS_OPENED_TUTORIAL_360_KEY)) {
            // Replays the 360 tooltips by clearing their stored bits and reloading every tooltip.
            resetTooltip360();
        }

        // Branches above that hid the tooltip leave mCurrentTooltip null, so this check is then
        // skipped. If dismissCurrentTooltip above already moved on to a new tooltip, that new one
        // is asked about this same event too.
        if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(event)) {
            dismissCurrentTooltip();
        }
    }

    @Override
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Only the dismissal check is locked; the event is always passed to the base handler
        // afterwards, whether or not a tooltip was dismissed.
        synchronized (this) {
            if (mCurrentTooltip != null && mCurrentTooltip.shouldDismiss(event)) {
                dismissCurrentTooltip();
            }
        }
        return super.onKeyEvent(keyCode, event);
    }

    @Override
    public synchronized boolean onPreDraw(float[] mvpMatrix, float[] mvMatrix, float[] matrix) {
        // Fade callbacks change alpha and visibility during this update, so the returned
        // visibility reflects this frame, for example false right after a fade-out ended and
        // dismissCurrentTooltip hid the texture.
        mAnimationTracker.animationUpdate(mvpMatrix);
        return mTooltipTexture.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] mvpMatrix, float[] mvMatrix, float[] matrix) {
        // The gradient is drawn first and the tooltip texture after it.
        mGradientTexture.draw(mvpMatrix, matrix);
        mTooltipTexture.draw(mvpMatrix, matrix);
    }

    /**
     * No work here; positions are computed again each time setCurrentTooltip runs.
     */
    @Override
    public synchronized void onSurfaceChanged(PreviewSize previewSize,
            PreviewSize videoSize) {
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        // Returns false before the textures are initialized; after that the tooltip texture
        // decides whether it used the touch.
        return isTexInitialized() && mTooltipTexture.onUiEvent(event);
    }

    @Override
    public void onRotate(int degrees) {
        // The base handling runs first, and nothing else happens before the textures are
        // initialized.
        super.onRotate(degrees);
        if (!isTexInitialized()) return;
        // A shown, rotatable tooltip that still qualifies is laid out again and faded in afresh;
        // setCurrentTooltip first tells it that it stopped being current. A tooltip that no longer
        // qualifies keeps its old layout.
        if (!mHideTooltip && mCurrentTooltip != null &&
                mCurrentTooltip.shouldShow(mTextureManager) && mCurrentTooltip.mCanRotate) {
            setCurrentTooltip(mCurrentTooltip);
            animateDisplayCurrentTooltip();
        }
    }

    /**
     * Makes each tooltip reload its dismissed state from settings; called after app init, on
     * tutorial entry and on a 360 reset.
     */
    private void initializeTooltips() {
        for (Tooltip tooltip : mTooltips) {
            tooltip.initialize();
        }
    }

    /**
     * With enter true each of the three first-use flags is written equal to its default; with
     * enter false the opposite is written. For a default of true, entering writes true (true ==
     * true) and leaving writes false. EXITED_COUNT becomes 3 either way, which satisfies the
     * exitedCount >= 1 test in SecondLaunchTooltip.
     */
    private void resetForPlayTutorial(boolean enter) {
        CameraApp.getInstance().setPlayingTutorial(enter);
        SettingsManager.set(SettingsManager.FIRST_TIME_USE_ANGLE_BUTTON,
                enter == (Boolean) SettingsManager.get(
                        SettingsManager.FIRST_TIME_USE_ANGLE_BUTTON).getDefaultValue());
        SettingsManager.set(SettingsManager.FIRST_TIME_SMART_CAM_TIP_SHOW,
                enter == (Boolean) SettingsManager.get(
                        SettingsManager.FIRST_TIME_SMART_CAM_TIP_SHOW).getDefaultValue());
        SettingsManager.set(SettingsManager.FIRST_TIME_SMART_CAM_DISABLE_TIP_SHOW,
                enter == (Boolean) SettingsManager.get(
                        SettingsManager.FIRST_TIME_SMART_CAM_DISABLE_TIP_SHOW).getDefaultValue());
        SettingsManager.set(SettingsManager.EXITED_COUNT, 3);

        // Only entering reloads the tooltips; leaving only writes settings, so tooltips keep their
        // in-memory flags until the next initialize.
        if (enter) {
            initializeTooltips();
        }
    }

    /**
     * Clears only the eight 360 bits and keeps the rest, for example a stored 0x1ff becomes 0x100,
     * then every tooltip reloads so the 360 ones count as undismissed again.
     */
    private void resetTooltip360() {
        SettingsManager.set(SettingsManager.TOOLTIP_DISMISSED_MASK,
                SettingsManager.get(SettingsManager.TOOLTIP_DISMISSED_MASK).getValue()
                        & ~TOOLTIP_360_MASK);
        initializeTooltips();
    }

    public void checkTooltips() {
        // While accessibility is enabled no tooltip is chosen at all and the current one is left
        // untouched.
        if (CameraApp.getInstance().isAccessibilityEnabled()) return;

        // Array order decides priority. If the first qualifying tooltip is already current nothing
        // restarts; if none qualifies, the current tooltip stays as it is.
        for (Tooltip tooltip : mTooltips) {
            if (tooltip.shouldShow(mTextureManager)) {
                if (mCurrentTooltip != tooltip) {
                    setCurrentTooltip(tooltip);
                    animateDisplayCurrentTooltip();
                }
                break;
            }
        }
    }

    /**
     * Layout runs in two passes. The first updateDisplay turns the preset dp size into the
     * texture's view size; the texture then measures its content, the measured size in dp replaces
     * mSize, and the second updateDisplay places the tooltip using that real size.
     */
    private void setCurrentTooltip(Tooltip tooltip) {
        // The outgoing tooltip, which is the same object when onRotate re-lays it out, is told it
        // is no longer current.
        if (mCurrentTooltip != null) {
            mCurrentTooltip.onCurrentChanged(false, mTextureManager);
        }
        mCurrentTooltip = tooltip;
        // Only rotatable tooltips make the texture follow the current display orientation.
        if (mCurrentTooltip.mCanRotate) {
            mTooltipTexture.setDisplayOrientation(mOrientation);
        }
        // Three-argument form, so subclasses that anchor by rotation get the current orientation.
        mCurrentTooltip.updateDisplay(mRenderer, mTextureManager, mOrientation);
        mTooltipTexture.setViewSize(mCurrentTooltip.mTextureSize);
        // Tooltips built without an action resource get text only, with no action button.
        if (mCurrentTooltip.mNoAction) {
            mTooltipTexture.setContent(
                    mCurrentTooltip.mTitleResource, mCurrentTooltip.mTextResource);
        } else {
            mTooltipTexture.setContent(
                    mCurrentTooltip.mTitleResource, mCurrentTooltip.mTextResource, mCurrentTooltip
                            .mActionResource);
        }
        // The arrow side and offset come from the first updateDisplay pass and are refreshed by
        // the second pass only through mTexturePosition below.
        mTooltipTexture.setArrowDirection(
                mCurrentTooltip.mArrowDirection, mCurrentTooltip.mArrowPosition);
        mTooltipTexture.adjustHeight();
        mTooltipTexture.adjustWidth();
        // Divides the measured pixel layout by surface density to get dp, the inverse of
        // updateDisplay, for example 600 x 200 px at density 2.5 gives 240 x 80 dp.
        SizeF tooltipActualSize = new SizeF(
                mTooltipTexture.getLayoutSize().x / mRenderer.getSurfaceDensity(),
                mTooltipTexture.getLayoutSize().y / mRenderer.getSurfaceDensity());
        // Let tooltip texture override the size settings
        mCurrentTooltip.setSize(tooltipActualSize);
        // This tooltip may depend on some other component size
        // So we should update the display again.
        mCurrentTooltip.updateDisplay(mRenderer, mTextureManager, mOrientation);
        // The gradient transforms are copied even when mHasGradient is false; the fade-in start
        // callback decides whether the gradient becomes visible.
        mTooltipTexture.setPostTranslation(mCurrentTooltip.mTexturePosition);
        mGradientTexture.setPostScale(mCurrentTooltip.mGradientSize);
        mGradientTexture.setPostTranslation(mCurrentTooltip.mGradientPosition);
        mGradientTexture.setPreRotation(mCurrentTooltip.mGradientRotation);
    }

    /**
     * Permanent dismissal: markDismissed records it (most subclasses write a setting), the
     * reference is dropped, and unless showing is paused the next qualifying tooltip is picked
     * straight away.
     */
    private void dismissCurrentTooltip() {
        mTooltipTexture.setVisibility(false);
        mGradientTexture.setVisibility(false);
        if (mCurrentTooltip != null) {
            mCurrentTooltip.onCurrentChanged(false, mTextureManager);
            mCurrentTooltip.markDismissed();
            mCurrentTooltip = null;
        }
        if (!mHideTooltip) {
            checkTooltips();
        }
    }

    /**
     * Temporary hide: unlike dismissCurrentTooltip nothing is recorded, so the same tooltip can
     * return on the next check.
     */
    private void hideCurrentTooltip() {
        mTooltipTexture.setVisibility(false);
        mGradientTexture.setVisibility(false);
        if (mCurrentTooltip != null) {
            mCurrentTooltip.onCurrentChanged(false, mTextureManager);
        }
        mCurrentTooltip = null;
    }

    /**
     * Fades both textures from alpha 0 to 1. Listeners hear true immediately, but the tooltip is
     * only told it is current when the fade ends.
     */
    private void animateDisplayCurrentTooltip() {
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.
                GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is switched on at alpha 0, so the first drawn frame of the fade is
                // transparent.
                mTooltipTexture.setAlpha(0f);
                mTooltipTexture.setVisibility(true);
                mGradientTexture.setAlpha(0f);
                // The gradient only shows for tooltips built with hasGradient true.
                mGradientTexture.setVisibility(mCurrentTooltip.mHasGradient);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                mTooltipTexture.setAlpha(value);
                mGradientTexture.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tooltip may have been hidden or dismissed while fading, so the null check
                // avoids notifying nothing.
                if (mCurrentTooltip != null) {
                    mCurrentTooltip.onCurrentChanged(true, mTextureManager);
                }
            }
        }, FADE_IN_DURATION, 0f, 1f, Animation.RepeatMode.RESTART, 0);
        // Kept under the fade-in slot, so onPreDraw advances it each frame.
        animation.startAnimation(mTooltipTexture, mOrientation);
        mAnimationTracker.addAnimation(animation, FADE_IN_ANIM);

        for (AbstractComponentVisibilityListener listener : mVisibilityListeners) {
            listener.updateVisibility(true);
        }
    }

    /**
     * Fades alpha from 1 to 0; only the end callback performs the real dismissal, so the dismissal
     * is recorded and the next tooltip chosen once the fade finishes. Listeners hear false as the
     * fade starts.
     */
    private void animateDismissCurrentTooltip() {
        GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.
                GeneralAnimationCallback() {
            @Override
            public void applyValue(Animation animation, float value) {
                mTooltipTexture.setAlpha(value);
                mGradientTexture.setAlpha(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissCurrentTooltip();
            }
        }, FADE_OUT_DURATION, 1f, 0f, Animation.RepeatMode.RESTART, 0);
        animation.startAnimation(mTooltipTexture, mOrientation);
        mAnimationTracker.addAnimation(animation, FADE_OUT_ANIM);

        for (AbstractComponentVisibilityListener listener : mVisibilityListeners) {
            listener.updateVisibility(false);
        }
    }

    @Override
    public void registerVisibilityListener(AbstractComponentVisibilityListener listener) {
        // Added listeners are told about each later fade-in and fade-out start.
        mVisibilityListeners.add(listener);
    }

    @Override
    public void unregisterVisibilityListener(AbstractComponentVisibilityListener listener) {
        // Removing a listener that was never added leaves the set unchanged.
        mVisibilityListeners.remove(listener);
    }

    /**
     * Per-tooltip rules and layout data. Constructors set text, dp size and default arrow;
     * updateDisplay fills the pixel size, centre position and arrow read by setCurrentTooltip;
     * initialize and markDismissed keep mDismissed in step with storage; shouldShow and
     * shouldDismiss decide when it appears and when it goes.
     */
    private static abstract class Tooltip {

        /**
         * Bit in TOOLTIP_DISMISSED_MASK for the 360 tooltips; every other tooltip passes 0 and
         * tracks dismissal through its own setting.
         */
        final long mMask;
        final int mTitleResource;
        final int mTextResource;
        /**
         * Not final, so updateActionResource can swap the action label after construction.
         */
        int mActionResource;
        final boolean mHasGradient;
        final boolean mCanRotate;
        /**
         * True only when built with the constructor that takes no action resource.
         */
        final boolean mNoAction;

        /**
         * Pixel size and centre position filled by updateDisplay; subclasses add half the texture
         * size to an anchor point to get the centre.
         */
        PreviewSize mTextureSize = new PreviewSize();
        Vector3F mTexturePosition = new Vector3F();
        Vector3F mGradientSize;
        Vector3F mGradientPosition;
        Rotation mGradientRotation;
        SimplePopupTexture.ArrowDirection mArrowDirection;
        /**
         * Arrow offset along its edge in pixels; base updateDisplay resets it to 0 each pass.
         */
        float mArrowPosition;
        /**
         * Size in dp; starts at the preset size and is replaced by the measured size in
         * setCurrentTooltip.
         */
        SizeF mSize;
        /**
         * In-memory dismissal flag, loaded by initialize and set by markDismissed; shouldShow
         * checks it first.
         */
        boolean mDismissed;

        /**
         * Text-and-action form with title resource 0.
         */
        Tooltip(long mask, int textResource, int actionResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            mMask = mask;
            mTitleResource = 0;
            mTextResource = textResource;
            mActionResource = actionResource;
            mSize = size;
            mArrowDirection = arrowDirection;
            mHasGradient = hasGradient;
            mCanRotate = canRotate;
            mNoAction = false;
        }

        /**
         * Same as the text-and-action form but with a title resource.
         */
        Tooltip(long mask, int titleResource, int textResource, int actionResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            mMask = mask;
            mTitleResource = titleResource;
            mTextResource = textResource;
            mActionResource = actionResource;
            mSize = size;
            mArrowDirection = arrowDirection;
            mHasGradient = hasGradient;
            mCanRotate = canRotate;
            mNoAction = false;
        }

        /**
         * Text-only form: mNoAction is true and mActionResource keeps its default 0.
         */
        Tooltip(long mask, int textResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            mMask = mask;
            mTitleResource = 0;
            mTextResource = textResource;
            mSize = size;
            mArrowDirection = arrowDirection;
            mHasGradient = hasGradient;
            mCanRotate = canRotate;
            mNoAction = true;
        }

        /**
         * Loads mDismissed from whatever storage the subclass uses.
         */
        abstract void initialize();

        /**
         * Records the dismissal; called from dismissCurrentTooltip after the fade-out.
         */
        abstract void markDismissed();

        void updateDisplay(iRenderer renderer, iTextureManager textureManager) {
            // Converts dp to whole pixels by truncation, for example 260 dp at density 2.625 is
            // 682.5 and becomes 682.
            mTextureSize.width = (int)(mSize.getWidth() * renderer.getSurfaceDensity());
            mTextureSize.height = (int)(mSize.getHeight() * renderer.getSurfaceDensity());
            // Resetting position and arrow offset lets subclasses start each pass from the origin.
            mTexturePosition.set(0.0f, 0.0f, 0.0f);
            mArrowPosition = 0.0f;
        }

        /**
         * HelpTooltips always calls this form. By default rotation is ignored and the two-argument
         * form runs, so subclasses that override only the two-argument form still get their layout
         * through this call.
         */
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            updateDisplay(renderer, textureManager);
        }

        /**
         * Lets the action label change after construction.
         */
        void updateActionResource(int resource) {
            mActionResource = resource;
        }

        boolean shouldShow(iTextureManager textureManager) {
            // Blocked once dismissed and whenever SettingsHelper.isCurrentDisplayCli() is true;
            // subclasses add their own conditions on top.
            return !mDismissed && !SettingsHelper.isCurrentDisplayCli();
        }

        /**
         * will only be called when the tooltip is showing
         */
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            return false;
        }

        /**
         * will only be called when the tooltip is showing
         */
        boolean shouldDismiss(KeyEvent event) {
            return false;
        }

        /**
         * Hook told true when the fade-in ends and false when the tooltip stops being current;
         * empty by default.
         */
        void onCurrentChanged(boolean isCurrent, iTextureManager manager) {

        }

        /**
         * Called by setCurrentTooltip with the measured dp size before the second layout pass.
         */
        public void setSize(SizeF size) {
            mSize = size;
        }
    }

    /**
     * 360 tooltips: dismissal is one bit of TOOLTIP_DISMISSED_MASK, and they only show while
     * SettingsHelper.isMod360() is true.
     */
    private static abstract class Tooltip360 extends Tooltip {

        /**
         * Shared dp height and button gap used by the 360 layouts.
         */
        protected static final float DEFAULT_HEIGHT = 80.0f;
        protected static final float BUTTON_PADDING = 20.0f;

        Tooltip360(long mask, int textResource, int actionResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient,
                    canRotate);
        }

        @Override
        void initialize() {
            // Dismissed when the tooltip's bit is set, for example mask 0x04 against stored 0x05
            // gives 0x05 & 0x04 = 0x04, equal to the mask.
            mDismissed = mMask == (mMask & (Long) SettingsManager.get(
                    SettingsManager.TOOLTIP_DISMISSED_MASK).getValue());
        }

        @Override
        void markDismissed() {
            // ORs the bit into the stored value so other bits survive, for example 0x01 | 0x04 =
            // 0x05.
            SettingsManager.set(SettingsManager.TOOLTIP_DISMISSED_MASK, mMask
                    | SettingsManager.get(SettingsManager.TOOLTIP_DISMISSED_MASK).getValue());
            mDismissed = true;
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager) && SettingsHelper.isMod360();
        }
    }

    /**
     * 360 tooltips held back until every first-launch 360 bit is set.
     */
    private static abstract class Tooltip360SecondLaunch extends Tooltip360 {

        private boolean mSecondLaunch;

        Tooltip360SecondLaunch(long mask, int textResource, int actionResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient, canRotate);
        }

        @Override
        void initialize() {
            super.initialize();
            // True only when all bits of 0x3f are set, for example stored 0x3f or 0xff pass and
            // 0x1f does not. It is read only in initialize, so dismissing the last first-launch
            // tooltip does not make these eligible until initializeTooltips runs again.
            mSecondLaunch = FIRST_LAUNCH_360_MASK == (FIRST_LAUNCH_360_MASK & SettingsManager
                    .get(SettingsManager.TOOLTIP_DISMISSED_MASK).getValue());
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager) && mSecondLaunch;
        }
    }

    /**
     * Centred horizontally (x 0) and placed past the far edge of the shutter button along y, with
     * the arrow side chosen by rotation.
     */
    private static class Capture360Tooltip extends Tooltip360 {

        Capture360Tooltip(long mask, int textResource, int actionResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient,
                    canRotate);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            ShutterButton shutterButton = (ShutterButton) textureManager.getComponent(
                    DrawOrder.SHUTTER_BUTTON);
            Vector3F buttonPosition = shutterButton.getPosition();
            PointF size = shutterButton.getLayoutSize();
            // Half the usual gap: 20 dp x density / 2, for example 20 px at density 2.
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity() / 2.0f;
            float y = 0.0f;
            // For 90 and 270 half the texture width is added instead of half the height. Example
            // at density 2 with the shutter at y 100 and 160 px tall, texture 520 x 160: at 0 y =
            // 100 + 80 + 80 + 20 = 280; at 90 y = 100 + 80 + 260 + 20 = 460.
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
            }
            mTexturePosition.set(0.0f, y, 0.0f);
        }
    }

    /**
     * Above the shutter with a next action; shouldDismiss is true on entering single-shot,
     * multi-shot or video-call capture.
     */
    private static class CaptureSoft360Tooltip extends Capture360Tooltip {

        private static final SizeF SIZE = new SizeF(260.0f, DEFAULT_HEIGHT);

        CaptureSoft360Tooltip() {
            super(CAPTURE_SOFT_360_MASK, R.string.tooltip_capture_360, R.string.help_next,
                    SIZE, SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            return event.isEntering(SingleShotStates.SINGLE_SHOT_KEY) ||
                    event.isEntering(MultiShotStates.MULTI_SHOT_KEY) ||
                    event.isEntering(VideoStates.VIDEO_CALL_CAPTURE_KEY);
        }
    }

    /**
     * Same placement as the on-screen capture tip; dismissed from onKeyEvent when the camera key
     * is released (ACTION_UP), not when it is pressed.
     */
    private static class CaptureHard360Tooltip extends Capture360Tooltip {

        private static final SizeF SIZE = new SizeF(260.0f, DEFAULT_HEIGHT);

        CaptureHard360Tooltip() {
            super(CAPTURE_HARD_360_MASK, R.string.tooltip_capture_key_360, R.string.help_next,
                    SIZE, SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        boolean shouldDismiss(KeyEvent event) {
            return event.getKeyCode() == KeyEvent.KEYCODE_CAMERA && event.getAction() ==
                    KeyEvent.ACTION_UP;
        }
    }

    /**
     * Only while the VIEWFINDER setting equals 2. It overrides the two-argument updateDisplay,
     * which the inherited three-argument form reaches, and sits centred in x, 48 dp below the
     * origin in y (for example -120 px at density 2.5).
     */
    private static class MinimapViewfinderTooltip extends ViewfinderTooltip {

        private static final float OFFSET_Y = -48.0f;
        private static final SizeF SIZE = new SizeF(280.0f, DEFAULT_HEIGHT);

        MinimapViewfinderTooltip() {
            super(MINIMAP_VIEWFINDER_MASK, R.string.tooltip_minimap_viewfinder,
                    R.string.dialog_got_it, SIZE, SimplePopupTexture.ArrowDirection.NONE, false,
                    true);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager) {
            super.updateDisplay(renderer, textureManager);
            mTexturePosition.set(0.0f, OFFSET_Y * renderer.getSurfaceDensity(), 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager) && 2 ==
                    SettingsManager.get(SettingsManager.VIEWFINDER).getValue();
        }
    }

    /**
     * Only while the VIEWFINDER setting equals 3; with no layout override it stays at the origin
     * with the base arrow offset.
     */
    private static class SphericalViewfinderTooltip extends ViewfinderTooltip {

        private static final SizeF SIZE = new SizeF(280.0f, DEFAULT_HEIGHT);

        SphericalViewfinderTooltip() {
            super(SPHERICAL_VIEWFINDER_MASK, R.string.tooltip_spherical_viewfinder,
                    R.string.dialog_got_it, SIZE, SimplePopupTexture.ArrowDirection.NONE, false,
                    true);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager) && 3 ==
                    SettingsManager.get(SettingsManager.VIEWFINDER).getValue();
        }
    }

    /**
     * Ties the tooltip to the camera preview: the preview hears show when the fade-in ends and
     * hide each time the tooltip stops being current, including re-layouts on rotation.
     */
    private static class ViewfinderTooltip extends Tooltip360 {

        ViewfinderTooltip(long mask, int textResource, int actionResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient,
                    canRotate);
        }

        @Override
        void onCurrentChanged(boolean isCurrent, iTextureManager manager) {
            CameraPreview preview = (CameraPreview) manager.getComponent(
                    DrawOrder.CAMERA_PREVIEW);
            if (isCurrent) {
                preview.onViewfinderTooltipShow();
            } else {
                preview.onViewfinderTooltipHide();
            }
        }
    }

    /**
     * Anchored to the camera select button, second-launch only; shouldDismiss is true on entering
     * the camera select UI.
     */
    private static class CameraSwitch360Tooltip extends Tooltip360SecondLaunch {

        private static final float OFFSET_X = 8.0f;
        private static final float OFFSET_Y = 3.0f;
        private static final SizeF SIZE = new SizeF(280.0f, DEFAULT_HEIGHT);

        CameraSwitch360Tooltip() {
            super(CAMERA_SWITCH_360_MASK, R.string.tooltip_camera_switch_360, R.string.dialog_got_it,
                    SIZE, SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            CameraSelect cameraSelect = (CameraSelect) textureManager.getComponent(
                    DrawOrder.CAMERA_SELECT);
            Vector3F buttonPosition = cameraSelect.getPosition();
            PointF size = cameraSelect.getLayoutSize();
            // Full 20 dp gap along y, plus 8 dp and 3 dp nudges on x and y.
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity();
            float paddingX = OFFSET_X * renderer.getSurfaceDensity();
            float paddingY = OFFSET_Y * renderer.getSurfaceDensity();
            float x = 0.0f;
            float y = 0.0f;
            // At 0 the arrow offset cancels the x shift so x + mArrowPosition equals the button
            // centre. Example at density 2, texture 560 px wide, button 96 px, paddingX 16:
            // mArrowPosition = -280 + 48 + 16 = -216 and x = bx + 216.
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    mArrowPosition = size.y / 2.0f - mTextureSize.width / 2.0f;
                    x = buttonPosition.x + mTextureSize.height;
                    y = paddingY + (buttonPosition.y - size.y / 2.0f + mTextureSize.width / 2.0f);
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    mArrowPosition = mTextureSize.width / 2.0f - size.x / 2.0f - paddingX;
                    x = buttonPosition.x - size.x / 2.0f + mTextureSize.width / 2.0f - paddingX;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -size.y / 2.0f + mTextureSize.width / 2.0f;
                    x = buttonPosition.x + mTextureSize.height;
                    y = buttonPosition.y - size.y / 2.0f + mTextureSize.width / 2.0f - paddingY;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -mTextureSize.width / 2.0f + size.x / 2.0f + paddingX;
                    x = buttonPosition.x - size.x / 2.0f + mTextureSize.width / 2.0f - paddingX;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
            }
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            return event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY);
        }
    }

    /**
     * Anchored to a point 56 dp left of the modes slider position, second-launch only;
     * shouldDismiss is true when the mode UI is shown.
     */
    private static class ModeSwitch360Tooltip extends Tooltip360SecondLaunch {

        private static final float OFFSET_X = 8.0f;
        protected static final float BUTTON_OFFSET = 56.0f;
        private static final SizeF SIZE = new SizeF(280.0f, DEFAULT_HEIGHT);
        private Vector3F mButtonPosition;

        ModeSwitch360Tooltip() {
            super(MODE_SWITCH_360_MASK, R.string.tooltip_mode_switch_360, R.string.help_next,
                    SIZE, SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            ModeSliderComponent modeSlider = (ModeSliderComponent) textureManager.getComponent(
                    DrawOrder.MODES_SLIDER);
            // The anchor is taken on the first layout only and reused by later rotations.
            if (mButtonPosition == null) {
                mButtonPosition = modeSlider.getPosition();
                mButtonPosition.add(- BUTTON_OFFSET * renderer.getSurfaceDensity(), 0.0f, 0.0f);
            }
            // The slider's height is used as both sides of a square button.
            float size = modeSlider.getLayoutSize().y;
            PointF buttonSize = new PointF(size, size);
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity();
            float paddingX = OFFSET_X * renderer.getSurfaceDensity();
            float x = 0.0f;
            float y = 0.0f;
            // At 0 the arrow offset mirrors the x shift, so x + mArrowPosition lands on the anchor
            // x: (bx + b/2 - w/2 + px) + (w/2 - b/2 - px) = bx.
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    mArrowPosition = buttonSize.x / 2.0f - mTextureSize.height / 2.0f;
                    x = mButtonPosition.x + buttonSize.x / 2.0f - mTextureSize.height / 2.0f;
                    y = mButtonPosition.y + buttonSize.x / 2.0f + padding + mTextureSize.width / 2.0f;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    mArrowPosition = -mTextureSize.width / 2.0f + buttonSize.x / 2.0f + paddingX;
                    x = mButtonPosition.x + buttonSize.x / 2.0f - mTextureSize.width / 2.0f + paddingX;
                    y = mButtonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    mArrowPosition = -buttonSize.x / 2.0f + mTextureSize.height / 2.0f;
                    x = mButtonPosition.x + buttonSize.x / 2.0f - mTextureSize.height / 2.0f;
                    y = mButtonPosition.y + buttonSize.x / 2.0f + padding + mTextureSize.width / 2.0f;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = mTextureSize.width / 2.0f - buttonSize.x / 2.0f - paddingX;
                    x = mButtonPosition.x + buttonSize.x / 2.0f - mTextureSize.width / 2.0f + paddingX;
                    y = mButtonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
            }
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            return event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY);
        }
    }

    /**
     * Shown over the lens switch while FIRST_TIME_LENS_ICON_VISIBLE is true; mask 0 because its
     * dismissal lives in that setting.
     */
    private static class GoogleLensFirstUseTooltip extends Tooltip {

        protected static final float DEFAULT_WIDTH = 240.0f;
        protected static final float DEFAULT_HEIGHT = 80.0f;
        protected static final float BUTTON_PADDING = 20.0f;
        private static final SizeF SIZE = new SizeF(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        GoogleLensFirstUseTooltip() {
            super(0, R.string.tooltip_google_lens, R.string.dialog_got_it,
                    SIZE, SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void initialize() {
            // Dismissed once the setting is false.
            mDismissed = !SettingsManager.get(SettingsManager.FIRST_TIME_LENS_ICON_VISIBLE).getValue();
        }

        @Override
        void markDismissed() {
            SettingsManager.set(SettingsManager.FIRST_TIME_LENS_ICON_VISIBLE, false);
            mDismissed = true;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            LensSwitch googleLensSwitch = (LensSwitch) textureManager.getComponent(
                            DrawOrder.LENS_SWITCH);
            Vector3F buttonPosition = googleLensSwitch.getPosition();
            PointF size = googleLensSwitch.getLayoutSize();
            // Half the 20 dp gap, as for the shutter tooltips.
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity() / 2.0f;
            float x = 0.0f;
            float y = 0.0f;
            // At 90 and 270 the texture follows the button's x; at 0 and 180 it stays centred and
            // the arrow moves instead, to the button x at 0 and to its mirror (-x) at 180.
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    x = buttonPosition.x;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    mArrowPosition = -buttonPosition.x;
                    x = 0.0f;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    x = buttonPosition.x;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    mArrowPosition = buttonPosition.x;
                    x = 0.0f;
                    break;
            }
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager)
        {
            LensSwitch googleLensSwitch = (LensSwitch) textureManager.getComponent(
                    DrawOrder.LENS_SWITCH);
            // Needs the SHOW_LENS_TOOLTIP app feature, a lens switch that supports the current
            // mode and the first-use flag still true.
            return super.shouldShow(textureManager) &&
                    CameraApp.getInstance().getAppFeatures().supports(AppFeatures.Feature.SHOW_LENS_TOOLTIP) &&
                    googleLensSwitch.isSupported(SettingsHelper.getCurrentMode()) &&
                    SettingsManager.get(SettingsManager.FIRST_TIME_LENS_ICON_VISIBLE).getValue();
        }
    }

    /**
     * Inner class, so it lays out by the component's own mOrientation rather than the rotation
     * argument. It extends SecondLaunchTooltip, so it also needs a launch after first use; the
     * tutorial resets its flag.
     */
    private class AngleSwitchButtonTooltip extends SecondLaunchTooltip {

        private static final float WIDTH = 220.0f;
        protected static final float HEIGHT = 80.0f;
        private static final float BUTTON_PADDING = 40.0f;

        AngleSwitchButtonTooltip() {
            super(0, R.string.tooltip_first_use_zoom_button, R.string.dialog_got_it,
                    new SizeF(WIDTH, HEIGHT), SimplePopupTexture.ArrowDirection.LEFT, false, true);
        }

        @Override
        void initialize() {
            // Dismissed once FIRST_TIME_USE_ANGLE_BUTTON is false.
            mDismissed = !(Boolean) SettingsManager.get(
                    SettingsManager.FIRST_TIME_USE_ANGLE_BUTTON).getValue();
        }

        @Override
        void markDismissed() {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_ANGLE_BUTTON, false);
            mDismissed = true;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager) {
            super.updateDisplay(renderer, textureManager);
            BackSwitchComponent backWideSwitch = (BackSwitchComponent) textureManager
                    .getComponent(DrawOrder.BACK_SWITCH);
            // Without the back switch component the base layout (origin, arrow offset 0) is kept.
            if (backWideSwitch == null) return;
            Vector3F buttonPosition = backWideSwitch.getPosition();
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity();
            float x = 0.0f;
            float y = 0.0f;
            // The texture keeps the button x and moves 40 dp beyond it in y plus half its height,
            // or half its width at 90 and 270.
            switch (mOrientation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.width / 2.0f + padding;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.width / 2.0f + padding;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.height / 2.0f + padding;
                    break;
            }
            // The arrow stays centred on its edge.
            mArrowPosition = 0.0f;
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            BackSwitchComponent backWideSwitch = (BackSwitchComponent) textureManager
                    .getComponent(DrawOrder.BACK_SWITCH);
            // No back switch component means no tooltip.
            if (backWideSwitch == null) return false;
            return super.shouldShow(textureManager) && SettingsHelper.isBackWideSwitchAllowed()
                    && backWideSwitch.isVisible()
                    && SettingsManager.get(SettingsManager.FIRST_TIME_USE_ANGLE_BUTTON).getValue();
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            // shouldDismiss is true on entering a mode change whose use case is BACK_SWITCH.
            return event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY) &&
                    CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.BACK_SWITCH);
        }

    }

    /**
     * Tooltips for a top-bar setting item: dismissal lives in a Boolean first-use setting named by
     * getFirstUseSettingKey, and the item named by getSettingKey must be on the bar.
     */
    private static abstract class TopBarItemTooltip extends Tooltip {
        protected static final float ITEM_PADDING = 20.0f;

        TopBarItemTooltip(long mask, int titleResource, int textResource, int actionResource,
                          SizeF size, SimplePopupTexture.ArrowDirection arrowDirection,
                          boolean hasGradient, boolean canRotate) {
            super(mask, titleResource, textResource, actionResource, size, arrowDirection,
                    hasGradient, canRotate);
        }

        TopBarItemTooltip(long mask, int textResource, int actionResource, SizeF size,
                          SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                          boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient,
                    canRotate);
        }

        @Override
        void initialize() {
            // Dismissed once the first-use setting is false.
            mDismissed = !(Boolean) SettingsManager.get(getFirstUseSettingKey()).getValue();
        }

        @Override
        void markDismissed() {
            SettingsManager.set(getFirstUseSettingKey(), false);
            mDismissed = true;
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            SettingTopBar item = (SettingTopBar) textureManager
                    .getComponent(DrawOrder.SETTING_CONTROLS);
            Vector3F itemPosition = item.getSettingItemPosition(getSettingKey());
            Setting setting = SettingsManager.get(getFirstUseSettingKey());
            // Requires a position for the item on the bar and the first-use setting still at its
            // default value.
            return super.shouldShow(textureManager) && (itemPosition != null) &&
                    setting.getValue() == setting.getDefaultValue();
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            // Maps the string stored under SETTING in the top-bar bundle to a key; Objects.equals
            // gives false when that key is null.
            SettingsManager.Key settingKey = SettingsManager.getKey(event.getContext()
                    .getBundle(FsmContext.BundleType.TOP_BAR).getString("SETTING"));
            return event.isEntering(TopBarStates.TOP_BAR_KEY) && Objects.equals(
                    settingKey, getSettingKey());
        }

        abstract SettingsManager.Key<Boolean> getFirstUseSettingKey();

        abstract SettingsManager.Key getSettingKey();
    }

    /**
     * Adds the second-launch condition to the base rules; dismissal storage is left to subclasses.
     */
    private static abstract class SecondLaunchTooltip extends Tooltip {

        SecondLaunchTooltip(long mask, int titleResource, int textResource, int actionResource,
                SizeF size, SimplePopupTexture.ArrowDirection arrowDirection,
                boolean hasGradient, boolean canRotate) {
            super(mask, titleResource, textResource, actionResource, size, arrowDirection,
                    hasGradient, canRotate);
        }

        SecondLaunchTooltip(long mask, int textResource, int actionResource, SizeF size,
                SimplePopupTexture.ArrowDirection arrowDirection, boolean hasGradient,
                boolean canRotate) {
            super(mask, textResource, actionResource, size, arrowDirection, hasGradient,
                    canRotate);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager) && isSecondLaunch();
        }

        /**
         * FIRST_TIME_USE must be false and EXITED_COUNT at least 1; a count of 0 blocks, and the 3
         * written by resetForPlayTutorial passes.
         */
        private boolean isSecondLaunch() {
            boolean firstUse = SettingsManager.get(SettingsManager.FIRST_TIME_USE)
                    .getValue();
            int exitedCount = SettingsManager.get(SettingsManager.EXITED_COUNT).getValue();
            return !firstUse && exitedCount >= 1;
        }
    }

    /**
     * Points at a spot 28 dp left of the modes slider (half of 56 dp) while the
     * FIRST_TIME_SUB_MODE flag is set.
     */
    private static class SubModeTooltip extends Tooltip {

        protected static final float DEFAULT_WIDTH = 240.0f;
        protected static final float DEFAULT_HEIGHT = 80.0f;
        protected static final float BUTTON_PADDING = 20.0f;
        protected static final float BUTTON_OFFSET = 56.0f;
        private static final SizeF SIZE = new SizeF(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        private Vector3F mButtonPosition;

        SubModeTooltip() {
            super(0, R.string.tooltip_sub_mode, R.string.dialog_got_it, SIZE,
                    SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void initialize() {
            // Dismissed once FIRST_TIME_SUB_MODE is false.
            mDismissed = !SettingsManager.get(SettingsManager.FIRST_TIME_SUB_MODE)
                    .getValue();
        }

        @Override
        void markDismissed() {
            SettingsManager.set(SettingsManager.FIRST_TIME_SUB_MODE, false);
            mDismissed = true;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            ModeSliderComponent modeSlider = (ModeSliderComponent) textureManager
                    .getComponent(DrawOrder.MODES_SLIDER);
            // The anchor is computed on the first layout of this instance and reused afterwards.
            if (mButtonPosition == null) {
                mButtonPosition = modeSlider.getPosition();
                mButtonPosition.add(-BUTTON_OFFSET * 0.5f * renderer.getSurfaceDensity(), 0.0f, 0.0f);
            }
            float size = modeSlider.getLayoutSize().y;
            PointF buttonSize = new PointF(size, size);
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity();
            float x = 0.0f;
            float y = 0.0f;
            // At 0 the arrow offset cancels the x shift, so x + mArrowPosition = bx. At 180 the
            // gap along y is doubled.
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    mArrowPosition = buttonSize.x / 2.0f - mTextureSize.height / 2.0f;
                    x = mButtonPosition.x + buttonSize.x / 2.0f - mTextureSize.height / 2.0f;
                    y = mButtonPosition.y + buttonSize.x / 2.0f + padding + mTextureSize.width / 2.0f;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    mArrowPosition = mTextureSize.width / 2.0f - buttonSize.x / 2.0f;
                    x = mButtonPosition.x + mTextureSize.width / 2.0f - buttonSize.x / 2.0f;
                    y = mButtonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + 2.0f * padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    mArrowPosition = -buttonSize.x / 2.0f + mTextureSize.height / 2.0f;
                    x = mButtonPosition.x + buttonSize.x / 2.0f - mTextureSize.height / 2.0f;
                    y = mButtonPosition.y + buttonSize.x / 2.0f + padding + mTextureSize.width / 2.0f;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -mTextureSize.width / 2.0f + buttonSize.x / 2.0f;
                    x = mButtonPosition.x + mTextureSize.width / 2.0f - buttonSize.x / 2.0f;
                    y = mButtonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
            }
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            int startMode = SettingsManager.get(SettingsManager.MODE_MENU).getValue();
            boolean firstTimeUse = SettingsManager.get(SettingsManager.FIRST_TIME_EXIT_CAMERA_AFTER_SUB_MODE).getValue();
            // All must hold: not photo-service mode, current mode MODE_PHOTO, both first-use flags still
            // set, and MODE_MENU not MODE_OTHER.
            return super.shouldShow(textureManager) && !SettingsHelper.isPhotoServiceMode()
                    && SettingsHelper.isCurrentMode(SettingsManager.MODE_PHOTO)
                    && SettingsManager.get(SettingsManager.FIRST_TIME_SUB_MODE).getValue()
                    && startMode != SettingsManager.MODE_OTHER
                    && firstTimeUse;
        }
    }

    /**
     * Placed past the shutter button like the capture tooltips, but without any 360 condition.
     */
    private static class CinemaViewfinderTooltip extends Tooltip {

        protected static final float DEFAULT_WIDTH = 240.0f;
        protected static final float DEFAULT_HEIGHT = 80.0f;
        protected static final float BUTTON_PADDING = 20.0f;
        private static final SizeF SIZE = new SizeF(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        CinemaViewfinderTooltip() {
            super(0, R.string.tooltip_cinema_mode, R.string.dialog_got_it,
                    SIZE, SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void initialize() {
            // Dismissed once FIRST_TIME_USE_CINEMAGRAPH is false.
            mDismissed = !SettingsManager.get(SettingsManager.FIRST_TIME_USE_CINEMAGRAPH).getValue();
        }

        @Override
        void markDismissed() {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_CINEMAGRAPH, false);
            mDismissed = true;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            ShutterButton shutterButton = (ShutterButton) textureManager.getComponent(
                    DrawOrder.SHUTTER_BUTTON);
            Vector3F buttonPosition = shutterButton.getPosition();
            PointF size = shutterButton.getLayoutSize();
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity() / 2.0f;
            float y = 0.0f;
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
            }
            mTexturePosition.set(0.0f, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager)
        {
            // Only in cinemagraph mode while the first-use flag is still true.
            return super.shouldShow(textureManager) && SettingsHelper.isCinemagraphMode() &&
                    SettingsManager.get(SettingsManager.FIRST_TIME_USE_CINEMAGRAPH).getValue();
        }
    }

    /**
     * Inner class, so markDismissed can reach the leveler through mTextureManager. Everything is
     * skipped when the new pro mode is unsupported.
     */
    private class LevelerTooltip extends Tooltip {

        protected static final float WIDTH = 240.0f;
        private static final float LEVELER_SIZE = 100.0f;
        private static final float PADDING = 20.0f;
        private static final float HEIGHT = 80.0f;

        LevelerTooltip() {
            super(0, R.string.tooltip_leveler, R.string.dialog_got_it, new SizeF(WIDTH,
                    HEIGHT), SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void initialize() {
            // Counts as dismissed when the new pro mode is unsupported or the leveler tutorial
            // step is past 1.
            mDismissed = !SettingsHelper.isNewProModeSupported() ||
                    SettingsManager.get(SettingsManager.FIRST_TIME_USE_LEVELER_STEP)
                            .getValue() > 1;
        }

        @Override
        void markDismissed() {
            // Writes no setting itself: it asks the leveler to hide its tutorial and then reloads
            // the flag, so mDismissed only becomes true if the step is past 1 after that.
            if (!SettingsHelper.isNewProModeSupported()) return;
            LevelerComponent leveler = (LevelerComponent) mTextureManager.getComponent(
                    DrawOrder.LEVELER);
            leveler.hideTutorial();
            mDismissed = !SettingsHelper.isNewProModeSupported() ||
                    SettingsManager.get(SettingsManager.FIRST_TIME_USE_LEVELER_STEP)
                            .getValue() > 1;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            if (!SettingsHelper.isNewProModeSupported()) return;
            super.updateDisplay(renderer, textureManager);
            Vector3F buttonPosition = ((LevelerComponent) textureManager.getComponent(DrawOrder.LEVELER)).getTexturePosition();
            // The leveler is taken as 100 dp across, and the gap is half of 20 dp.
            float size = LEVELER_SIZE * renderer.getSurfaceDensity();
            float padding = PADDING * renderer.getSurfaceDensity() / 2.0f;
            float x = 0.0f;
            float y = 0.0f;
            // The texture is placed beside the leveler on the side that matches the rotation. An
            // angle other than these four leaves it at the origin. Example at 0, density 2,
            // leveler y 0, texture height 160: y = 0 + 100 + 80 + 20 = 200.
            switch (rotation) {
                case 90:
                    y = buttonPosition.y;
                    x = buttonPosition.x - size / 2.0f - mTextureSize.height / 2.0f - padding;
                    break;
                case 180:
                    y = buttonPosition.y - size / 2.0f - mTextureSize.height / 2.0f - padding;
                    break;
                case 270:
                    y = buttonPosition.y;
                    x = buttonPosition.x + size / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 0:
                    y = buttonPosition.y + size / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
            }
            // The arrow side is BOTTOM for every rotation.
            mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            if (!SettingsHelper.isNewProModeSupported()) return false;
            LevelerComponent leveler = (LevelerComponent) textureManager.getComponent(
                    DrawOrder.LEVELER);
            // Needs the leveler component and its showTutorial returning true.
            return super.shouldShow(textureManager) && (leveler != null)
                    && leveler.showTutorial();
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            // shouldDismiss is true when idle is exited.
            return StateHelper.isExitingIdle(event);
        }
    }

    /**
     * Inner class using mTextureManager and the view size. It follows the face UI: shown while the
     * face component wants tooltips, with dismissal driven by the auto-smile tutorial step.
     */
    private class AutoSmileCaptureToolTip extends Tooltip {

        protected static final float WIDTH = 285.0f;
        protected static final float HEIGHT = 80.0f;
        protected static final float BUTTON_OFFSET = 56.0f;
        protected static final float BUTTON_PADDING = 20.0f;

        private Vector3F mButtonPosition;

        AutoSmileCaptureToolTip() {
            super(0, R.string.tooltip_auto_smile_capture, R.string.dialog_got_it,
                    new SizeF(WIDTH, HEIGHT), SimplePopupTexture.ArrowDirection.BOTTOM, false, true);
        }

        @Override
        void initialize() {
            // Dismissed once the auto-smile tutorial step is past 1.
            mDismissed = ((Integer) SettingsManager.get(
                    SettingsManager.FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP).getValue()) > 1;
        }

        @Override
        void markDismissed() {
            FaceUiComponent faceUiComponent = (FaceUiComponent) mTextureManager
                    .getComponent(DrawOrder.FACE_DETECT);
            // Hides the face UI's tooltips and then reloads the step, so the flag is only true
            // once the step is past 1.
            faceUiComponent.hideTooltips();
            mDismissed = ((Integer) SettingsManager.get(
                    SettingsManager.FIRST_TIME_USE_AUTO_SMILE_CAPTURE_STEP).getValue()) > 1;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            ModeSliderComponent modeSlider = (ModeSliderComponent) textureManager.getComponent(
                    DrawOrder.MODES_SLIDER);
            float size = modeSlider.getLayoutSize().y;
            PointF buttonSize = new PointF(size, size);
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity();
            // The anchor is taken again on every layout, unlike the cached slider anchors above.
            mButtonPosition = modeSlider.getPosition();
            float x = 0.0f;
            float y = 0.0f;
            // Shift left of the slider: 56 dp plus half the slider height when the mode button is
            // visible, else 28 dp. At density 2 with height 100 that is 112 + 50 = 162 px, or 56
            // px.
            float extraSpace = renderer.getSurfaceDensity() * BUTTON_OFFSET;
            if (modeSlider.getModesSliderTexture().getModeBtnVisible()) {
                extraSpace = extraSpace + (size / 2.0f);
            } else {
                extraSpace = extraSpace / 2.0f;
            }
            mButtonPosition.add(-extraSpace, 0.0f, 0.0f);
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    mArrowPosition = buttonSize.x - mTextureSize.height / 2.0f;
                    x = mButtonPosition.x + buttonSize.x - mTextureSize.height / 2.0f;
                    y = mButtonPosition.y + buttonSize.x / 2.0f + padding +
                            mTextureSize.width / 2.0f;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    mArrowPosition = mTextureSize.width / 2.0f - buttonSize.x / 2.0f;
                    // The texture's left edge ends up at -viewWidth/2 + size/2, and the arrow
                    // offset is measured from x to the anchor. Example: view 1080, texture 570,
                    // size 100 gives x = (-1080 + 570 + 100) / 2 = -205.
                    x = (-mViewSize.width + mTextureSize.width + size) / 2.0f;
                    y = mButtonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f +
                            padding;
                    mArrowPosition = x - mButtonPosition.x;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    mArrowPosition = -buttonSize.x + mTextureSize.height / 2.0f;
                    x = mButtonPosition.x + buttonSize.x - mTextureSize.height / 2.0f;
                    y = mButtonPosition.y + buttonSize.x / 2.0f + padding +
                            mTextureSize.width / 2.0f;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    x = (-mViewSize.width + mTextureSize.width + size) / 2.0f;
                    y = mButtonPosition.y + buttonSize.y / 2.0f + mTextureSize.height / 2.0f +
                            padding;
                    mArrowPosition = mButtonPosition.x - x;
                    break;
            }
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            FaceUiComponent faceUiComponent = (FaceUiComponent) textureManager
                    .getComponent(DrawOrder.FACE_DETECT);
            boolean relightingEnabled = SettingsHelper.isRelightingSupported() &&
                    (SettingsHelper.isDepthMode() || SettingsHelper.isSingleBokehMode());
            return super.shouldShow(textureManager) && faceUiComponent.showTooltips()
                    && !relightingEnabled;
        }
    }

    /**
     * Top-bar tooltip for the settings list item, tracked by FIRST_TIME_SHOW_SELFIE_HDR_HELP, and
     * shown only with the front camera in photo mode.
     */
    private class SelfieHDRTooltip extends TopBarItemTooltip {

        protected static final float WIDTH = 200.0f;
        protected static final float HEIGHT = 80.0f;
        private static final float DEFAULT_OFFSET = 40.0f;

        SelfieHDRTooltip() {
            super(0, R.string.tooltip_selfie_hdr, R.string.dialog_got_it,
                    new SizeF(WIDTH, HEIGHT), SimplePopupTexture.ArrowDirection.TOP, false,
                    true);
        }

        @Override
        public SettingsManager.Key<Boolean> getFirstUseSettingKey() {
            return SettingsManager.FIRST_TIME_SHOW_SELFIE_HDR_HELP;
        }

        @Override
        public SettingsManager.Key getSettingKey() {
            return SettingsManager.SETTINGS_LIST;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            float density = renderer.getSurfaceDensity();
            // Gap of half of 40 dp, for example 40 px at density 2.
            float padding = DEFAULT_OFFSET * density / 2.0f;
            SettingTopBar settingTopBar = (SettingTopBar) textureManager
                    .getComponent(DrawOrder.SETTING_CONTROLS);
            Vector3F itemPosition = settingTopBar.getSettingItemPosition(getSettingKey());
            if (itemPosition == null || itemPosition.x == 0) {
                // Fall back to a position below the top bar
                itemPosition = new Vector3F(
                        mViewSize.width / 2.0f - DEFAULT_OFFSET * density,
                        SettingTopBar.getBottomYPosition(renderer, mViewSize) + 48.0f,
                        0);
            }
            float x = 0.0f;
            float y = 0.0f;
            // Half of a 48 dp button height.
            float buttonHalfHeight = renderer.getSurfaceDensity() * 48.0f / 2.0f;
            float tooltipHalfWidth = mTextureSize.width / 2.0f;
            // The tooltip sits below the item with the arrow offset undoing the x shift. At 0,
            // density 2, texture 400 x 160: mArrowPosition = 200 - 40 = 160, x = ix - 160, so the
            // arrow lands at ix, and y = iy - 48 - 40 - 80 = iy - 168.
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    mArrowPosition = -mTextureSize.height / 2.0f + padding;
                    x = (itemPosition.x - mTextureSize.height / 2.0f + padding);
                    y = itemPosition.y - buttonHalfHeight - padding;
                    y = y - mTextureSize.width / 2.0f;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = -mTextureSize.width / 2.0f + padding;
                    x = (itemPosition.x - tooltipHalfWidth + padding);
                    y = itemPosition.y - buttonHalfHeight - padding;
                    y = y - mTextureSize.height / 2.0f;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    mArrowPosition = mTextureSize.height / 2.0f - padding;
                    x = (itemPosition.x - mTextureSize.height / 2.0f + padding);
                    y = itemPosition.y - buttonHalfHeight - padding;
                    y = y - mTextureSize.width / 2.0f;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    mArrowPosition = mTextureSize.width / 2.0f - padding;
                    x = (itemPosition.x - tooltipHalfWidth + padding);
                    y = itemPosition.y - buttonHalfHeight - padding;
                    y = y - mTextureSize.height / 2.0f;
                    break;
            }
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            return super.shouldShow(textureManager) && SettingsManager.isCurrentFrontCamera()
                    && SettingsHelper.isPhotoMode();
        }
    }

    /**
     * Text-only tooltip with no action button, built with mNoAction true; as an inner class it
     * lays out by mOrientation. shouldDismiss is true when idle is exited.
     */
    private class ZoomButtonTooltip extends Tooltip {

        private static final float BUTTON_PADDING = 40.0f;
        private static final float WIDTH = 220.0f;
        private static final float HEIGHT = 70.0f;

        ZoomButtonTooltip() {
            super(0, R.string.tooltip_first_use_zoom_button,
                    new SizeF(WIDTH, HEIGHT), SimplePopupTexture.ArrowDirection.LEFT, false,
                    true);
        }

        @Override
        void initialize() {
            // Dismissed once FIRST_TIME_USE_ZOOM_BUTTON is false.
            mDismissed = !(Boolean) SettingsManager.get(
                    SettingsManager.FIRST_TIME_USE_ZOOM_BUTTON).getValue();
        }

        @Override
        void markDismissed() {
            SettingsManager.set(SettingsManager.FIRST_TIME_USE_ZOOM_BUTTON, false);
            mDismissed = true;
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager) {
            super.updateDisplay(renderer, textureManager);
            ZoomComponent zoomComponent = (ZoomComponent) textureManager
                    .getComponent(DrawOrder.ZOOM_INDICATOR);
            // Without the zoom component the base layout is kept.
            if (zoomComponent == null) return;
            Vector3F buttonPosition = zoomComponent.getButtonPosition();
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity();
            float x = 0.0f;
            float y = 0.0f;
            switch (mOrientation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.width / 2.0f + padding;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.width / 2.0f + padding;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    x = buttonPosition.x;
                    y = buttonPosition.y + mTextureSize.height / 2.0f + padding;
                    break;
            }
            // The arrow stays centred on its edge.
            mArrowPosition = 0.0f;
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldShow(iTextureManager textureManager) {
            // Needs the zoom button allowed, its first-use flag still set, FIRST_TIME_CAPTURE
            // already false and a ZOOM value other than 1.0.
            return super.shouldShow(textureManager) && SettingsHelper.isZoomButtonAllowed()
                    && SettingsManager.get(SettingsManager.FIRST_TIME_USE_ZOOM_BUTTON).getValue()
                    && !SettingsManager.get(SettingsManager.FIRST_TIME_CAPTURE).getValue()
                    && SettingsManager.get(SettingsManager.ZOOM).getValue() != 1.0f;
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            return StateHelper.isExitingIdle(event);
        }
    }

    /**
     * First 360 tooltip in the list, bit 0, pointing at the viewfinder switch; shouldDismiss is
     * true on entering the viewfinder state.
     */
    private static class ViewfinderSwitchTooltip extends Tooltip360 {

        private static final SizeF SIZE = new SizeF(240.0f, DEFAULT_HEIGHT);

        ViewfinderSwitchTooltip() {
            super(VIEWFINDER_SWITCH_MASK, R.string.tooltip_viewfinder_switch, R.string.help_next,
                    SIZE, SimplePopupTexture.ArrowDirection.LEFT, false, true);
        }

        @Override
        void updateDisplay(iRenderer renderer, iTextureManager textureManager, int rotation) {
            super.updateDisplay(renderer, textureManager);
            ViewfinderSwitch viewfinderSwitch = (ViewfinderSwitch) textureManager
                    .getComponent(DrawOrder.VIEWFINDER_SWITCH);
            Vector3F buttonPosition = viewfinderSwitch.getPosition();
            PointF size = viewfinderSwitch.getLayoutSize();
            float padding = BUTTON_PADDING * renderer.getSurfaceDensity();
            float x = 0.0f;
            float y = 0.0f;
            // At 0 and 180 the texture is shifted so its arrow reaches the switch centre: x +
            // mArrowPosition = (bx - s/2 + w/2) + (s/2 - w/2) = bx at 0. At 90 and 270 it keeps
            // the switch x and leaves the arrow offset at 0.
            switch (rotation) {
                case 90:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.LEFT;
                    x = buttonPosition.x;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
                case 180:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.TOP;
                    mArrowPosition = -size.x / 2.0f + mTextureSize.width / 2.0f;
                    x = buttonPosition.x - size.x / 2.0f + mTextureSize.width / 2.0f;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
                case 270:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.RIGHT;
                    x = buttonPosition.x;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.width / 2.0f + padding;
                    break;
                case 0:
                default:
                    mArrowDirection = SimplePopupTexture.ArrowDirection.BOTTOM;
                    mArrowPosition = size.x / 2.0f - mTextureSize.width / 2.0f;
                    x = buttonPosition.x - size.x / 2.0f + mTextureSize.width / 2.0f;
                    y = buttonPosition.y + size.y / 2.0f + mTextureSize.height / 2.0f + padding;
                    break;
            }
            mTexturePosition.set(x, y, 0.0f);
        }

        @Override
        boolean shouldDismiss(ChangeEvent<StateKey, FsmContext> event) {
            return event.isEntering(ViewfinderStates.VIEWFINDER_KEY);
        }
    }

}
