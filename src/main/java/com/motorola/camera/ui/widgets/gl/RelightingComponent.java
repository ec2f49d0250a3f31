/*
 * Shows and drives a GL slider of relighting light types, led by one item that switches to a
 * portrait mode, and reacts to camera state-machine changes and notifier events. Item selections
 * arrive through mSelectedCallback, which either dispatches a mode-switch trigger or stores the
 * chosen light type in SettingsManager and toggles the relighting overlay. loadTextures builds the
 * items and registers for three notifier types, which unloadTextures removes again; those
 * notifications are replayed on mHandler as slide animations. stateChanged hides, fades, dims or
 * re-enables the slider per state. Leaving mode loading may raise an update popup, throttled by
 * counters kept in settings.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ai.model.ContentAiProviderHelper;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.fsm.camera.states.GalleryStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.AlertPopup;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.PortraitItemTexture;
import com.motorola.camera.ui.widgets.gl.textures.PortraitTexture;
import com.motorola.camera.ui.widgets.gl.textures.RelightingTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Controls display of the Relighting Slider.
 */
public class RelightingComponent extends iGlComponent implements Notifier.Listener {
    private static final String TAG = "RelightingComponent";

    /**
     * Horizontal margin in density-independent units; it is multiplied by the surface density in
     * updateRelightingTextureLayout, so at density 2 it becomes 40 px on each side.
     */
    private static final float PADDING = 20f;

    /**
     * Number of optional update dialogs allowed per repeat window: getUpdateDialogCount returns 1,
     * 2 and 3 on the first three checks, which pass. It returns 4 on the fourth, which exceeds
     * this limit and skips the dialog.
     */
    private static final int MAXIMUM_UPDATE_DIALOG_COUNT = 3;

    /**
     * True from loadTextures, or from a camera init or switch mode change, until idle is entered;
     * while it is true the collision policy records click state without applying it.
     */
    private boolean mInitOrSwitch = false;
    /**
     * Set on MODE_SWITCH or MONO_SWITCH mode changes and cleared on idle or app closing; like
     * mInitOrSwitch, it stops the collision policy from touching clickability.
     */
    private boolean mCameraChange = false;
    /**
     * Last click state requested by the collision policy; it is pushed to the texture when idle is
     * entered.
     */
    private boolean mClickEnable = true;
    /**
     * Marks that a slide animation or portrait switch is already under way, so the next idle entry
     * consumes the flag instead of starting a fade-in.
     */
    private boolean mAnimationStarted;

