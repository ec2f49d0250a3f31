/*
 * Shows one of two scene-detection pills on the GL surface, either an opt-out toggle or an opt-in
 * action, for scenes reported through the MCF sub state machine, and keeps SceneDetectionManager
 * in step with them. stateChanged adds the scene adapter and two popup listeners when app init
 * exits and removes them when closing begins. Mode switches, errors, gallery opening and idle
 * entry set mEnabled and mCurrentScene. Each scene callback or popup change then runs
 * updateSceneDetection, which picks the scene or null for the manager, and updateVisibility, which
 * shows the pill for the scene's opt type. Layout is recomputed on load, rotation and surface
 * change.
 */
package com.motorola.camera.ui.widgets.gl;

import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.SceneDetectionStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.subfsms.McfStateMachine;
import com.motorola.camera.mcf.McfCallbackAIScene;
import com.motorola.camera.scenedetection.SceneDetectionManager;
import com.motorola.camera.scenedetection.factory.SceneFactory;
import com.motorola.camera.scenedetection.scene.Scene;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.SceneOptInTexture;
import com.motorola.camera.ui.widgets.gl.textures.SceneOptOutTexture;

import java.util.Collection;

/**
 * Listens for {@link Scene.Type} changes reported by the MCF sub state machine and updates the
 * OptOut and OptIn UIs as needed.
 */
public class SceneDetectionComponent extends iGlComponent {
    private static final String TAG = "SceneDetectionComponent";

    /**
     * Both values are in dp and are scaled by mDensity in updateLayout; at density 2.5 each
     * becomes 20 px.
     */
    private static final float PADDING = 8f;
    private static final float MARGIN = 8f;

    private SceneOptInTexture mOptInTexture;
    private SceneOptOutTexture mOptOutTexture;
    /**
     * Read once in loadTextures and used by every layout calculation, so updateLayout must not run
     * before it is set.
     */
    private float mDensity;

    /**
     * Holds whatever the factory returned for the last reported scene type, so a type the factory
     * maps to null also clears it. The field is written even while the component is disabled, so a
     * later enable can use the stored scene.
     */
    @Nullable
    private Scene mCurrentScene;
    /**
     * Gates pushes to the manager and pill display; it is false until idle is entered in photo
     * mode, and popups turn it off.
     */
    private boolean mEnabled = false;

    /**
     * Each listener is registered on its own layer, and onAIScene reads their isVisible so it
     * makes no changes while either popup is up.
     */
    private PopupVisibilityListener mHelpTooltipsVisibility = new PopupVisibilityListener();
    private PopupVisibilityListener mAlwaysAwareVisibility = new PopupVisibilityListener();

    SceneDetectionComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        // Tap callbacks are bound here, so taps run onOptOutToggleTap and onOptInActionTap on this
        // component.
        mOptOutTexture = new SceneOptOutTexture(mRenderer, this, this::onOptOutToggleTap);
        mOptInTexture = new SceneOptInTexture(mRenderer, this, this::onOptInActionTap);

        mDensity = mRenderer.getSurfaceDensity();

        mOptOutTexture.loadTexture();
        mOptOutTexture.setClickable(true);

        mOptInTexture.loadTexture();
        mOptInTexture.setClickable(true);

        // The pills start hidden without animation; the updates below then apply any scene stored
        // by onAIScene before the textures existed.
        hide(false);
        updateSceneDetection();
        updateVisibility(true);
        updateLayout();

