/*
 * Draws a full-screen solid-colour overlay that lights the subject during a front-camera still,
 * and raises then restores screen brightness around it. The camera state machine drives everything
 * through stateChanged. Leaving camera init records the brightness. Entering the wait-for-memory
 * state decides whether to fire, writes that choice to the session bundle as FRONT_FLASH, and
 * posts a delayed fade-in at full brightness with high brightness mode. Leaving the single shot
 * state, entering review, main exit or app closing hide the overlay and restore brightness, while
 * exposure and MCF scene callbacks maintain mAutoShouldFire for auto flash.
 */
package com.motorola.camera.ui.widgets.gl;

import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.JsonConfig;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraInit;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.Main;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.ExposureStateMachine;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.FrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;

public class FrontFlash extends iGlComponent implements ExposureStateMachine.ExposureListener {
    private static final String TAG = "FrontFlash";
    public static final String FRONT_FLASH = "FRONT_FLASH";

    private FrameTexture mTexture;
    /**
     * Set by the exposure and MCF scene callbacks and cleared on exit; isFrontFlashEnabled reads
     * it only when SW_FLASH is 2 (auto).
     */
    private boolean mAutoShouldFire;

    /**
     * True from the start of a show until hideFlash, so hideFlash and its brightness restore run
     * once per shown flash even though several events can request a hide.
     */
    private boolean mFlashFired;

    // High Brightness Mode (HBM) duration
    private static final int HBM_DURATION = 3 * 1000; // 3 seconds
    /**
     * Fade-in length handed to FadeAnimation; hiding uses no fade.
     */
    private static final long FADE_DURATION = 300;
    private static final float FULL_BRIGHTNESS = 1.0f;

    /**
     * Level restored by hideFlash, captured before brightness is forced to FULL_BRIGHTNESS.
     */
    private float mStoredBrightness;