    /**
     * Receives slider selections as an item index and its light-type string. The portrait item,
     * built first in initReLighting, carries SWITCH_TO_PORTRAIT; every other item carries a
     * supported light type.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private PortraitTexture.OnSelectedCallback mSelectedCallback = (index, lightType) -> {
        if (Util.DEBUG) {
            Log.d(TAG, "onSelect " + index + " lightType:" + lightType);
        }

        if (TextUtils.equals(lightType, "SWITCH_TO_PORTRAIT")) {
            // Back camera with real-time bokeh picks MODE_PHOTO_DEPTH; every other case, such as
            // the front camera, picks MODE_SINGLE_BOKEH.
            int fsmMode = SettingsHelper.isCurrentBackCamera() && SettingsHelper.isRTBokehSupported()
                    ? SettingsManager.MODE_PHOTO_DEPTH : SettingsManager.MODE_SINGLE_BOKEH;

            // The PORTRAIT_RELIGHTING flag lets the MODE_CHANGE_KEY branch of stateChanged keep
            // the slider visible instead of hiding it.
            Bundle useCaseDetailBundle = new Bundle();
            useCaseDetailBundle.putSerializable("SWITCH_CASE", Constants.SwitchCase.NORMAL_CASE);
            useCaseDetailBundle.putSerializable("USE_CASE", Constants.UseCase.MODE_SWITCH);
            useCaseDetailBundle.putInt("MODE", fsmMode);
            useCaseDetailBundle.putBoolean("PORTRAIT_RELIGHTING", true);
            useCaseDetailBundle.putInt("RELIGHTING_PORTRAIT_SELECTED", 1);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.SWITCH_MODE, useCaseDetailBundle));

            // Any mode other than MODE_SINGLE_BOKEH is announced as RT portrait; MODE_SINGLE_BOKEH
            // is announced as single portrait.
            if (fsmMode != SettingsManager.MODE_SINGLE_BOKEH) {
                Notifier.getInstance().postNotify(Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW, null);
            } else {
                Notifier.getInstance().postNotify(Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW, null);
            }

            // Set before idle is reached so that stateChanged skips its fade-in for this switch.
            mAnimationStarted = true;
        } else {
            // Faces are cleared only when the overlay is shown, while overlay visibility is
            // updated on every light-type selection, before the type is stored.
            boolean showOverlay = RelightingUtil.shouldShowOverlay(lightType);
            if (showOverlay) {
                FaceUiComponent faceUi = (FaceUiComponent) mTextureManager.getComponent(DrawOrder.FACE_DETECT);
                faceUi.clearFaces();
            }

            ((RelightingOverlayComponent) mTextureManager.getComponent(DrawOrder.RELIGHTING_OVERLAY)).setOverlayVisible(showOverlay);

            updateRelightingType(lightType);
        }
    };

    /**
     * Fades this component when it collides with other UI. applyAlpha and getTexture tie the
     * policy to the slider texture. setClickEnable always stores the requested state, but applies
     * it only outside the init, switch and camera-change phases.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {
        @Override
        @SuppressWarnings("SuspiciousNameCombination")
        protected void applyAlpha(float alpha) {
            RelightingComponent.this.setAlpha(alpha);
        }

        @Override
        protected Texture getTexture() {
            return mRelightingTexture;
        }

        @Override
        protected void setClickEnable(boolean enable) {
            mClickEnable = enable;
            if (!mInitOrSwitch && !mCameraChange) {
                mRelightingTexture.setClickable(mClickEnable);
            }
        }
    };

    /**
     * Root textures
     */
    private RelightingTexture mRelightingTexture;

    public RelightingComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        // The texture gets the selection callback now; its items come later from initReLighting in
        // loadTextures.
        mRelightingTexture = new RelightingTexture(mRenderer, this, mSelectedCallback);

