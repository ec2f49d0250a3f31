/*
 * Draws a bar of bokeh-level items plus one relighting entry, and moves between the camera state
 * machine, the notifier and settings. loadTextures builds the items with initSingleBokeh and
 * subscribes to three relighting notifications. A tap on an item runs mSelectedCallback, which
 * either stores the level or starts a mode switch into relighting. stateChanged shows, hides, dims
 * or re-enables the bar by state. The mInitOrSwitch and mCameraChange flags hold back click
 * changes from the collision policy until idle is entered. Once a capture session exists, a
 * face-detect listener turns the SINGLE_BOKEH setting on or off.
 */
package com.motorola.camera.ui.widgets.gl;

import static com.motorola.camera.Util.DEBUG;

import android.hardware.camera2.params.Face;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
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
import com.motorola.camera.fsm.camera.states.MultiShotStates;
import com.motorola.camera.fsm.camera.states.PhotoRollStates;
import com.motorola.camera.fsm.camera.states.SettingsStates;
import com.motorola.camera.fsm.camera.states.SingleShotStates;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.fsm.camera.subfsms.FaceDetectStateMachine;
import com.motorola.camera.mcf.Mcf;
import com.motorola.camera.relighting.RelightingUtil;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.collision.FadeCollisionPolicy;
import com.motorola.camera.ui.widgets.gl.textures.BokehTexture;
import com.motorola.camera.ui.widgets.gl.textures.LayoutBounds;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.PortraitItemTexture;
import com.motorola.camera.ui.widgets.gl.textures.PortraitTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SingleBokehBarComponent extends iGlComponent implements Notifier.Listener,
        FaceDetectStateMachine.FaceDetectionListener {
    private static final String TAG = "SingleBokehBarComponent";

    /**
     * Scaled by surface density in updateSingleBokehTextureLayout, so at density 3 each side gets
     * 60 pixels.
     */
    private static final float PADDING = 20;

    /**
     * Lowest level that gets an item, and the threshold a camera's reported max level must reach
     * to count as bokeh-capable.
     */
    private static final int REALTIME_BOKEH_MIN_LEVEL = 1;

    private BokehTexture mSingleBokehTexture;

    /**
     * Set by loadTextures or a camera init/switch, and mCameraChange by a mode or mono switch;
     * both are cleared on idle entry or app closing, and while either is set the collision policy
     * only records mClickEnable.
     */
    private boolean mInitOrSwitch = false;
    private boolean mCameraChange = false;

    /**
     * Last clickability asked for by the collision policy; stateChanged applies it when idle is
     * entered.
     */
    private boolean mClickEnable = false;

    /**
     * Set when the relighting entry is tapped or the show slide runs; the next idle entry clears
     * it instead of fading in, so the slide is not overridden.
     */
    private boolean mAnimationStarted;

    /**
     * Tag value of the relighting entry, one past the highest bokeh level; assigned in
     * initSingleBokeh.
     */
    private int mRelightingIndex;

    /**
     * The item's tag is parsed as an int: with max level 5 the items are "1" to "5" and relighting
     * is "6", so tapping "6" switches mode while tapping "3" stores level 3.
     */
    private PortraitTexture.OnSelectedCallback mSelectedCallback = (position, value) -> {
        if (DEBUG) Log.d(TAG, "onSelect " + position + " value:" + value);
        int level = Integer.parseInt(value);
        if (level == mRelightingIndex) {
            // PORTRAIT_RELIGHTING is true here, so the MODE_CHANGE branch of stateChanged leaves
            // the bar visible for the slide-out.
            Bundle b = new Bundle();
            b.putSerializable("SWITCH_CASE", Constants.SwitchCase.NORMAL_CASE);
            b.putSerializable("USE_CASE", Constants.UseCase.MODE_SWITCH);
            b.putInt("MODE", SettingsManager.MODE_SINGLE_BOKEH);
            b.putBoolean("PORTRAIT_RELIGHTING", true);
            int portraitMode = 2;
            b.putInt("RELIGHTING_PORTRAIT_SELECTED", portraitMode);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.SWITCH_MODE, b));
            // This component also listens for RELIGHTING_LIGHT_SHOW, so its own onUpdate starts
            // the hide slide; mAnimationStarted then makes the next idle entry skip the fade-in.
            Notifier.getInstance().postNotify(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, 18);
            mAnimationStarted = true;
        } else {
            SettingsManager.set(SettingsManager.SINGLE_BOKEH_LEVEL, level);
        }
    };

    /**
     * Forwards alpha and clickability from collisions to the bar texture.
     */
    private FadeCollisionPolicy mFadeCollisionPolicy = new FadeCollisionPolicy() {

        @Override
        protected void applyAlpha(float offset) {
            SingleBokehBarComponent.this.setAlpha(offset);
        }

        @Override
        protected Texture getTexture() {
            return mSingleBokehTexture;
        }


        @Override
        protected void setClickEnable(boolean enable) {
            mClickEnable = enable;
            // During an init, switch or camera change the value is only kept; stateChanged applies
            // it on idle entry.
            if (!mInitOrSwitch && !mCameraChange) {
                mSingleBokehTexture.setClickable(mClickEnable);
            }
        }

    };

    /**
     * The texture is created once and reused; each loadTextures replaces its items.
     */
    public SingleBokehBarComponent(iTextureManager texManager, iRenderer renderer) {
        super(texManager, renderer);
        mSingleBokehTexture = new BokehTexture(mRenderer, this, mSelectedCallback);
        setCollisionPolicy(mFadeCollisionPolicy);
    }

    @Override
    protected boolean loadTextures() {
        // Reset on every load so clicks stay deferred until the first idle entry and no stale
        // animation flag suppresses the fade-in.
        mInitOrSwitch = true;
        mClickEnable = true;
        mAnimationStarted = false;
        // initSingleBokeh can return null when the features or capabilities are missing, and that
        // null is passed straight to setData.
        mSingleBokehTexture.setData(initSingleBokeh());
        mSingleBokehTexture.loadTexture();
        // Each addListener here is matched by a removeListener in unloadTextures; keep the three
        // types in step.
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW, this);
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW, this);
        Notifier.getInstance().addListener(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, this);
        return true;
    }

    @Override
    protected void unloadTextures() {
        // Returns early when textures are not initialized, skipping both the unload and the
        // listener removal.
        if (!isTexInitialized()) {
            return;
        }
        mSingleBokehTexture.unloadTexture();
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW, this);
        Notifier.getInstance().removeListener(Notifier.TYPE.RELIGHTING_LIGHT_SHOW, this);
    }

    @Override
    public boolean onPreDraw(float[] rotationTranslationMatrix, float[] scaleMatrix, float[] fixedAspectRatioMatrix) {
        // Pre-draw work runs only while visible, and the visibility flag is the return value.
        if (mSingleBokehTexture.mVisible) {
            mSingleBokehTexture.onPreDraw(rotationTranslationMatrix, fixedAspectRatioMatrix);
        }
        return mSingleBokehTexture.mVisible;
    }

    @Override
    public void onDraw(float[] rotationTranslationMatrix, float[] scaleMatrix, float[] fixedAspectRatioMatrix) {
        mSingleBokehTexture.draw(rotationTranslationMatrix, fixedAspectRatioMatrix);
    }

    @Override
    public void onRotate(int orientation) {
        super.onRotate(orientation);
        if (!isTexInitialized()) {
            return;
        }
        mSingleBokehTexture.setDisplayOrientation(orientation);
    }

    @Override
    public boolean onUiEvent(MotionEvent event) {
        if (!isTexInitialized()) {
            return false;
        }
        return mSingleBokehTexture.onUiEvent(event);
    }

    /**
     * Layout depends only on the current view size, so the old size is ignored.
     */
    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        updateLayout();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onUpdate(Notifier.TYPE type, Object bundle) {
        if (DEBUG) Log.d(TAG, "onUpdate type:" + type + " bundle:" + bundle + " mAnimationStarted:" + mAnimationStarted);
        // Light show and realtime portrait show slide the bar out, and single portrait show slides
        // it in; posting to mHandler runs the animation on that handler's thread instead of the
        // notifier's caller.
        if (type == Notifier.TYPE.RELIGHTING_LIGHT_SHOW || type == Notifier.TYPE.RELIGHTING_RT_PORTRAIT_SHOW) {
            mHandler.post(this::doTranslateHideAnimation);
        } else if (type == Notifier.TYPE.RELIGHTING_SINGLE_PORTRAIT_SHOW) {
            mHandler.post(this::doTranslateShowAnimation);
        }
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder().add(
                StateHelper.getIdleKeys()).add(
                        StateHelper.getAppClosingKeys()).add(
                ErrorState.ERROR_KEY,
                GalleryStates.GALLERY_OPENING_KEY,
                CameraModeSwitch.MODE_SHOW_UI_KEY,
                CameraModeSwitch.MODE_CHANGE_KEY,
                CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY,
                CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY,
                CameraModeSwitch.MODE_TEARDOWN_KEY,
                DebugUiState.DEBUG_UI_KEY,
                PhotoRollStates.PHOTO_ROLL_DRAG_KEY,
                SettingsStates.SETTINGS_OPEN_KEY,
                MultiShotStates.MULTI_SHOT_KEY,
                SingleShotStates.SINGLE_SHOT_KEY,
                SingleShotStates.SS_CAPTURE_TIMER_KEY
                ).build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        // On idle entry with single bokeh selected and no CLI display, the bar either consumes
        // mAnimationStarted or fades in, then gets the deferred click state and both switch flags
        // are cleared.
        if (StateHelper.isEnteringIdle(event) && SettingsHelper.isSingleBokehSelected() && !SettingsHelper.isCurrentDisplayCli()) {
            if (mAnimationStarted) {
                mAnimationStarted = false;
            } else {
                doFadeAnimation(true);
            }
            mSingleBokehTexture.setClickable(mClickEnable);
            mInitOrSwitch = false;
            mCameraChange = false;
        } else if (event.isEntering(ErrorState.ERROR_KEY) ||
                event.isEntering(DebugUiState.DEBUG_UI_KEY) ||
                event.isEntering(PhotoRollStates.PHOTO_ROLL_DRAG_KEY) ||
                event.isEntering(GalleryStates.GALLERY_OPENING_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_CAMERA_SELECT_UI_KEY) ||
                event.isEntering(CameraModeSwitch.MODE_SHOW_UI_KEY) ||
                event.isEntering(SettingsStates.SETTINGS_OPEN_KEY) ||
                event.isEntering(MultiShotStates.MULTI_SHOT_KEY) ||
                event.isEntering(SingleShotStates.SS_CAPTURE_TIMER_KEY)) {
            // Hides at once, with no animation.
            hideSingleBokeh();
        } else if (event.isEntering(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (SettingsHelper.isSingleBokehSelected()) {
                // During a single shot the bar is dimmed and made unclickable, and the stored
                // level goes into the single-shot bundle under LEVEL_SETTINGS.
                applyAlpha(true);
                event.getContext().getBundle(FsmContext.BundleType.SINGLE_SHOT).putInt(
                        "LEVEL_SETTINGS",
                        SettingsManager.get(SettingsManager.SINGLE_BOKEH_LEVEL).getValue());
            }
        } else if (event.isExiting(SingleShotStates.SINGLE_SHOT_KEY)) {
            if (SettingsHelper.isSingleBokehSelected()) {
                // Restores full alpha only; clickability returns on the next idle entry through
                // mClickEnable.
                applyAlpha(false);
            }
        } else if (event.isEntering(CameraModeSwitch.MODE_CHANGE_KEY)) {
            Bundle bundle = event.getContext().getBundle(FsmContext.BundleType.MODE);
            Constants.UseCase useCase = (Constants.UseCase)bundle.getSerializable("USE_CASE");
            // Camera init or switch sets mInitOrSwitch, a mode or mono switch sets mCameraChange;
            // either blocks the collision policy from changing clickability until idle.
            mInitOrSwitch = CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.CAMERA_INIT, Constants.UseCase.CAMERA_SWITCH, Constants.UseCase.CAMERA_AND_MODE_SWITCH);
            mCameraChange = CameraModeSwitch.isUseCaseAny(useCase, Constants.UseCase.MODE_SWITCH, Constants.UseCase.MONO_SWITCH);
            // A camera switch drops a pending animation flag so the following idle entry fades the
            // bar in.
            if (useCase == Constants.UseCase.CAMERA_SWITCH) {
                mAnimationStarted = false;
            }
            // A switch started from the relighting entry keeps the bar visible so its slide-out
            // can play.
            if (!bundle.getBoolean("PORTRAIT_RELIGHTING")) {
                hideSingleBokeh();
            }
            if (mSingleBokehTexture != null) {
                mSingleBokehTexture.setClickable(false);
            }
        } else if (event.isExiting(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)) {
            // The face-detect listener is attached after each capture session is created only when
            // single bokeh is selected, and detached otherwise.
            if (SettingsHelper.isSingleBokehSelected()) {
                registerSubFsmListeners(event.getContext(), true);
            } else {
                registerSubFsmListeners(event.getContext(), false);
            }
        } else if (StateHelper.isEnteringAppClosing(event)) {
            // App closing hides and clears the texture, detaches from face detection and resets
            // every flag, leaving nothing pending for the next load.
            hideSingleBokeh();
            mAnimationStarted = false;
            mSingleBokehTexture.clear();
            registerSubFsmListeners(event.getContext(), false);
            mInitOrSwitch = false;
            mCameraChange = false;
        }
    }

    /**
     * Returns null when either feature is unsupported or neither camera reports a usable max
     * level. Returns an empty list when only the back camera does. Otherwise returns items for
     * levels 1 to max plus the relighting entry: front max 4 with saved level 2 gives "1" to "4"
     * with "2" selected, then "5".
     */
    private List<PortraitItemTexture> initSingleBokeh() {
        if (DEBUG) Log.d(TAG, "initSingleBokeh start");
        if (!SettingsHelper.isSingleCameraBokehSupportedOnDevice() || !SettingsHelper.isRelightingSupportedOnDevice()) {
            Log.e(TAG, "Relighting feature/Single Bokeh feature not supported on device");
            return null;
        }
        List<PortraitItemTexture> portraitList = new ArrayList<>();
        //get front camera capabilities
        String camera = SettingsManager.getCameraSensorName(SettingsManager.getFrontCamera());
        int[] maxBokehlevel = Mcf.getCapabilities(camera,Mcf.MCF_SF_BOKEH_MAX_LEVELS);
        int[] minBokehlevel = Mcf.getCapabilities(camera,Mcf.MCF_SF_BOKEH_MIN_LEVELS);
        int beginIndex = REALTIME_BOKEH_MIN_LEVEL;
        // Only index 0 of the capability array is read, as the max level.
        if (maxBokehlevel==null || maxBokehlevel[0] < REALTIME_BOKEH_MIN_LEVEL) {
            Log.e(TAG, "Error getting Bokeh max level for " + camera);
            //try it from back camera
            String backCamera = SettingsManager.getCameraSensorName(SettingsManager.getBackCamera());
            maxBokehlevel = Mcf.getCapabilities(backCamera,Mcf.MCF_SF_BOKEH_MAX_LEVELS);
            minBokehlevel = Mcf.getCapabilities(backCamera,Mcf.MCF_SF_BOKEH_MIN_LEVELS);
            if (maxBokehlevel==null || maxBokehlevel[0] < REALTIME_BOKEH_MIN_LEVEL) {
                Log.e(TAG, "Failed to get MCF_SF_BOKEH_MAX_LEVELS & MCF_SF_BOKEH_MIN_LEVELS");
                //Both camera don't have Bokeh capability
                return null;
            }
            //front camera doesn't have Bokeh but back camera have; no items are added
            if (DEBUG) Log.d(TAG, "initSingleBokeh end");
            // The back-camera levels are never used to build items; they only decide between this
            // empty list and null.
            return portraitList;
        }
        if (DEBUG) Log.d(TAG, "max level:" + maxBokehlevel[0] + " min level:" + minBokehlevel[0]);
        int level = SettingsManager.get(SettingsManager.SINGLE_BOKEH_LEVEL).getValue();
        // Inclusive bound, so a max of 1 still yields one level item.
        for (int i = beginIndex; i <= maxBokehlevel[0]; i++) {
            PortraitItemTexture item = new PortraitItemTexture(
                    mRenderer,
                    RelightingUtil.getBokehSprite(i),
                    RelightingUtil.getBokehSelectedSprite(i),
                    -1,
                    34,
                    i + "",
                    i == level,
                    false);
            portraitList.add(item);
        }
        // Stored for mSelectedCallback, which tells the relighting tap apart from a level tap by
        // this value.
        mRelightingIndex = maxBokehlevel[0] + 1;
        // Relighting sprites are picked by the stored light type, and this entry is never
        // pre-selected.
        String defaultPortrait = SettingsManager.get(SettingsManager.RELIGHTING_LIGHT_TYPE).getValue();
        portraitList.add(new PortraitItemTexture(
                mRenderer,
                RelightingUtil.getRelightingSprite(defaultPortrait),
                RelightingUtil.getRelightingSelectedSprite(defaultPortrait),
                33,
                34,
                mRelightingIndex + "",
                false,
                true));
        if (DEBUG) Log.d(TAG, "initSingleBokeh end");
        return portraitList;
    }

    private void updateLayout() {
        if (!isTexInitialized()) {
            return;
        }
        // The bar is placed relative to the top of the modes slider at the current density and
        // view height.
        float topYOffset = ModesSliderTexture.getTopYPosition(mRenderer.getSurfaceDensity(), mViewSize.height);
        updateSingleBokehTextureLayout(topYOffset);
    }

    private void updateSingleBokehTextureLayout(float topYOffset) {
        float padding = PADDING * mRenderer.getSurfaceDensity();
        // With width 1080 and density 3, padding is 60, so the bounds are 960 wide.
        float w = mViewSize.width - padding * 2;
        float h = mSingleBokehTexture.getHeight();
        LayoutBounds bounds = new LayoutBounds((int) w, (int) h);
        mSingleBokehTexture.setLayoutBounds(bounds);
        mSingleBokehTexture.setDisplayOrientation(mOrientation);
        // The bar's centre is offset from topYOffset by half its height plus the padding.
        mSingleBokehTexture.setPostTranslation(0, topYOffset + h / 2 + padding, 0);
    }


    private void hideSingleBokeh() {
        mSingleBokehTexture.setVisibility(false);
    }

    private void setAlpha(float offset) {
        mSingleBokehTexture.setAlpha(offset);
    }

    /**
     * Showing means dimming to 0.4 and disabling clicks; hiding restores alpha 1 but leaves
     * clickability unchanged.
     */
    public synchronized void applyAlpha(final boolean show) {
        float alpha = show ? 0.4f : 1f;
        setAlpha(alpha);
        if (show) {
            mSingleBokehTexture.setClickable(false);
        }
    }

    private void doTranslateShowAnimation() {
        // Set before the slide starts so the next idle entry does not also fade the bar in.
        mAnimationStarted = true;
        final long duration = SettingsManager.get(SettingsManager.RELIGHTING_ANIMATION_DURATION).getValue();
        mSingleBokehTexture.doTranslateShowAnimation(duration, 18);
    }

    private void doTranslateHideAnimation() {
        // Sliding out an already hidden bar is skipped.
        if (!mSingleBokehTexture.mVisible) {
            return;
        }
        final long duration = SettingsManager.get(SettingsManager.RELIGHTING_ANIMATION_DURATION).getValue();
        mSingleBokehTexture.doTranslateHideAnimation(duration);
    }

    private void doFadeAnimation(boolean show) {
        // Fading needs both features supported in the current configuration, and nothing happens
        // when visibility already matches.
        if (!SettingsHelper.isRelightingSupported() || !SettingsHelper.isSingleCameraBokehSupported()) {
            Log.e(TAG, "SingleBokeh/Relighting feature not supported on this device");
            return;
        }
        if (mSingleBokehTexture.mVisible == show) {
            return;
        }
        mSingleBokehTexture.doFadeAnimation(show, 18);
    }

    private void registerSubFsmListeners(FsmContext context, boolean isSet) {
        // The FACE_DETECT sub state machine is cast directly, so it must exist in the context.
        FaceDetectStateMachine fsm = (FaceDetectStateMachine)context.getSubStateMachine(FsmContext.SubStateMachineType.FACE_DETECT);
        if (isSet) {
            fsm.addStateListener(this);
        } else {
            fsm.removeStateListener(this);
        }
    }

    @Override
    public synchronized void onFaceDetected(Face[] faces) {
        // A null array sets SINGLE_BOKEH to 0 and any non-null array, even an empty one, sets it
        // to 1; the setting is written only when its value changes.
        if (faces == null) {
            if (SettingsManager.get(SettingsManager.SINGLE_BOKEH).getValue() != 0) {
                SettingsManager.set(SettingsManager.SINGLE_BOKEH, 0);
                if (DEBUG) Log.d(TAG, "SINGLE_BOKEH set SettingsManager.OFF");
            }
        } else if (SettingsManager.get(SettingsManager.SINGLE_BOKEH).getValue() != 1) {
            SettingsManager.set(SettingsManager.SINGLE_BOKEH, 1);
            if (DEBUG) Log.d(TAG, "SINGLE_BOKEH set SettingsManager.ON");
        }
    }

}
