/*
 * Shows a "hold still" text hint during super night captures, but only when the scene is dark
 * enough. An EnvInfo listener, attached when the capture session is built for camera init, reads
 * each lux value. updateSuperNightStatus compares it with a threshold read in the constructor and
 * stores the result in mSuperNightOk and MCF_SN_STATUS. Entering the MCF capture state calls
 * showHoldSteady when that flag is set, which posts a fade-in to the GL thread. Entering photo
 * idle hides the text. Rotation snaps the hidden text to the new angle and animates it by the
 * shorter way round while it is visible.
 */
package com.motorola.camera.ui.widgets.gl;

import android.text.Layout;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.fsm.camera.subfsms.EnvInfoStateMachine;
import com.motorola.camera.settings.CustomKeyHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import java.util.Collection;

public class SuperNightComponent extends iGlComponent {

    private final String TAG = SuperNightComponent.class.getSimpleName();

    private static final long   ROTATE_ANIM_DURATION = 300;

    /**
     * Id under which the hold-steady fade-in is added to mAnimationTracker.
     */
    private static final int    ANIMATION_HS = 2;

    /**
     * Horizontal margin in dp, scaled by mDensity and taken off the view width to get the wrap
     * width.
     */
    private static final float TEXT_MARGIN = 32;

    private static final float  TEXT_SIZE_SP = 14;

    private AnimationTracker    mAnimationTracker = new AnimationTracker();

    private TextTexture mTextHoldSteady;

    /**
     * Whether the last lux reading was at or below mSuperNightLux. Set by updateSuperNightStatus
     * and reset to false in loadTextures.
     */
    private boolean mSuperNightOk;
    private int mSuperNightLux;

    private float mDensity;

    /**
     * Ignores snapshots outside super night mode and snapshots that have no lux entry, so the flag
     * keeps its last value in those cases.
     */
    private EnvInfoStateMachine.EnvInfoListener mEnvListener = snapshot -> {
        if (!SettingsHelper.isSuperNightMode()) {
            return;
        }
        if (snapshot.containsKey(CustomKeyHelper.LUX_STANDARD_KEY.getName())) {
            updateSuperNightStatus(snapshot.getFloat(CustomKeyHelper.LUX_STANDARD_KEY.getName()));
        }
    };

