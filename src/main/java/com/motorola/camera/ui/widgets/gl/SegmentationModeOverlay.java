/*
 * Draws the camera's segmentation status overlay on the GL surface: a status graphic, a short
 * message text and a separate "hold steady" text. Camera state machine events drive when it shows.
 * Entering idle in segmentation mode fades it in, leaving idle fades it out, and several UI and
 * mode-switch states hide it outright. The MCF sub-state machine listener, attached during
 * camera-init session creation and detached at app closing, turns real-time depth status codes
 * into a message, a colour and a graphic variant through setSegmentationStatus. Layout is computed
 * at texture load and again on each APPLY_PREVIEW_DONE notification. Animations are built on the
 * GL thread and advanced from onPreDraw through the shared tracker.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Layout;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.McfRtDepthStatus;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.SegmentationOverlayTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;

public class SegmentationModeOverlay extends iGlComponent implements Notifier.Listener {
    private final String TAG = SegmentationModeOverlay.class.getSimpleName();
    /**
     * Vertical offsets in density-independent units; updateLayout scales them by mDensity and adds
     * one to the overlay centre, chosen by the preview aspect ratio.
     */
    private static final float MARGIN_4V3   = 20.0f;
    private static final float MARGIN_16V9  = 50.0f;
    private static final float MARGIN_19V9  = 70.0f;
    /**
     * Subtracted, after scaling by density, from the view width to get the word-wrap width; e.g.
     * width 1080 and density 2.75 give 1080 - 88 = 992.
     */
    private final float TEXT_MARGIN = 32.0f;
    private final float TEXT_SIZE = 14;

    private static final float VISIBLE_ALPHA = 1.0f;

    /**
     * Passed as the duration to the fade animations in the show and hide runnables.
     */
    private static final long FADE_DURATION = 200;
    private static final long HS_DURATION = 1000;
    /**
     * Tags handed to mAnimationTracker to tell the fade animation apart from the hold-steady
     * animation.
     */
    private static final int ANIMATION_FADE = 1;
    private static final int ANIMATION_HS = 2;


    private SegmentationOverlayTexture mOverlayTexture;
    private TextTexture mTextTexture, mTextHoldSteady;
    /**
     * Last applied ok flag and message resource; setSegmentationStatus compares against them to
     * skip repeated statuses.
     */
    private boolean mSegmentationOk;
    private int mMessageRes;
    private float mDensity;

    /**
     * Holds running animations; onPreDraw advances them every frame.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();


    protected SegmentationModeOverlay(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        // Read once here; every density-scaled margin in this component uses this cached value.
        mDensity = mRenderer.getSurfaceDensity();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        mPreviewSize = new PreviewSize();
        // The preview size read here is what updateLayout uses to pick the aspect-ratio margin.
        mPreviewSize.set(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());

        mOverlayTexture = new SegmentationOverlayTexture(mRenderer);
        // Starts empty; setSegmentationStatus fills in the text and colour once a depth status
        // arrives.
        mTextTexture = new TextTexture(mRenderer, "", TEXT_SIZE, Color.WHITE, Color.TRANSPARENT);
        mTextTexture.setShadowLayer(1, 0, 1, Color.BLACK);

        mTextHoldSteady = new TextTexture(mRenderer, CameraApp.getInstance().getString(
                R.string.dialog_hold_steady), TEXT_SIZE, Color.WHITE, Color.TRANSPARENT);
        mTextHoldSteady.setShadowLayer(1, 0, 1, Color.BLACK);

        // All three textures start hidden, so nothing shows until a show, animateShow or
        // hold-steady animation makes them visible.
        mOverlayTexture.loadTexture();
        mOverlayTexture.setVisibility(false);
        mOverlayTexture.setViewSize(mViewSize);

        mTextTexture.loadTexture();
        mTextTexture.setTypeface(TextTexture.SANS_SERIF);
        mTextTexture.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mTextTexture.setWordWrapWidth((int)(mViewSize.width - TEXT_MARGIN * mDensity));
        mTextTexture.setVisibility(false);

        mTextHoldSteady.loadTexture();
        mTextHoldSteady.setTypeface(TextTexture.SANS_SERIF);
        mTextHoldSteady.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mTextHoldSteady.setWordWrapWidth((int)(mViewSize.width - TEXT_MARGIN * mDensity));
        mTextHoldSteady.setVisibility(false);

        // Resets the cache; -1 matches no string resource id, so the first status after a load is
        // never filtered out.
        mSegmentationOk = false;
        mMessageRes = -1;
        // Must run after the textures above exist, since it sets translations on all three.
        updateLayout();
        // Paired with the removal in unloadTextures; onUpdate relies on this registration to
        // re-run layout.
        Notifier.getInstance().addListener(Notifier.TYPE.APPLY_PREVIEW_DONE, this);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Without this guard, unloading before a load would dereference textures that were never
        // created.
        if (!isTexInitialized()) return;

        mOverlayTexture.unloadTexture();
        mTextTexture.unloadTexture();
        mTextHoldSteady.unloadTexture();
        Notifier.getInstance().removeListener(Notifier.TYPE.APPLY_PREVIEW_DONE, this);
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getIdleKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(Main.EXIT_KEY)
                .add(ErrorState.ERROR_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                .add(CameraModeSwitch.MODE_SHOW_UI_KEY)
                .add(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)
                .add(CameraModeSwitch.MODE_CHANGE_KEY)
                .add(CameraModeSwitch.MODE_OPEN_CAMERA_KEY)
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                .add(SingleShotStates.SS_MCF_CAPTURE_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)
                .add(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)
                .add(SettingsStates.SETTINGS_OPEN_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Branches are checked in order and only the first match runs, so the idle enter and exit
        // checks take priority over the specific state keys below.
        if (StateHelper.isEnteringIdle(event)) {
            // Entering idle outside segmentation mode hides at once instead of fading, so nothing
            // lingers from an earlier mode.
            if (SettingsHelper.isSegmentationMode()){
                animateShow();
            } else {
                hide();
            }
        } else if(StateHelper.isExitingIdle(event)) {
            animateHide();
        } else if (event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            // The hold-steady prompt is only shown for MCF captures taken in segmentation mode.
            if (SettingsHelper.isSegmentationMode()) {
                showHoldSteady();
            }
        } else if ((event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY)) ||
                (event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY)) ||
                (event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY)) ||
                (event.isEntering(PhotoRollStates.PHOTO_ROLL_OPENING_KEY)) ||
                (event.isEntering(ErrorState.ERROR_KEY)) ||
                (event.isEntering(Main.EXIT_KEY)) ) {
            hide();
        } else if((event.isEntering(GalleryStates.GALLERY_OPENING_KEY)) ||
                (event.isEntering(SettingsStates.SETTINGS_OPEN_KEY)) ||
                (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) ) {
            hide();
        } else if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY) && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT) ) {
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF).addStateListener(mMcfAdapter);
        } else if (StateHelper.isEnteringAppClosing(event)) {
            hide();
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF).removeStateListener(mMcfAdapter);
        }
    }

    /**
     * Receives depth status updates from the MCF sub-state machine and forwards each as a status
     * triple to setSegmentationStatus.
     */
    private McfStateMachine.McfStateAdapter mMcfAdapter = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onRealTimeDepthStatus(@NonNull McfRtDepthStatus status) {
            // Statuses that arrive outside segmentation mode are dropped without touching the
            // cached state.
            if(!SettingsHelper.isSegmentationMode()) {
                return;
            }

            if (Util.DEBUG) Log.d(TAG, "onRealTimeDepthStatus(): "+status.getStatus());

            // Each code picks an ok flag, a message and a graphic variant. For example, 3 gives
            // not ok, the too-far message and the FAR graphic. Any code outside 0–7 is treated
            // exactly like 0.
            switch (status.getStatus()) {
                case 0:
                    setSegmentationStatus(true, R.string.warning_perfect_short, SegmentationOverlayTexture.Status.PERFECT);
                    break;
                case 1:
                    setSegmentationStatus(false, R.string.warning_lenses_cover_short, SegmentationOverlayTexture.Status.OTHER);
                    break;
                case 2:
                    setSegmentationStatus(false, R.string.warning_too_dark_short, SegmentationOverlayTexture.Status.OTHER);
                    break;
                case 3:
                    setSegmentationStatus(false, R.string.warning_obj_too_far_short, SegmentationOverlayTexture.Status.FAR);
                    break;
                case 4:
                    setSegmentationStatus(false, R.string.warning_obj_too_close_short, SegmentationOverlayTexture.Status.CLOSE);
                    break;
                case 5:
                    setSegmentationStatus(false, R.string.warning_bad_scene_short, SegmentationOverlayTexture.Status.OTHER);
                    break;
                case 6:
                    setSegmentationStatus(false, R.string.warning_unknown_short, SegmentationOverlayTexture.Status.OTHER);
                    break;
                case 7:
                    setSegmentationStatus(false, R.string.warning_invalid_scene, SegmentationOverlayTexture.Status.OTHER);
                    break;
                default:
                    setSegmentationStatus(true, R.string.warning_perfect_short, SegmentationOverlayTexture.Status.PERFECT);
                    break;
            }
        }
    };

    @Override
    public boolean onPreDraw(float[] mvpMatrix, float[] modelMatrix, float[] viewMatrix) {
        // Animations are stepped before the visibility check, so a fade that ends this frame and
        // hides the textures is reflected in the returned value.
        mAnimationTracker.animationUpdate(mvpMatrix);
        // Reports true while any of the three textures is visible.
        return mTextTexture.isVisible() || mOverlayTexture.isVisible() || mTextHoldSteady.isVisible();
    }

    @Override
    public synchronized void onDraw(float[] mvpMatrix, float[] modelMatrix, float[] viewMatrix) {
        mOverlayTexture.draw(mvpMatrix, viewMatrix);
        mTextTexture.draw(mvpMatrix, viewMatrix);
        // Only the hold-steady text is gated here; the other two are drawn every frame whatever
        // their visibility.
        if (mTextHoldSteady.isVisible()) {
            mTextHoldSteady.draw(mvpMatrix, viewMatrix);
        }
    }

    private void updateLayout() {
        mOverlayTexture.setViewSize(mViewSize);

        // With relighting support, positions come from the relighting overlay component instead of
        // being computed. The cast assumes the component registered at that draw order is a
        // RelightingOverlayComponent.
        if (SettingsHelper.isRelightingSupportedOnDevice()){
            RelightingOverlayComponent relLightingOverlay = (RelightingOverlayComponent)mTextureManager.getComponent(DrawOrder.RELIGHTING_OVERLAY);
            Vector3F position = relLightingOverlay.getOverlayPosition();
            mOverlayTexture.setPostTranslation(position);
            mTextHoldSteady.setPostTranslation(position);

            position = relLightingOverlay.getTextPosition();
            mTextTexture.setPostTranslation(position);
        } else {
            // The preview rect is in top-down screen pixels, while positions here are measured
            // upward from the view centre, hence height/2 minus each edge.
            RectF p_rect = new RectF(CameraApp.getInstance().getPreviewRect());
            float top = mViewSize.height/2.0f - p_rect.top;
            float maxTop = SettingTopBar.getBottomYPosition(mRenderer, mViewSize);
            // Keeps the top edge below the settings bar. For example, with view height 2000 and
            // preview top 200, top is 1000 - 200 = 800, which is cut to 700 if the bar's bottom
            // sits at 700.
            top = top < maxTop ? top : maxTop;

            float bottom = mViewSize.height/2.0f - p_rect.bottom;
            float minBottom = ModesSliderTexture.getTopYPosition(mRenderer.getSurfaceDensity(), mViewSize.height);
            // Keeps the bottom edge above the mode slider. With preview bottom 1800, bottom is
            // 1000 - 1800 = -800, which is raised to -600 if the slider top is at -600, giving a
            // centre of (700 - 600)/2 = 50.
            bottom = bottom < minBottom ? minBottom : bottom;

            float center = (top+bottom)/2;

            // Aspect ratios not listed in any branch get no extra margin and stay at the plain
            // midpoint.
            if (PreviewSize.isAspectRatio(mPreviewSize, PreviewSize.AspectRatio.STANDARD)) {
                center += MARGIN_16V9*mDensity;
            } else if (PreviewSize.isAspectRatio(mPreviewSize, PreviewSize.AspectRatio.HD_WIDESCREEN)){
                center += MARGIN_4V3*mDensity;
            } else if (PreviewSize.isAspectRatio(mPreviewSize, PreviewSize.AspectRatio.RECTANGLE)
                    || PreviewSize.isAspectRatio(mPreviewSize, PreviewSize.AspectRatio.EQUIRECTANGULAR)
                    || PreviewSize.isAspectRatio(mPreviewSize, PreviewSize.AspectRatio.RECTANGLE19P5V9)
                    || PreviewSize.isAspectRatio(mPreviewSize, PreviewSize.AspectRatio.RECTANGLE18V7P7)){
                center += MARGIN_19V9*mDensity;
            }

            // The status graphic and the hold-steady text share one position, so the prompt
            // appears at the graphic.
            mOverlayTexture.setPostTranslation(0, center, 0);
            mTextHoldSteady.setPostTranslation(0, center, 0);

            // text sits halfway between the overlay circle and the clamped top edge
            float textPos = (center + mOverlayTexture.getCircleHeight() + top)/2;
            // The message text is placed with a z of 1, while the graphic and the hold-steady text
            // use 0.
            mTextTexture.setPostTranslation(0, textPos, 1);
        }
    }

    public synchronized void setSegmentationStatus(boolean ok, @StringRes int messageRes, SegmentationOverlayTexture.Status statusTexture) {
        // Only the ok flag and the message take part in the change check. A new graphic variant
        // that arrives with the same flag and message is not applied.
        boolean stateCompare = ok != mSegmentationOk;
        boolean messageCompare = messageRes != mMessageRes;
        if (!stateCompare && !messageCompare) return;
        if (Util.DEBUG) Log.d(TAG, "New cutout mode state: " + statusTexture.name());

        Context ctx = CameraApp.getInstance();

        mSegmentationOk = ok;
        mMessageRes = messageRes;

        // The too-dark message is posted as a toast instead of being drawn, and the overlay text
        // is hidden; the graphic status below is still updated.
        if(messageRes == R.string.warning_too_dark_short) {
                mTextTexture.setVisibility(false);
                Notifier.getInstance().postNotify(Notifier.TYPE.SHOW_TOAST, CameraApp.getInstance().getString(messageRes));
        } else {
            int localized_color;
            String localized_message = "";
            // A resource id of 0 leaves the text empty instead of looking up a string.
            if(messageRes != 0) {
                localized_message = ctx.getString(messageRes);
            }
            // Text uses the highlight colour when the status is ok, and white otherwise.
            if (ok) {
            localized_color = ctx.getColor(R.color.segmentation_highlight_active);
            } else {
                localized_color = Color.WHITE;
            }

            mTextTexture.setText(localized_message);
            mTextTexture.setTextColor(localized_color);
            mTextTexture.setVisibility(true);
        }
        mOverlayTexture.setStatus(statusTexture);
    }


    /**
     * The null checks let state events call this before loadTextures has run. The hold-steady text
     * is left alone here because its own animation hides it.
     */
    public synchronized void hide() {
        if (mOverlayTexture != null) {
            mOverlayTexture.setVisibility(false);
        }
        if (mTextTexture != null) {
            mTextTexture.setVisibility(false);
        }
    }

    public synchronized void show() {
        if (mOverlayTexture != null) {
            mOverlayTexture.setVisibility(true);
        }
        if (mTextTexture != null) {
            mTextTexture.setVisibility(true);
        }
    }

    /**
     * Hides and shows are posted as runnables so the animations are created and started on the GL
     * thread.
     */
    public synchronized void animateHide() {
        mRenderer.runOnGlThread(mAnimateHideRunnable);
    }

    public synchronized void animateShow() {
        mRenderer.runOnGlThread(mAnimateShowRunnable);
    }

    public synchronized void showHoldSteady(){
        mRenderer.runOnGlThread((mShowHoldSteadyRunnable));
    }

    /**
     * Fades the graphic and message from full alpha to 0. It renders continuously while running,
     * then goes back to dirty rendering and clears visibility at the end.
     */
    private Runnable mAnimateHideRunnable = new Runnable() {
        @Override
        public void run() {
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuously(SegmentationModeOverlay.this);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(SegmentationModeOverlay.this);
                    hide();
                }
            }, FADE_DURATION, VISIBLE_ALPHA, 0, Animation.RepeatMode.RESTART, 0);

            if (mOverlayTexture != null)
                animation.startAnimation(mOverlayTexture, mOrientation);
            if (mTextTexture != null)
                animation.startAnimation(mTextTexture, mOrientation);
            // The animation is tracked only if at least one texture was attached to it.
            if (animation.getTextures().size() > 0) {
                mAnimationTracker.addAnimation(animation, ANIMATION_FADE);
            }
        }
    };

    /**
     * Starts the fade from the graphic's current alpha, so a show that interrupts a hide continues
     * from the partly faded value instead of jumping. show() at start makes both textures visible
     * before their alpha rises.
     */
    private Runnable mAnimateShowRunnable =  new Runnable() {
        @Override
        public void run() {
            FadeAnimation animation = new FadeAnimation(new AnimationCallbackAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuously(SegmentationModeOverlay.this);
                    show();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(SegmentationModeOverlay.this);
                }
            }, FADE_DURATION, mOverlayTexture != null ? mOverlayTexture.getAlpha() : 0, VISIBLE_ALPHA, Animation.RepeatMode.RESTART, 0);

            if (mOverlayTexture != null)
                animation.startAnimation(mOverlayTexture, mOrientation);
            if (mTextTexture != null)
                animation.startAnimation(mTextTexture, mOrientation);
            if (animation.getTextures().size() > 0) {
                mAnimationTracker.addAnimation(animation, ANIMATION_FADE);
            }
        }
    };

    /**
     * Runs a one-shot animation over HS_DURATION from 0 to 1 on the hold-steady text. The text is
     * visible while it runs and hidden when it ends, and continuous rendering lasts only for that
     * span.
     */
    private Runnable mShowHoldSteadyRunnable = new Runnable() {
        @Override
        public void run() {
            GeneralAnimation dimAnimation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mRenderer.requestRenderContinuously(SegmentationModeOverlay.this);
                    mTextHoldSteady.setVisibility(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRenderer.requestRenderWhenDirty(SegmentationModeOverlay.this);
                    mTextHoldSteady.setVisibility(false);
                }
            }, HS_DURATION, 0, 1, Animation.RepeatMode.RESTART, 0);

            // The animation is started and tracked only when the text texture exists; otherwise
            // its callbacks never fire.
            if (mTextHoldSteady != null) {
                dimAnimation.startAnimation(mTextHoldSteady, mOrientation);
                mAnimationTracker.addAnimation(dimAnimation, ANIMATION_HS);
            }
        }
    };

    /**
     * Layout changes are handled through the APPLY_PREVIEW_DONE notification in onUpdate instead
     * of here.
     */
    @Override
    public void onSurfaceChanged(PreviewSize prevPreviewSize, PreviewSize curPreviewSize) {
        // do nothing
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object updateItem) {
        // Layout is recomputed only after the textures are loaded and on devices that support
        // segmentation mode. The type is not checked, since APPLY_PREVIEW_DONE is the only type
        // this component registers for.
        if (isTexInitialized() && SettingsHelper.isSegmentationModeSupported()) {
            updateLayout();
        }
    }
}