    /**
     * Used only when the current mode supports MCF: with flash set to 2, a FLASH scene sets
     * mAutoShouldFire and any other scene clears it; any other flash value keeps it false.
     */
    private McfStateMachine.McfStateAdapter mMcfStateAdapter = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onSceneMode(@NonNull Mcf.SceneMode sceneMode) {
            if (!SettingsHelper.isMcfSupportedByCurrentMode()) {
                return;
            }

            int currentFlashMode = SettingsManager.get(SettingsManager.SW_FLASH).getValue();

            // 2 = auto flash
            if (2 == currentFlashMode) {
                FrontFlash.this.mAutoShouldFire = sceneMode == Mcf.SceneMode.FLASH;
            } else {
                FrontFlash.this.mAutoShouldFire = false;
            }
        }
    };

    protected FrontFlash(iTextureManager texManager, iRenderer renderer) {
        super(texManager, renderer);
    }

    protected AnimationTracker mAnimationTracker = new AnimationTracker();

    private int mFlashColor = JsonConfig.getFlashColor();
    /**
     * mMaxAlpha is both the fade target and the value animateShow compares against to skip a
     * repeated show.
     */
    private float mMaxAlpha = JsonConfig.getFlashAlpha();

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        mTexture = new FrameTexture(mRenderer, mFlashColor, false);
        mTexture.loadTexture();
        // Scaled to the whole view and started hidden at alpha 0, so nothing appears until
        // animateShow fades it in.
        mTexture.setScale(mViewSize.width, mViewSize.height, 0);
        mTexture.setVisibility(false);
        mTexture.setAlpha(0);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if (!isTexInitialized()) { return; }
        mTexture.unloadTexture();
    }

    @Override
    public boolean onPreDraw(float[] scratch, float[] VPMatrix, float[] projectionMatrix) {
        // Fade progress is applied each frame before the visibility flag is returned.
        mAnimationTracker.animationUpdate(scratch);
        return mTexture.mVisible;
    }

    @Override
    public synchronized void onDraw(float[] scratch, float[] VPMatrix, float[] projectionMatrix) {
        mTexture.draw(scratch, projectionMatrix);
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(CameraInit.INIT_KEY,
                        CameraModeSwitch.MODE_WAIT_LOADING_KEY,
                        Main.EXIT_KEY,
                        SingleShotStates.SINGLE_SHOT_KEY,
                        SingleShotStates.SS_REVIEW_KEY,
                        SingleShotStates.SS_WAIT_FOR_MEMORY_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        if (event.isExiting(CameraInit.INIT_KEY)) {
            mStoredBrightness = mRenderer.getScreenBrightness();
        } else if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)
                || event.isEntering(SingleShotStates.SS_REVIEW_KEY)) {
            // Both the single shot exit and review entry arrive here; mFlashFired stops the second
            // one from hiding and restoring again.
            if (mFlashFired) {
                hideFlash();
            }
        }

        if(event.isEntering(SingleShotStates.SS_WAIT_FOR_MEMORY_KEY)) {
            // Captured before the decision so the restore returns to the level in force just
            // before this shot rather than a forced level.
            mStoredBrightness = mRenderer.getScreenBrightness();
            if (isTexInitialized() && isFrontFlashEnabled()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "show");
                }

                // Written true or false on every entry, so another state reading FRONT_FLASH never
                // sees a value left from an earlier shot.
                event.getContext().getBundle(FsmContext.BundleType.SESSION).putBoolean(FRONT_FLASH, true);

                // Start the flash after a short delay
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateShow(mTexture);
                    }
                }, 100);
            } else {
                event.getContext().getBundle(FsmContext.BundleType.SESSION).putBoolean(FRONT_FLASH, false);
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(event.getContext(), Constants.UseCase.CAMERA_INIT)) {

            // These registrations happen only for the CAMERA_INIT use case and pair with the
            // removals in the closing branch below.
            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE).
                    addStateListener(this);

            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF).
                    addStateListener(mMcfStateAdapter);

        } else if (StateHelper.isEnteringAppClosing(event) || event.isEntering(Main.EXIT_KEY)) {

            if (isTexInitialized() && mFlashFired) {
                hideFlash();
            }
            // Clearing the auto decision keeps a stale result from firing the flash in the next
            // session.
            mAutoShouldFire = false;

            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.EXPOSURE).
                    removeStateListener(this);

            event.getContext().getSubStateMachine(FsmContext.SubStateMachineType.MCF).
                    removeStateListener(mMcfStateAdapter);
        }
    }

    /**
     * Fires only on the front camera: SW_FLASH 1 always fires, 2 fires when mAutoShouldFire is
     * set; for example front camera, value 2, mAutoShouldFire false gives false, and any value on
     * the back camera gives false.
     */
    private boolean isFrontFlashEnabled() {
        // Flash was set to on
        boolean onFromUser = SettingsManager.get(SettingsManager.SW_FLASH).getValue() == 1;

        // Check if front camera
        boolean useFrontFlash = SettingsManager.getCurrentCameraId().equals(SettingsManager.getFrontCamera());

        // Check auto flash setting
        boolean autoOnFromUser = SettingsManager.get(SettingsManager.SW_FLASH).getValue() == 2;

        // Flash was set to on and front camera, or auto flash when it should fire
        return onFromUser && useFrontFlash
                || (mAutoShouldFire && useFrontFlash && autoOnFromUser);
    }


    /**
     * Fade in the flash overlay, set full screen brightness and turn HBM on.
     */
    private synchronized void animateShow(Texture texture) {
        // Returns early only when already fully shown, visible with alpha within 0.00001 of
        // mMaxAlpha; a partly faded overlay is faded again from its current alpha.
        if (!isTexInitialized() || (texture.isVisible() && Math.abs(texture.getAlpha() - (mMaxAlpha)) < 0.00001)) {
            return;
        }

        // Stop any already running animations
        mAnimationTracker.cancelAnimation(1);

        // High brightness mode is requested for HBM_DURATION (3000); hideFlash ends it by passing
        // 0.
        mRenderer.setScreenBrightness(FULL_BRIGHTNESS);
        mRenderer.enableHighBrightMode(HBM_DURATION);

        // Starts from the texture's current alpha rather than 0, so a restarted show continues
        // from where the cancelled fade left off.
        FadeAnimation anim = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility changes under the same lock that onDraw and hideFlash hold.
                synchronized (FrontFlash.this) {
                    texture.setVisibility(true);
                }
                // Continuous rendering lasts only for the fade; onAnimationEnd returns to
                // render-when-dirty.
                mRenderer.requestRenderContinuously(FrontFlash.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(FrontFlash.this);
            }
        }, FADE_DURATION, texture.getAlpha(), mMaxAlpha, Animation.RepeatMode.RESTART, 0);

        anim.setInterpolator(new DecelerateInterpolator());
        anim.startAnimation(texture, mOrientation);
        // Registered under id 1, the id cancelled above, so a new show replaces any running fade.
        mAnimationTracker.addAnimation(anim, 1);
        mFlashFired = true;
    }


    /**
     * Revert the brightness and HBM settings to what was in place before the
     * screen flash. The flash overlay disappears instantly.
     */
    private synchronized void hideFlash() {
        if (Util.DEBUG) {
            Log.d(TAG, "hide");
        }

        // Restore brightness and HBM via the handler
        mHandler.post(() -> {
            mRenderer.setScreenBrightness(mStoredBrightness);
            mRenderer.enableHighBrightMode(0);
        });

        // The overlay clears at once, while the brightness restore posted above runs later and
        // reads mStoredBrightness at that time.
        mTexture.setVisibility(false);
        mTexture.setAlpha(0.0f);
        mFlashFired = false;
    }

    @Override
    public void onExposureModeChange(int oldMode, int newMode) {
        // When MCF is supported the scene adapter owns mAutoShouldFire, so exposure callbacks
        // change nothing.
        if (SettingsHelper.isMcfSupportedByCurrentMode()) {
            return;
        }

        // Any new exposure mode other than 2 or 4 clears the auto decision; those two leave it
        // unchanged.
        if (newMode != 2 && newMode != 4) {
            mAutoShouldFire = false;
        }
    }

    @Override
    public void onExposureStateChange(@Nullable Integer oldState, @NonNull Integer newState) {
        if (SettingsHelper.isMcfSupportedByCurrentMode()) {
            return;
        }

        int currentFlashMode = SettingsManager.get(SettingsManager.SW_FLASH).getValue();

        if (2 == currentFlashMode) {
            // Only in auto flash: the decision updates when the new state is not 1, or on a move
            // from 4 to 1, and becomes true only for new state 4, so 3→4 sets true, 4→1 sets false
            // and 2→1 leaves it unchanged.
            boolean precapture = newState != null && newState != 1;
            boolean precaptureToConverged = 4 == oldState
                    && 1 == newState;

            if (precapture || precaptureToConverged) {
                mAutoShouldFire = newState == 4;
            }
        }
    }

    /**
     * The remaining listener callbacks have no effect on firing.
     */
    @Override
    public void onExposureFlashStateChange(@Nullable Integer oldFlashState, @NonNull Integer newFlashState) {
        // Not used
    }

    @Override
    public void onExposureLockChange(boolean exposureLocked) {
        // Not used
    }

    @Override
    public void onExposureChange(ExposureStateMachine.ExposureInfo exposureInfo) {
        // Not used
    }

    @Override
    public void onSurfaceChanged(@Nullable PreviewSize oldPreviewSize, @NonNull PreviewSize newPreviewSize) {
        // Not used
    }
}