        return true;
    }

    @Override
    protected void unloadTextures() {
        // Textures exist only after loadTextures, so unloading before that is skipped.
        if (!isTexInitialized()) return;

        mOptOutTexture.unloadTexture();
        mOptInTexture.unloadTexture();
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);

        if (!isTexInitialized()) return;

        updateLayout();
    }

    @Override
    public boolean onPreDraw(float[] vpMatrix, float[] pMatrix, float[] uMatrix) {
        mOptOutTexture.onPreDraw(vpMatrix, uMatrix);
        mOptInTexture.onPreDraw(vpMatrix, uMatrix);
        // The result reports whether either pill is visible.
        return mOptOutTexture.isVisible() || mOptInTexture.isVisible();
    }

    @Override
    public void onDraw(float[] vpMatrix, float[] pMatrix, float[] uMatrix) {
        mOptOutTexture.draw(vpMatrix, uMatrix);
        mOptInTexture.draw(vpMatrix, uMatrix);
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize surfaceSize) {
        if (!isTexInitialized()) return;

        mOptOutTexture.setSizes(previewSize, surfaceSize);
        mOptInTexture.setSizes(previewSize, surfaceSize);

        updateLayout();
    }

    @NonNull
    @Override
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppInitStateKeys())
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getFirstUseKeys())
                .add(StateHelper.getIdleKeys())
                .add(CameraModeSwitch.MODE_KEY)
                .add(ErrorState.ERROR_KEY)
                .add(GalleryStates.GALLERY_OPENING_KEY)
                .add(SingleShotStates.SINGLE_SHOT_KEY)
                .add(TopBarStates.TOP_BAR_KEY)
                .add(SceneDetectionStates.SCENE_ACTION_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // Branches are checked in order and only the first match runs, so an event that exits app
        // init is not also treated as idle entry.
        if (StateHelper.isExitingAppInit(event)) {
            registerSubFsmListeners(true, event.getContext());
            registerVisibilityListener(
                    DrawOrder.ALWAYS_AWARE,
                    mAlwaysAwareVisibility,
                    true
            );
            registerVisibilityListener(
                    DrawOrder.HELP_TOOLTIPS,
                    mHelpTooltipsVisibility,
                    true
            );
        } else if (StateHelper.isEnteringAppClosing(event)) {
            registerSubFsmListeners(false, event.getContext());
            registerVisibilityListener(
                    DrawOrder.ALWAYS_AWARE,
                    mAlwaysAwareVisibility,
                    false
            );
            registerVisibilityListener(
                    DrawOrder.HELP_TOOLTIPS,
                    mHelpTooltipsVisibility,
                    false
            );

            // Closing clears all state and hides both pills without animation.
            mEnabled = false;
            mCurrentScene = null;
            updateSceneDetection();
            updateVisibility(false);
        } else if (StateHelper.isEnteringIdle(event)) {
            // The mEnabled check makes repeated idle entries in photo mode do nothing once
            // enabled. Outside photo mode the scene is dropped and the pills hide.
            if (SettingsHelper.isPhotoMode()) {
                if (!mEnabled) {
                    mEnabled = true;
                    updateSceneDetection();
                    updateVisibility(true);
                }
            } else {
                mEnabled = false;
                mCurrentScene = null;
                updateSceneDetection();
                updateVisibility(true);
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_KEY) && !CameraModeSwitch.isUseCase(
                event.getContext(),
                Constants.UseCase.CAMERA_INIT
        ) || event.isEntering(ErrorState.ERROR_KEY)
                || event.isEntering(GalleryStates.GALLERY_OPENING_KEY)) {
            // Because && binds tighter than ||, the camera-init exclusion applies only to mode
            // switches; errors and gallery opening always reset the scene here.
            mEnabled = false;
            mCurrentScene = null;
            updateSceneDetection();
            updateVisibility(true);
        } else if (event.isEntering(StateHelper.getFirstUseKeys())
                || event.isEntering(TopBarStates.TOP_BAR_KEY)) {
            // Unlike the resets above, mCurrentScene is kept here, so the next idle entry in photo
            // mode re-enables and shows the same scene again.
            mEnabled = false;
            updateVisibility(true);
        } else if (event.isEntering(SceneDetectionStates.SCENE_ACTION_KEY)) {
            SceneDetectionManager.INSTANCE.applyQueuedAction(mRenderer);
        }
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isTexInitialized()) {
            return false;
        }

        // Short-circuit: the opt-in pill is not given the event once the opt-out pill has consumed
        // it.
        return mOptOutTexture.onUiEvent(event) || mOptInTexture.onUiEvent(event);
    }

    /**
     * Listens for scene detection events and passes it to
     * {@link SceneDetectionComponent#updateSceneDetection()}.
     */
    private McfStateMachine.McfStateAdapter mMcfStateAdapter = new McfStateMachine.McfStateAdapter() {
        @Override
        public void onAIScene(@NonNull McfCallbackAIScene callback) {
            if (Util.DEBUG) {
                Log.d(TAG, "Scene detected: " + callback.mScene);
            }

            // valueOf throws IllegalArgumentException for a name that is not a Scene.Type
            // constant.
            Scene.Type scene = Scene.Type.valueOf(callback.mScene);
            // Must be computed before mCurrentScene is overwritten; it is true only when no scene
            // was held before this callback.
            boolean firstSeen = mCurrentScene == null;
            mCurrentScene = SceneFactory.getFactory().getScene(scene);
            // The scene is already stored, so returning here only defers the UI and manager update
            // until a later enable or callback.
            if (!isTexInitialized() || !mEnabled || mAlwaysAwareVisibility.isVisible()
                    || mHelpTooltipsVisibility.isVisible()) {
                return;
            }

            // show the settings dot when a detected scene goes away before the first-time AI
            // scene hint has been seen
            if (!firstSeen && mCurrentScene == null && !(Boolean) SettingsManager.get(
                    SettingsManager.FIRST_TIME_AI_SCENE_DETECTED).getValue()) {
                // This runs only when a scene was held before and the factory returned null for
                // the new type.
                SettingTopBar topBar
                        = (SettingTopBar) mTextureManager.getComponent(DrawOrder.SETTING_CONTROLS);
                topBar.setDotVisibility(true);
            }

            updateSceneDetection();
            updateVisibility(true);
        }
    };

    /**
     * Register or unregister the scene adapter on the MCF sub-FSM.
     */
    private void registerSubFsmListeners(boolean register, FsmContext context) {
        // Both registration helpers return early on the same check, so registering and
        // unregistering stay paired.
        if (!SettingsHelper.isSceneDetectionSupported()) return;

        if (Util.DEBUG) {
            Log.d(TAG, "registerSubFsmListeners: " + register);
        }

        McfStateMachine sceneFsm = (McfStateMachine) context.getSubStateMachine(
                FsmContext.SubStateMachineType.MCF);
        // Without an MCF sub state machine there is nothing to attach to, and the adapter never
        // receives scenes.
        if (sceneFsm == null) return;

        if (register) sceneFsm.addStateListener(mMcfStateAdapter);
        else sceneFsm.removeStateListener(mMcfStateAdapter);
    }

    /**
     * Register or unregister the given visibility {@code listener} with the given {@code layer}.
     */
    private void registerVisibilityListener(DrawOrder layer,
            AbstractComponentVisibilityListener listener,
            boolean register) {
        if (!SettingsHelper.isSceneDetectionSupported()) return;

        if (Util.DEBUG) {
            Log.d(TAG, String.format("registerVisibilityListener: %s, %s", layer, register));
        }

        iGlComponent component = mTextureManager.getComponent(layer);
        if (register) component.registerVisibilityListener(listener);
        else component.unregisterVisibilityListener(listener);
    }

    /**
     * Hides both pills; visibility calls before loadTextures are ignored by the null guards below.
     */
    private void hide(boolean animate) {
        setOptOutVisible(false, animate);
        setOptInVisible(false, animate);
    }

    private void setOptOutVisible(boolean visible, boolean animate) {
        if (mOptOutTexture == null) return;

        if (animate) {
            if (visible) mOptOutTexture.animateShow(true);
            else mOptOutTexture.animateHide();
        } else {
            if (visible) mOptOutTexture.show(true);
            else mOptOutTexture.hide();
        }
    }

    private void setOptInVisible(boolean visible, boolean animate) {
        if (mOptInTexture == null) return;

        if (animate) {
            if (visible) mOptInTexture.animateShow();
            else mOptInTexture.animateHide();
        } else {
            if (visible) mOptInTexture.show();
            else mOptInTexture.hide();
        }
    }

    /**
     * Update the scene detection manager.
     */
    private void updateSceneDetection() {
        // Outcome by case: no scene or disabled gives null. An OPT_OUT scene is passed only when
        // detection is enabled and the scene's adjustment status is on, otherwise null. An OPT_IN
        // scene gives null, since it is applied only by a tap in onOptInActionTap. For any other
        // opt type the manager is not called.
        if (!SettingsHelper.isSceneDetectionSupported()) return;

        if (mCurrentScene != null && mEnabled) {
            // Info text is refreshed on the matching pill before the manager is updated.
            updateSceneInfo(mCurrentScene);

            if (Scene.OptType.OPT_OUT == mCurrentScene.getOptType()) {
                if (SettingsHelper.isSceneDetectionEnabled()) {
                    SceneDetectionManager.INSTANCE.updateScene(SettingsHelper.isSceneAdjustmentStatusEnabled(
                            mCurrentScene) ? mCurrentScene : null, mRenderer);
                } else {
                    SceneDetectionManager.INSTANCE.updateScene(null, mRenderer);
                }
            } else if (Scene.OptType.OPT_IN == mCurrentScene.getOptType()) {
                SceneDetectionManager.INSTANCE.updateScene(null, mRenderer);
            }
        } else {
            SceneDetectionManager.INSTANCE.updateScene(null, mRenderer);
        }
    }

    /**
     * Set the info text based on opt type of current scene.
     */
    private void updateSceneInfo(@NonNull Scene scene) {
        // Only the pill for the scene's opt type gets the info; other types change neither pill.
        switch (scene.getOptType()) {
            case OPT_OUT:
                mOptOutTexture.setSceneInfo(scene, false);
                break;
            case OPT_IN:
                mOptInTexture.setSceneInfo(scene, false);
                break;
            default:
                break;
        }
    }

    /**
     * Updates the visibility based on opt type of current scene.
     */
    private void updateVisibility(boolean animate) {
        // Support is checked for the current camera id, so switching to a camera without support
        // hides both pills at once.
        if (!SettingsHelper.isSceneDetectionSupported(SettingsManager.getCurrentCameraId())) {
            hide(false);
            return;
        }

        // Showing one pill always hides the other first. The shown pill follows the global
        // scene-detection setting, so with detection off both end up hidden.
        if (mCurrentScene != null && mEnabled) {
            if (Scene.OptType.OPT_OUT == mCurrentScene.getOptType()) {
                setOptInVisible(false, animate);
                setOptOutVisible(SettingsHelper.isSceneDetectionEnabled(), animate);
            } else if (Scene.OptType.OPT_IN == mCurrentScene.getOptType()) {
                setOptOutVisible(false, animate);
                setOptInVisible(SettingsHelper.isSceneDetectionEnabled(), animate);
            }
        } else {
            hide(animate);
        }
    }

    private void updateVisibilityBasedOnDialog(boolean isDialogVisible) {
        // Trace: popup shown sets mEnabled false and hides the pills. Popup hidden while disabled
        // sets mEnabled true, pushes the scene and shows its pill. Popup hidden while enabled
        // returns early with no change.
        if (!isDialogVisible && mEnabled) return;

        mEnabled = !isDialogVisible;

        if (mEnabled) {
            updateSceneDetection();
        }

        updateVisibility(true);
    }

    /**
     * Updates the position/size of the textures based on the available space.
     */
    private void updateLayout() {
        // topBarY is the bottom edge of the top bar and modesY the top edge of the modes slider;
        // the pills are placed against these two edges.
        float topBarY = SettingTopBar.getBottomYPosition(mRenderer, mViewSize);
        float modesY = ModesSliderTexture.getTopYPosition(mDensity, mViewSize.height);
        float viewSize = mViewSize.width;

        float padding = PADDING * mDensity;

        updateOptOutPillLayout(modesY, topBarY, viewSize, padding);
        updateOptInPillLayout(modesY, topBarY, viewSize, padding, MARGIN * mDensity);
    }

    private void updateOptOutPillLayout(float modesY, float topBarY, float viewSize,
            float padding) {
        // px2 is half of 48 dp plus padding and px3 half of 344 dp plus padding. At density 2.5,
        // padding 20 gives px2 = 80 and px3 = 450.
        float px2 = 48f * mDensity / 2f + padding;
        float px3 = mDensity * 344f / 2f + padding;

        mOptOutTexture.setDisplayOrientation(mOrientation);
        mOptOutTexture.setPreRotation(mOrientation, 0, 0, 1);

        boolean isRTL = CameraApp.getInstance().isRtlLayout();

        float translateX;
        float translateY;
        // X is measured from the view centre. With viewSize 1080 and px3 450, translateX = -540 +
        // 450 = -90. At 0 degrees the pill sits px2 above the modes slider, mirrored for RTL. At
        // 180 degrees it is mirrored and placed below the top bar, and RTL mirrors it back.
        if (mOrientation == 0 || mOrientation == 180) { // portrait
            translateX = -viewSize / 2f + px3;
            if (mOrientation == 0) {
                translateY = modesY + px2;
                if (isRTL) {
                    translateX *= -1;
                }
            } else {
                translateX *= -1;
                translateY = topBarY - px2;
                if (isRTL) {
                    translateX *= -1;
                }
            }
        } else { // landscape
            // In landscape X is px2 in from the right edge, mirrored at 270 degrees. Y uses the
            // top bar or the higher of the modes slider and the viewfinder bottom, with the choice
            // swapped between 90 and 270 degrees and again for RTL.
            translateX = viewSize / 2f - px2;
            if (mOrientation == 90) {
                if (isRTL) {
                    translateY = topBarY - px3;
                } else {
                    translateY = Math.max(modesY, LayoutManager.getViewFinderBottomY()
                            * mDensity) + px3;
                }
            } else {
                translateX *= -1;
                if (!isRTL) {
                    translateY = topBarY - px3;
                } else {
                    translateY = Math.max(modesY, LayoutManager.getViewFinderBottomY()
                            * mDensity) + px3;
                }
            }
        }
        mOptOutTexture.setPostTranslation(translateX, translateY, 0);
    }

    private void updateOptInPillLayout(float modesY, float topBarY, float viewSize, float padding,
            float margin) {
        // Half of 32 dp plus margin and padding; at density 2 this is 32 + 16 + 16 = 64 px.
        float offset = mDensity * 32f / 2f + margin + padding;

        mOptInTexture.setDisplayOrientation(mOrientation);
        mOptInTexture.setPreRotation(mOrientation, 0, 0, 1);

        float translateX;
        float translateY;
        if (mOrientation == 0 || mOrientation == 180) { // portrait
            if (mOrientation == 0) {
                translateY = modesY + offset;
            } else {
                translateY = topBarY - offset;
            }
            // In portrait the opt-in pill is centred horizontally, offset from the modes slider at
            // 0 degrees or from the top bar at 180 degrees.
            translateX = 0;
        } else { // landscape
            translateX = viewSize / 2f - offset;
            // In landscape it is centred between the top bar and the modes slider, for example
            // (1800 + 200) / 2 = 1000, and moves to the left edge at 270 degrees.
            translateY = (topBarY + modesY) / 2f;
            if (mOrientation == 270) {
                translateX *= -1;
            }
        }
        mOptInTexture.setPostTranslation(translateX, translateY, 0);
    }

    /**
     * Handle the action based on the type of current scene.
     */
    private void onOptOutToggleTap(boolean enable) {
        // The tap persists the scene's adjustment setting, then applies the scene right away, or
        // null when turned off, without waiting for the next callback.
        if (mCurrentScene == null || Scene.OptType.OPT_OUT != mCurrentScene.getOptType()) {
            return;
        }

        SettingsManager.set(SettingsHelper.getSceneAdjustmentSetting(mCurrentScene), enable);
        SceneDetectionManager.INSTANCE.updateScene(enable ? mCurrentScene : null, mRenderer);
    }

    private void onOptInActionTap() {
        if (mCurrentScene == null) {
            return;
        }

        if (Util.DEBUG) {
            Log.d(TAG, "onOptInActionTap " + mCurrentScene.getSceneType());
        }

        // Opt-in scenes reach the manager only through this tap; updateSceneDetection always sends
        // null for them.
        if (Scene.OptType.OPT_IN == mCurrentScene.getOptType()) {
            SceneDetectionManager.INSTANCE.updateScene(mCurrentScene, mRenderer);
        }
    }

    /**
     * One class serves both popup layers. Each change goes straight to
     * updateVisibilityBasedOnDialog, which does not track which layer sent it.
     */
    private class PopupVisibilityListener extends AbstractComponentVisibilityListener {
        @Override
        protected void onVisibilityChanged(boolean isVisible) {
            updateVisibilityBasedOnDialog(isVisible);
        }
    }
}
