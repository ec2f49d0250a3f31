/*
 * Draws a translucent circle with an icon, a spinning ring and a caption. It appears while the MCF
 * sub-state machine reports frame collection, with the hold-steady text, or when a QCFA capture
 * session closes, with the processing text and no icon. When hold steady is supported,
 * stateChanged adds mMcfStateListener as app init exits and removes it as the app closes. Both
 * paths end in setVisible, which starts or cancels the ring animation, after updateTranslations
 * has placed every part from the orientation and view size.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Color;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.QcfaStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.textures.CircleTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;

/**
 * Progress indicator.
 */
class HoldSteadyIndicator extends iGlComponent {
    private static final String TAG = "HoldSteadyIndicator";

    private CircleTexture mBackground;
    private ResourceTexture mIcon;
    private ResourceTexture mRing;
    private TextTexture mTextTexture;
    /**
     * Holds the ring's rotation animation; it is stepped in onPreDraw and cancelled on hide.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();
    private float mDensity;

    private static final float CIRCLE_SIZE = 75;
    private static final float TEXT_TO_ICON_PADDING = 30;
    private static final float TEXT_SIZE = 16;
    private static final float ALPHA = 0.6f;
    /**
     * Resolved from app resources when the class loads; all four colour entries of the circle use
     * it.
     */
    private static final int BG_COLOR =
            CameraApp.getInstance().getColor(R.color.action_bar_background);
    /**
     * Duration passed to the ring's rotation animation for one turn.
     */
    private static final long ROTATION_TIME = 2000;


    /**
     * Constructor.
     *
     * @param textureManager texture manager
     * @param renderer       renderer
     */
    HoldSteadyIndicator(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getIdleKeys())
                .add(QcfaStates.SS_CLOSE_CAPTURE_SESSION_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // The MCF listener is added as app init exits and removed as the app closes, and only when
        // hold steady is supported.
        if (SettingsHelper.isHoldSteadySupported()) {
            if (StateHelper.isExitingAppInit(event)) {
                getMcfStateMachine(event.getContext()).
                        addStateListener(mMcfStateListener);
            }
            if (StateHelper.isEnteringAppClosing(event)) {
                getMcfStateMachine(event.getContext()).
                        removeStateListener(mMcfStateListener);
            }
        }

        if (event.isEntering(QcfaStates.SS_CLOSE_CAPTURE_SESSION_KEY) &&
                SettingsHelper.isQcfaSession(1)) {
            // Replaces the caption with the processing text; mMcfStateListener restores the
            // hold-steady text and icon the next time it shows the indicator.
            mTextTexture.setText(CameraApp.getInstance().getString(R.string.dialog_processing));
            updateTranslations();
            setVisible(true);
            // Must come after setVisible(true), which makes the icon visible again.
            mIcon.setVisibility(false);
        } else if (StateHelper.isEnteringIdle(event) && SettingsHelper.isQcfaMode()) {
            setVisible(false);
        }
    }

    @Override
    public synchronized boolean loadTextures() {
        mBackground = new CircleTexture(mRenderer,
                new int[]{BG_COLOR, BG_COLOR, BG_COLOR, BG_COLOR}, false);
        // Texture resource indices of the hold steady icon and the progress ring
        mIcon = new ResourceTexture(mRenderer, 124);
        mRing = new ResourceTexture(mRenderer, 43);
        mTextTexture = new TextTexture(mRenderer,
                CameraApp.getInstance().getString(R.string.dialog_hold_steady),
                TEXT_SIZE, Color.WHITE, 0);
        mTextTexture.setShadowLayer(1.0f, 1, 1, Color.BLACK);
        mDensity = mRenderer.getSurfaceDensity();

        mBackground.loadTexture();
        // Scaled by half the circle size times density, e.g. 3 * 75 / 2 = 112.5 in x and y.
        mBackground.setPostScale(mDensity * CIRCLE_SIZE / 2, mDensity * CIRCLE_SIZE / 2, 1);
        mIcon.loadTexture();
        mRing.loadTexture();
        mIcon.setAlpha(ALPHA);
        mRing.setAlpha(ALPHA);
        mTextTexture.loadTexture();
        // Starts hidden, which also cancels any tracked animation.
        setVisible(false);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (isTexInitialized()) {
            mBackground.unloadTexture();
            mIcon.unloadTexture();
            mRing.unloadTexture();
            mTextTexture.unloadTexture();
        }
    }

    @Override
    public boolean onPreDraw(
            float[] previewMatrix, float[] projectionMatrix, float[] combinedMatrix) {
        // Advances the ring animation every frame; the background's visibility stands for the
        // whole indicator.
        mAnimationTracker.animationUpdate(previewMatrix);
        return mBackground.isVisible();
    }

    @Override
    public void onSurfaceChanged(
            PreviewSize previewSize, PreviewSize viewSize) {
        if (isTexInitialized()) {
            updateTranslations();
        }
    }