    /**
     * Run on the GL thread by showHoldSteady. It fades the text from alpha 0 to 1 over
     * ROTATE_ANIM_DURATION.
     */
    private Runnable mShowHoldSteadyRunnable = new Runnable() {
        @Override
        public void run() {
            FadeAnimation fadeHoldSteady = new FadeAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuously(SuperNightComponent.this);
                            // The text is turned to the current orientation before it is made
                            // visible, so its first frame is not drawn at an old angle.
                            mTextHoldSteady.setPreRotation(mOrientation, 0, 0, 1);
                            mTextHoldSteady.setVisibility(true);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRenderer.requestRenderWhenDirty(SuperNightComponent.this);
                        }

                    },
                    ROTATE_ANIM_DURATION,
                    0f,
                    1f,
                    Animation.RepeatMode.RESTART,
                    0
            );

            // The fade is built before this null check, but it only starts if the text has been
            // loaded.
            if (mTextHoldSteady != null) {
                fadeHoldSteady.startAnimation(mTextHoldSteady, mOrientation);
                mAnimationTracker.addAnimation(fadeHoldSteady, ANIMATION_HS);
            }
        }
    };

    /**
     * Constructor.
     *
     * @param textures   The window's texture manager.
     * @param renderable The renderable wrapper for this surface.
     */
    protected SuperNightComponent(iTextureManager textures, iRenderer renderable) {
        super(textures, renderable);
        mDensity = mRenderer.getSurfaceDensity();
        // The lux threshold is read once here. A later change to it does not reach an instance
        // that already exists.
        mSuperNightLux = SettingsHelper.getSuperNightLux();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        // Until a new lux reading arrives after loading, the hint stays suppressed.
        mSuperNightOk = false;
        mPreviewSize = new PreviewSize();
        mPreviewSize.set(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());

        CameraApp app = CameraApp.getInstance();

        mTextHoldSteady = new TextTexture(mRenderer,
                app.getString(R.string.dialog_hold_still),
                TEXT_SIZE_SP,
                app.getColor(R.color.segmentation_highlight_inactive),
                0);
        mTextHoldSteady.loadTexture();
        mTextHoldSteady.setTypeface(TextTexture.SANS_SERIF);
        mTextHoldSteady.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        // For example, a view 1080 px wide at density 2.75 gives 1080 - 88 = 992 px of wrap width.
        float wordsWrapWidth = mViewSize.width - mDensity * TEXT_MARGIN;
        mTextHoldSteady.setWordWrapWidth((int) wordsWrapWidth);
        mTextHoldSteady.setVisibility(false);

        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) {
            return;
        }

        mTextHoldSteady.unloadTexture();
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                        SingleShotStates.SS_MCF_CAPTURE_KEY,
                        PhotoStates.PHOTO_IDLE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Going back to photo idle hides the hint at once, with no fade.
        if (event.isEntering(PhotoStates.PHOTO_IDLE_KEY)) {
            if (SettingsHelper.isSuperNightMode()) {
                mTextHoldSteady.setVisibility(false);
            }
        } else if (event.isEntering(SingleShotStates.SS_MCF_CAPTURE_KEY)) {
            if (mSuperNightOk && SettingsHelper.isSuperNightMode()) {
                showHoldSteady();
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO)
                    .addStateListener(mEnvListener);
        } else if (StateHelper.isEnteringAppClosing(event)) {
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.ENV_INFO)
                    .removeStateListener(mEnvListener);
        }
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] modelMatrix) {
        mAnimationTracker.animationUpdate(viewMatrix);
        // The return value is the hint's visibility after this frame's animation step.
        return mTextHoldSteady.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize prevSize, PreviewSize newSize) {
        if (isTexInitialized()) {
            // Shifts the text down by the renderer's offset for previews that are not widescreen.
            mTextHoldSteady.setPostTranslation(0, mRenderer.getYOffsetIfNotWideScreen(), 0);
        }
    }

    @Override
    public void onRotate(int displayOrientation) {
        super.onRotate(displayOrientation);

        if (isTexInitialized()) {
            applyRotationAnimation(displayOrientation);
        }
    }

    private void applyRotationAnimation(final int displayOrientation) {
        // While hidden, the text just snaps to the new angle. No animation is needed because
        // nothing is drawn.
        if (!mTextHoldSteady.isVisible()) {
            mTextHoldSteady.setPreRotation(displayOrientation, 0, 0, 1);
        } else {
            // Rotate current state to equivalent rotation.
            float currentPreOrient = mTextHoldSteady.getPreRotation().mRot;
            // normalize
            float rotationDiff = displayOrientation - currentPreOrient;
            // The negated test also sends a NaN difference into this branch.
            if (!(rotationDiff >= 0)) {
                rotationDiff += 360;
            }
            // keep shortest rotation between ]-180, 180]
            float delta = (rotationDiff > 180) ? rotationDiff - 360 : rotationDiff;
            float startPreOrient = currentPreOrient + delta;

            RotateAnimation orient = new RotateAnimation(
                    new AnimationCallbackAdapter() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuously(SuperNightComponent.this);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // At the end, the angle is set to displayOrientation itself, so a
                            // target such as 360 is stored as 0.
                            mTextHoldSteady.setPreRotation(displayOrientation, 0f, 0f, 1f);
                            mRenderer.requestRenderWhenDirty(SuperNightComponent.this);
                        }
                    },
                    ROTATE_ANIM_DURATION,
                    currentPreOrient,
                    startPreOrient,
                    Animation.RepeatMode.RESTART,
                    0
            );
            // rotate texture to new orientation
            orient.startAnimation(mTextHoldSteady, displayOrientation);
            // The texture's hash code serves as the tracker id for rotation, keeping it apart from
            // the ANIMATION_HS fade.
            mAnimationTracker.addAnimation(orient, mTextHoldSteady.hashCode());

        }
    }


    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix, float[] modelMatrix) {
        if (mTextHoldSteady.isVisible()) {
            mTextHoldSteady.draw(viewMatrix, modelMatrix);
        }
    }

    public synchronized void updateSuperNightStatus(float cameraLux) {
        // The threshold is inclusive. With a threshold of 10, a reading of 10 counts as dark
        // enough and a reading of 10.5 does not.
        mSuperNightOk = (cameraLux <= mSuperNightLux);
        // The setting is written only when it changes, so repeated lux snapshots with the same
        // result do not write it again.
        if (SettingsManager.get(SettingsManager.MCF_SN_STATUS).getValue() != mSuperNightOk) {
            SettingsManager.set(SettingsManager.MCF_SN_STATUS, mSuperNightOk);
        }
    }

    public synchronized void showHoldSteady() {
        // Handing the work to the renderer's GL thread means the fade is built and started there,
        // not on the state machine's thread.
        mRenderer.runOnGlThread(mShowHoldSteadyRunnable);
    }
}