        setCollisionPolicy(mFadeCollisionPolicy);
    }

    @Override
    protected boolean loadTextures() {
        // Loading counts as an init, so the collision policy cannot enable clicks until
        // stateChanged sees idle; the click and animation flags return to their defaults.
        mInitOrSwitch = true;
        mClickEnable = true;
        mAnimationStarted = false;

        // initReLighting returns null when relighting is unsupported, and that null is passed to
        // setData as is.
        mRelightingTexture.setData(initReLighting());
        mRelightingTexture.loadTexture();
        mRelightingTexture.setDraggable(true);

        // These three registrations are matched by removals in unloadTextures; their events arrive
        // in onUpdate.
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW, this);
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW, this);
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, this);
        return true;
    }

    @Override
    protected void unloadTextures() {
        // Returns early when textures were never loaded, so neither the texture unload nor the
        // listener removal runs.
        if (!isTexInitialized()) {
            return;
        }

        mRelightingTexture.unloadTexture();

        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, this);
    }

    @Override
    public boolean onPreDraw(float[] perspectiveMatrix, float[] viewMatrix, float[] parentWorldMatrix) {
        // Pre-draw runs only while the texture is visible, and the visibility flag is returned as
        // the result.
        if (mRelightingTexture.mVisible) {
            mRelightingTexture.onPreDraw(perspectiveMatrix, parentWorldMatrix);
        }
        return mRelightingTexture.mVisible;
    }

    @Override
    public void onDraw(float[] perspectiveMatrix, float[] viewMatrix, float[] parentWorldMatrix) {
        mRelightingTexture.draw(perspectiveMatrix, parentWorldMatrix);
    }

    @Override
    public void onRotate(int rotation) {
        super.onRotate(rotation);
        // super.onRotate runs even before loading; the texture orientation is set only once
        // textures exist.
        if (!isTexInitialized()) {
            return;
        }

        mRelightingTexture.setDisplayOrientation(rotation);
    }

    @Override
    public boolean onUiEvent(MotionEvent motionEvent) {
        // Touch events are reported as unconsumed until textures are loaded.
        if (!isTexInitialized()) {
            return false;
        }
        return mRelightingTexture.onUiEvent(motionEvent);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize surfaceSize) {
        // Both sizes are ignored; the layout is recomputed from mViewSize and the surface density.
        updateLayout();
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object bundle) {
        if (Util.DEBUG) {
            Log.d(TAG, "onUpdate type:" + type + " bundle:" + bundle + " mAnimationStarted:" + mAnimationStarted);
        }

        // Handling is posted to mHandler. For LIGHT_SHOW the payload must be an Integer, because
        // it is cast and unboxed to the animation type. The two portrait types need no payload and
        // start the hide animation.
        if (type == Notifier.TYPE.RELIGHTING_LIGHT_SHOW) {
            mHandler.post(() -> doTranslateShowAnimation((int) bundle));
        } else if (type == Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW || type == Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW) {
            mHandler.post(this::doTranslateHideAnimation);
        }
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // Covers every state handled in stateChanged: idle, app closing, the hide-on-entry states,
        // single shot and its timer, and the mode-switch phases.
        return new StateKeyCollectionBuilder().add(StateHelper.getIdleKeys()).add(StateHelper.getAppClosingKeys()).add(ErrorState.ERROR_KEY, GalleryStates.GALLERY_OPENING_KEY, CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY, CameraModeSwitch.MODE_CHANGE_KEY, CameraModeSwitch.MODE_SHOW_UI_KEY, CameraModeSwitch.MODE_WAIT_LOADING_KEY, DebugUiState.DEBUG_UI_KEY, PhotoRollStates.PHOTO_ROLL_DRAG_KEY, SettingsStates.SETTINGS_OPEN_KEY, SingleShotStates.SINGLE_SHOT_KEY, SingleShotStates.SS_CAPTURE_TIMER_KEY).build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // Idle with relighting selected finishes any switch. A pending animation flag is consumed,
        // otherwise the slider fades in. The stored click state is then applied and both phase
        // flags are cleared.
        if (StateHelper.isEnteringIdle(change) && SettingsHelper.isRelightingSelected()) {
            if (mAnimationStarted) {
                mAnimationStarted = false;
            } else {
                doFadeAnimation(true);
            }
            mRelightingTexture.setClickable(mClickEnable);
            mInitOrSwitch = false;
            mCameraChange = false;
        } else if (change.isExiting(CameraModeSwitch.MODE_WAIT_LOADING_KEY)) {
            if (SettingsHelper.isRelightingSupported()) {
                String type = SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE).getValue();
                updateRelightingType(type);
                updateRelightingMode(SettingsHelper.isRelightingSelected());
            }

            FsmContext ctx = change.getContext();
            Bundle modeBundle = ctx.getBundle(FsmContext.BundleType.MODE);

            checkModelStateForUpdate(modeBundle);
        } else if (change.isEntering(ErrorState.ERROR_KEY) || change.isEntering(DebugUiState.DEBUG_UI_KEY) || change.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) || change.isEntering(GalleryStates.GALLERY_OPENING_KEY) || change.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) || change.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) || change.isEntering(SettingsStates.SETTINGS_OPEN_KEY) || change.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            hideRelighting();
        } else if (change.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            // During a single shot the slider is dimmed to 0.4 alpha and made unclickable. Exiting
            // restores full alpha only; clicking returns on the next idle entry.
            if (SettingsHelper.isRelightingSelected()) {
                applyAlpha(true);
            }
        } else if (change.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (SettingsHelper.isRelightingSelected()) {
                applyAlpha(false);
            }
        } else if (change.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            FsmContext ctx = change.getContext();
            Bundle modeBundle = ctx.getBundle(FsmContext.BundleType.MODE);
            Constants.UseCase useCase = (Constants.UseCase) modeBundle.getSerializable("USE_CASE");
            // CAMERA_INIT, CAMERA_SWITCH and CAMERA_AND_MODE_SWITCH set mInitOrSwitch; MODE_SWITCH
            // and MONO_SWITCH set mCameraChange. A plain CAMERA_SWITCH also drops a pending
            // animation flag, so the next idle fades the slider in.
            mInitOrSwitch = CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.CAMERA_INIT, Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH);
            mCameraChange = CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.MODE_SWITCH, Constants.UseCase.MONO_SWITCH);
            if (useCase == Constants.UseCase.CAMERA_SWITCH) {
                mAnimationStarted = false;
            }

            // Bundle.getBoolean yields false when the key is absent, so only switches started from
            // the portrait item, which sets it true, keep the slider shown. Clicks are disabled in
            // every case until idle.
            if (!modeBundle.getBoolean("PORTRAIT_RELIGHTING")) {
                hideRelighting();
            }
            if (null != mRelightingTexture) {
                mRelightingTexture.setClickable(false);
            }
        } else if (StateHelper.isEnteringAppClosing(change)) {
            // On close the RELIGHTING setting is written false and the texture is cleared, along
            // with both phase flags and the animation flag.
            hideRelighting();
            updateRelightingMode(false);
            mAnimationStarted = false;

            mRelightingTexture.clear();
            mInitOrSwitch = false;
            mCameraChange = false;
        }
    }

    private List<PortraitItemTexture> initReLighting() {
        if (Util.DEBUG) {
            Log.d(TAG, "initReLighting begin");
        }

        // Returns null, not an empty list, when either the device or its list of light types lacks
        // support.
        if (!SettingsHelper.isRelightingSupportedOnDevice()) {
            Log.e(TAG, "Relighting feature not supported on device");
            return null;
        }

        List<String> types = SettingsHelper.getSupportedRelightingLightTypes();
        if (types == null || types.size() <= 0) {
            Log.e(TAG, "Relighting feature not supported on device");
            return null;
        }

        List<PortraitItemTexture> itemTextures = new ArrayList<>();
        // A stored RT bokeh level of -1 falls back to the single bokeh level; the resulting level
        // picks the portrait item's sprites.
        int bokeh = SettingsManager.get(SettingsManager.RTBOKEH_LEVEL).getValue();
        if (bokeh == -1) {
            bokeh = SettingsManager.get(SettingsManager.SINGLE_BOKEH_LEVEL).getValue();
        }
        itemTextures.add(new PortraitItemTexture(mRenderer, RelightingUtil.getBokehSprite(bokeh), RelightingUtil.getBokehSelectedSprite(bokeh), 33, 34, "SWITCH_TO_PORTRAIT", false, true));

        String currentType = SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE).getValue();

        // Items keep the order of the supported types after the portrait item. The item matching
        // the stored type is marked selected, and its type is written back to settings.
        for (String type : types) {
            boolean selected = TextUtils.equals(currentType, type);
            itemTextures.add(new PortraitItemTexture(mRenderer, RelightingUtil.getRelightingSprite(type), RelightingUtil.getRelightingSelectedSprite(type), -1, 34, type, selected, false));
            if (selected) {
                updateRelightingType(type);
            }
        }
        if (Util.DEBUG) {
            Log.d(TAG, "initReLighting end");
        }

        return itemTextures;
    }

    private void updateRelightingMode(boolean check) {
        // Skips the write when the stored value already matches.
        if (SettingsManager.get(SettingsManager.RELIGHTING).getValue() == check) {
            return;
        }
        SettingsManager.set(SettingsManager.RELIGHTING, check);
    }

    private void updateRelightingType(String type) {
        SettingsManager.set(SettingsManager.RELIGHTING_LIGHT_TYPE, type);
    }

    private void updateLayout() {
        if (!isTexInitialized()) {
            return;
        }

        // The slider is placed relative to the top of the modes slider, which is computed from the
        // density and the view height.
        float top = ModesSliderTexture.getTopYPosition(mRenderer.getSurfaceDensity(), mViewSize.height);

        updateRelightingTextureLayout(top);
    }

    private void updateRelightingTextureLayout(float top) {
        // Example: view width 1080 at density 3 gives padding 60 and width 960. The y translation
        // is top plus half the texture height plus 60.
        float padding = PADDING * mRenderer.getSurfaceDensity();
        float width = mViewSize.width - padding * 2;
        float height = mRelightingTexture.getHeight();

        mRelightingTexture.setLayoutBounds(new LayoutBounds((int) width, (int) height));
        mRelightingTexture.setDisplayOrientation(mOrientation);

        // Anchor at top-center of preview and offset due to padding
        mRelightingTexture.setPostTranslation(0, top + height / 2 + padding, 0); // half height: the texture is anchored at its middle
    }

    private void hideRelighting() {
        mRelightingTexture.setVisibility(false);
    }

    private void setAlpha(float alpha) {
        mRelightingTexture.setAlpha(alpha);
    }

    /**
     * Synchronized and public. Fading also drops clickability, while unfading leaves clicks off
     * until stateChanged restores them on idle.
     */
    public synchronized void applyAlpha(boolean shouldFade) {
        setAlpha(shouldFade ? 0.4f : 1.0f);
        if (shouldFade) {
            mRelightingTexture.setClickable(false);
        }
    }

    private void doTranslateShowAnimation(int animationType) {
        // The flag is set before the animation so the next idle entry skips its fade; the duration
        // comes from settings.
        mAnimationStarted = true;
        long duration = SettingsManager.get(SettingsManager.RELIGHTING_ANIMATION_DURATION).getValue();
        mRelightingTexture.doTranslateShowAnimation(duration, animationType);
    }

    private void doTranslateHideAnimation() {
        // Hiding is skipped when the slider is already invisible.
        if (!mRelightingTexture.mVisible) {
            return;
        }
        long duration = SettingsManager.get(SettingsManager.RELIGHTING_ANIMATION_DURATION).getValue();
        mRelightingTexture.doTranslateHideAnimation(duration);
    }

    @SuppressWarnings("SameParameterValue")
    private void doFadeAnimation(boolean visible) {

        // Returns without animating when relighting is unsupported or the visibility already
        // matches; the second argument depends on whether depth mode is active.
        if (!SettingsHelper.isRelightingSupported()) {
            Log.e(TAG, "Relighting feature not supported on this device");
            return;
        }

        if (mRelightingTexture.mVisible == visible) {
            return;
        }

        int fishEye = SettingsHelper.isDepthMode() ? 6 : 18;
        mRelightingTexture.doFadeAnimation(visible, fishEye);
    }

    private void checkModelStateForUpdate(Bundle data) {
        // A missing MODEL_STATE means no popup, and a state that is not updatable resets the
        // first-dialog timer. A compatible state is throttled: it is skipped until
        // RELIGHTING_TIME_WAIT_FIRST has passed since the first recorded check, and again beyond
        // three dialogs per repeat window. Incompatible states bypass the throttling.
        ContentAiProviderHelper.State state = (ContentAiProviderHelper.State) data.getSerializable("MODEL_STATE");

        if (Util.DEBUG) {
            Log.d(TAG, "checkModelStateForUpdate " + state);
        }

        if (state == null) {
            return;
        } else if (!state.isUpdatable()) {
            resetUpdateTime();
            return;
        } else if (state.isCompatible() && (System.currentTimeMillis() < getFirstUpdateDialogTime() || getUpdateDialogCount() > MAXIMUM_UPDATE_DIALOG_COUNT)) {
            if (Util.DEBUG) {
                Log.d(TAG, "Skip displaying optional update dialog");
            }
            return;
        }

        AlertPopup.AlertPopupData d = new AlertPopup.AlertPopupData();
        d.title = R.string.dialog_app_update_title;

        // Only the four update states set a message; any other state returns without a popup.
        switch (state) {
            default:
                return;
            case CONTENT_UPDATE_MANDATORY:
                d.message = R.string.dialog_mandatory_model_update;
                break;
            case CAMERA_UPDATE_MANDATORY:
                d.message = R.string.dialog_mandatory_camera_update;
                break;
            case CONTENT_UPDATE_AVAILABLE:
                d.message = R.string.dialog_optional_model_update;
                break;
            case CAMERA_UPDATE_AVAILABLE:
                d.message = R.string.dialog_optional_camera_update;
                break;
        }

        // OK opens the store intent from CameraApp for camera states, and the one from
        // ContentAiProviderHelper otherwise; Not now only closes the popup.
        d.setPositiveButton(R.string.dialog_ok, aListener -> {
            Intent intent = state == ContentAiProviderHelper.State.CAMERA_UPDATE_MANDATORY || state == ContentAiProviderHelper.State.CAMERA_UPDATE_AVAILABLE ? CameraApp.createGooglePlayStoreIntent() : ContentAiProviderHelper.createGooglePlayStoreIntent();
            if (Util.DEBUG) {
                Log.d(TAG, "Launching " + intent);
            }
            mRenderer.startActivity(new Util.ActivityLaunchRequestInfo(intent, null, Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.NONE));
        });
        d.setNegativeButton(R.string.dialog_not_now, aListener -> {});

        Notifier.getInstance().notify(Notifier.TYPE.SYSTEM_POPUP, d);
    }

    private static void resetUpdateTime() {
        if (Util.DEBUG) {
            Log.d(TAG, "resetUpdateTime");
        }

        // Zero means unset, so the next getFirstUpdateDialogTime call restarts the first wait from
        // that moment.
        SettingsManager.set(SettingsManager.RELIGHTING_UPDATE_TIME, 0L);
    }

    private static long getFirstUpdateDialogTime() {
        long time = SettingsManager.get(SettingsManager.RELIGHTING_UPDATE_TIME).getValue();

        // Example: a stored 0 at time T stores T and returns T plus the first-wait setting, so the
        // first check after a reset is skipped while that wait is positive.
        if (time == 0) {
            time = System.currentTimeMillis();
            SettingsManager.set(SettingsManager.RELIGHTING_UPDATE_TIME, time);
        }

        time = time + SettingsManager.get(SettingsManager.RELIGHTING_TIME_WAIT_FIRST).getValue();

        if (Util.DEBUG) {
            Log.d(TAG, "getFirstUpdateDialogTime: " + time);
        }

        return time;
    }

    private static int getUpdateDialogCount() {
        int count = SettingsManager.get(SettingsManager.RELIGHTING_DIALOG_COUNT).getValue();
        long time = SettingsManager.get(SettingsManager.RELIGHTING_DIALOG_TIME).getValue();
        time = time + SettingsManager.get(SettingsManager.RELIGHTING_TIME_WAIT_REPEAT).getValue();

        // Example: count 3, with the window start plus the repeat wait still in the future,
        // returns 4, which is skipped. Once that sum has passed, the count resets to 0, the window
        // restarts now and 1 is returned.
        if (System.currentTimeMillis() >= time) {
            count = 0;
            SettingsManager.set(SettingsManager.RELIGHTING_DIALOG_TIME, System.currentTimeMillis());
        }

        count = count + 1;
        SettingsManager.set(SettingsManager.RELIGHTING_DIALOG_COUNT, count);

        if (Util.DEBUG) {
            Log.d(TAG, "getUpdateDialogCount: " + count);
        }

        return count;
    }
}