    @Override
    public synchronized void onDraw(float[] previewMatrix, float[] projectionMatrix,
            float[] combinedMatrix) {
        if (!mBackground.isVisible()) {
            return;
        }

        // Uses the origin view matrix instead of previewMatrix, so placement comes only from the
        // translations set in updateTranslations.
        mBackground.draw(CameraPreview.getViewMatrixOrigin(), combinedMatrix);
        mIcon.draw(CameraPreview.getViewMatrixOrigin(), combinedMatrix);
        mRing.draw(CameraPreview.getViewMatrixOrigin(), combinedMatrix);
        mTextTexture.draw(CameraPreview.getViewMatrixOrigin(), combinedMatrix);
    }

    private void updateTranslations() {
        // Orientations 0 and 180 count as landscape, and 180 and 270 flip the offsets with a
        // multiplier of -1.
        boolean isLandscape = mOrientation == 0 || mOrientation == 180;
        float directionMultiplier = (mOrientation == 180 || mOrientation == 270) ? -1.f : 1.f;
        // rotating icons and ring around their center
        mIcon.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mRing.setPreRotation(new Rotation(mOrientation, 0, 0, 1));
        mTextTexture.setPreRotation(new Rotation(mOrientation, 0, 0, 1));

        // The circle sits a quarter of the view height from centre, with the text between it and
        // the centre. E.g. height 2000, density 3 and orientation 0 give circle y 500 and text y
        // 500 - 112.5 - 90 = 297.5.
        if (isLandscape) {
            // center of the screen up or down
            mBackground
                    .setPostTranslation(0,
                            directionMultiplier * mViewSize.height / 4.0f,
                            0);

            // next to the circle
            mTextTexture.setPostTranslation(0,
                    directionMultiplier * (mViewSize.height / 4.0f - CIRCLE_SIZE * mDensity / 2
                    - TEXT_TO_ICON_PADDING * mDensity), 0);
        } else {
            // Converts the preview rect's centre into an offset from the view centre; e.g. height
            // 2000, top 200 and rect height 1440 give 1000 - 200 - 720 = 80.
            RectF previewRect = new RectF(CameraApp.getInstance().getPreviewRect());

            // center of the previewSize
            float yTranslation =
                    mViewSize.height / 2.0f - previewRect.top - previewRect.height() / 2;

            mBackground.setPostTranslation(0, yTranslation, 0);

            // on the side of the previewSize, next to the circle
            mTextTexture.setPostTranslation(directionMultiplier * (CIRCLE_SIZE * mDensity / 2
                    + TEXT_TO_ICON_PADDING * mDensity), yTranslation, 0);
        }

        // Icon and ring share the circle's centre.
        mIcon.setPostTranslation(mBackground.getPostTranslation());
        mRing.setPostTranslation(mBackground.getPostTranslation());
    }

    private void setVisible(boolean visible) {
        if (visible) {
            // Rotates the ring by 360 over ROTATION_TIME in RESTART mode with repeat count -1.
            // Rendering is continuous while it runs and returns to on-demand when it ends.
            GeneralAnimation animation = new GeneralAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {
                        @Override
                        public void applyValue(Animation animation, float value) {
                            mRing.setPostRotation(new Rotation(value, 0, 0, 1));
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuously(HoldSteadyIndicator.this);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRenderer.requestRenderWhenDirty(HoldSteadyIndicator.this);
                        }
                    }, ROTATION_TIME, 360, 0, Animation.RepeatMode.RESTART, -1);
            animation.startAnimation(mRing, mOrientation);
            // Tracked so that hiding can cancel it through cancelAnimations.
            mAnimationTracker.addAnimation(animation, 0);
        } else {
            mAnimationTracker.cancelAnimations();
        }

        mBackground.setVisibility(visible);
        mIcon.setVisibility(visible);
        mRing.setVisibility(visible);
        mTextTexture.setVisibility(visible);
    }

    private McfStateMachine getMcfStateMachine(FsmContext context) {
        // Fetches the MCF sub-state machine from the context and casts it.
        return (McfStateMachine)context.getSubStateMachine(
                FsmContext.SubStateMachineType.MCF);
    }

    private McfStateMachine.McfStateAdapter mMcfStateListener =
            new McfStateMachine.McfStateAdapter() {
                @Override
                public void onFrameCollection(boolean isFrameCollection) {
                    // Shows only when collection starts and isDualCameraMode(3) holds; any other
                    // report hides the indicator. The icon and text are reset because the QCFA
                    // path may have hidden the icon and replaced the text.
                    if (isFrameCollection && SettingsHelper.isDualCameraMode(3)) {
                        mIcon.setResource(124);
                        mTextTexture.setText(CameraApp.getInstance()
                                .getString(R.string.dialog_hold_steady));
                        updateTranslations();

                        setVisible(true);
                    } else {
                        setVisible(false);
                    }
                }
            };
}
