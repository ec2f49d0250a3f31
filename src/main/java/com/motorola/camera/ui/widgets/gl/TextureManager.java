/*
 * Owns every GL UI component of the camera view, keyed by DrawOrder, and drives their texture
 * loading, per-frame drawing, surface and rotation changes, and input dispatch. Loading runs in
 * three stages. Stage 1 loads synchronously in loadTextures once the context is valid. Stages 2
 * and 3 are queued by checkDeferredLoading when flags from the state machine and the atlas
 * callback line up, then loaded a few at a time inside onDraw under a time budget. Each frame,
 * initialized components that accept onPreDraw get an offscreen pass and then an on-screen pass,
 * while touch and key events go to components in reverse draw order until one consumes them.
 */
package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.motorola.camera.AppFeatures;
import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.ErrorState;
import com.motorola.camera.instrumentreport.DeveloperMenu;
import com.motorola.camera.mod.ModHelper;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRoll;
import com.motorola.camera.ui.widgets.gl.textureatlas.TextureAtlasComponent;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.Flags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Serves both as the component registry handed to every component and as a state machine listener
 * that reacts to capture session creation, wait-loading and error states.
 */
public class TextureManager extends StateChangeListener implements iTextureManager {
    private static final String TAG = TextureManager.class.getSimpleName();
    private static final boolean DRAW_PERFORMANCE_LOGGING = false;
    /**
     * Per-frame budget for deferred texture loading in onDraw, roughly one 30 fps frame. The check
     * runs after each load, so a frame always loads at least one queued component and may overrun
     * the budget by that component's load time.
     */
    private static final long LOADING_MAX_TIME = 33L; //in ms
    // components to load on stage1
    private static final List<DrawOrder> STAGE_1_LOAD = Collections.unmodifiableList(
            Arrays.asList(DrawOrder.TEXTURE_ATLAS, DrawOrder.FILTERS_LOOKUP, DrawOrder.CAMERA_PREVIEW, DrawOrder.POST_CAPTURE,
                    DrawOrder.PICTURE_REVIEW));
    // components to load on stage2
    private static final List<DrawOrder> STAGE_2_LOAD = Collections.unmodifiableList(
            Arrays.asList(DrawOrder.SETTINGS, DrawOrder.NAV_BAR_BACKGROUND, DrawOrder.MODES_SLIDER, DrawOrder.SHUTTER_BUTTON,
                    DrawOrder.CAMERA_SWITCH, DrawOrder.LENS_SWITCH, DrawOrder.BACK_SWITCH, DrawOrder.GALLERY_THUMBNAIL,
                    DrawOrder.CIRCULAR_INDETERMINATE_SPINNER, DrawOrder.VIDEO_SNAPSHOT, DrawOrder.SETTING_CONTROLS,
                    DrawOrder.DEBUG_ID, DrawOrder.TOUCH_TO_EXPOSE));
    // components to load on stage3
    private static final List<DrawOrder> STAGE_3_LOAD = Collections.unmodifiableList(
            Arrays.asList(DrawOrder.MOTION_PHOTOS, DrawOrder.CINEMAGRAPH, DrawOrder.FILTERS,
                    DrawOrder.PHOTO_ROLL, DrawOrder.CAMERA_SELECT, DrawOrder.VIEWFINDER_SWITCH, DrawOrder.LEVELER,
                    DrawOrder.FOCUS_INDICATOR, DrawOrder.RELIGHTING, DrawOrder.RELIGHTING_OVERLAY,
                    DrawOrder.FACE_DETECT, DrawOrder.SHUTTER_INDICATOR, DrawOrder.RECORDING_COUNTER,
                    DrawOrder.HISTOGRAM, DrawOrder.ZOOM_INDICATOR, DrawOrder.RECORDING_INDICATOR,
                    DrawOrder.RTBOKEH_SLIDERBAR, DrawOrder.SINGLE_BOKEH_SLIDERBAR, DrawOrder.ALWAYS_AWARE,
                    DrawOrder.CALIBRATION_ERROR_MESSAGE, DrawOrder.HELP_SCREENS, DrawOrder.TIMELAPSE_COMPONENT,
                    DrawOrder.PRO_SIDE_BAR, DrawOrder.BEAUTY_SLIDERBAR, DrawOrder.SELECT_COLOR_SLIDERBAR,
                    DrawOrder.MODES_MENU, DrawOrder.CAMERA_LIST, DrawOrder.TIMER_CANCEL, DrawOrder.TIMER_COUNTDOWN,
                    DrawOrder.HOLD_STEADY, DrawOrder.EFFECTS, DrawOrder.PANO_UI_COMPONENT, DrawOrder.LENOVO_SELFIE_UI_COMPONENT,
                    DrawOrder.ROTATE_INDICATOR, DrawOrder.COMPOSITION_GUIDE, DrawOrder.TEXT_MODE_UI_BORDER,
                    DrawOrder.SEGMENTATION_MODE_OVERLAY, DrawOrder.SUPER_NIGHT, DrawOrder.MLRN_GROUND_TRUTHS_SELECTOR,
                    DrawOrder.DEBUG_OVERLAY, DrawOrder.FRONT_FLASH, DrawOrder.HELP_TOOLTIPS, DrawOrder.HUD_COMPONENT,
                    DrawOrder.SCENE_DETECTION, DrawOrder.ADAPTATION_UI));
    /**
     * EnumMap iterates in DrawOrder declaration order, so this order is the drawing order and its
     * reverse is the input dispatch order. A slot stays empty when the constructor skips it for a
     * missing feature, so a lookup by DrawOrder can return null for those slots.
     */
    public final Map<DrawOrder, iGlComponent> mComponents = new EnumMap<>(DrawOrder.class);
    /*
     * This is a simple optimization.
     * Once components determine if they need to be drawn, store references in this list.
     * This avoids iterating through the comprehensive list again and avoids garbage collection
     */
    private final List<iGlComponent> mDrawComponents = new ArrayList<>(DrawOrder.values().length);
    /**
     * Queue of stage 2 and 3 components waiting for their textures, filled by checkDeferredLoading
     * and drained by onDraw. A component stays queued until a load leaves it initialized, so a
     * failed load is retried on later frames.
     */
    private final List<iGlComponent> mLoadComponents = new ArrayList<>(DrawOrder.values().length);
    /**
     * Readiness flags that gate loading; unloadTextures clears all of them, so a reload needs a
     * valid context, a session and the atlas callback again.
     */
    private final Flags<Flag> mFlags = new Flags<>(Flag.class);
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this manager; listener registration and removal run there, not on the caller's thread.
     */
    private final Handler mHandler = new Handler();
    private final VboManager mVboManager = new VboManager();
    private Projection mProjection;
    private iRenderer mRenderer;
    private Matrices mMatrices = new Matrices();
    /**
     * Kept as one array for the object's lifetime; setViewMatrix copies into it, so arrays
     * obtained earlier from getViewMatrix see later updates.
     */
    private float[] mVMatrix = new float[16];
    private Vector3F mViewMatrixOffset = new Vector3F();
    /**
     * Last sizes passed to components. They are null until the first onSurfaceChanged and again
     * after unloadTextures, which forces the next surface change to notify every component and
     * makes input handlers ignore events.
     */
    private PreviewSize mViewSize;
    private PreviewSize mPreviewSize;
    /**
     * On the handler thread, registers as state listeners only the components listed in one of the
     * three stage lists. It then announces registration, but only if the context is still valid
     * when the runnable actually runs.
     */
    private Runnable mRegisterRunnable = new Runnable() {
        @Override
        public void run() {
            if (Util.DEBUG) {
                Log.d(TAG, "RegisterRunnable running");
            }
            List<iGlComponent> list = new ArrayList<>();
            mComponents.forEach((DrawOrder order, iGlComponent cmp) -> {
                if (STAGE_1_LOAD.contains(order) || STAGE_2_LOAD.contains(order) || STAGE_3_LOAD.contains(order)) {
                    list.add(cmp);
                }
            });
            mRenderer.registerStateChangeListener(list);
            if (mFlags.contains(Flag.CONTEXT_VALID)) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED));
            }
        }
    };
    /**
     * Unregisters every component, not only the staged ones, and only when the camera activity is
     * neither running nor started at the moment the runnable runs; if the activity is back by
     * then, listeners stay registered.
     */
    private Runnable mUnregisterRunnable = new Runnable() {
        @Override
        public void run() {
            if (Util.DEBUG) {
                Log.d(TAG, "UnregisterRunnable running");
            }
            if (!CameraApp.getInstance().isCameraActivityRunning() &&
                    !CameraApp.getInstance().isCameraActivityStarted()) {
                mRenderer.unregisterStateChangeListener(mComponents.values());
            }
        }
    };

    // for debug
    private long mAverageTime;
    private long mWorstTime;
    private int mSampleCount;
    /**
     * Viewport applied to the default framebuffer before the on-screen pass; while null, onDraw
     * leaves the current viewport unchanged.
     */
    private int[] mViewPort;

    /**
     * Simple constructor
     *
     * @param renderer the renderer
     */
    TextureManager(iRenderer renderer) {
        // Every component receives this manager and the renderer; the order of the puts below does
        // not matter because the EnumMap orders entries by DrawOrder.
        mRenderer = renderer;

        mComponents.put(DrawOrder.TEXTURE_ATLAS, new TextureAtlasComponent(this, renderer));
        mComponents.put(DrawOrder.CAMERA_PREVIEW, new CameraPreview(this, renderer));
        mComponents.put(DrawOrder.POST_CAPTURE, new PostCapture(this, renderer));
        mComponents.put(DrawOrder.PICTURE_REVIEW, new PostCaptureReview(this, renderer));
        mComponents.put(DrawOrder.CAMERA_SWITCH, new CameraSwitch(this, renderer));
        mComponents.put(DrawOrder.CAMERA_SELECT, new CameraSelect(this, renderer));
        mComponents.put(DrawOrder.VIDEO_SNAPSHOT, new VideoSnapshot(this, renderer));
        mComponents.put(DrawOrder.SHUTTER_BUTTON, new ShutterButton(this, renderer));
        mComponents.put(DrawOrder.GALLERY_THUMBNAIL, new GalleryThumbnail(this, renderer));
        mComponents.put(DrawOrder.CIRCULAR_INDETERMINATE_SPINNER, new CircularIndeterminateSpinner(this, renderer));
        mComponents.put(DrawOrder.PHOTO_ROLL, new PhotoRoll(this, renderer));
        mComponents.put(DrawOrder.ZOOM_INDICATOR, new ZoomComponent(this, renderer));
        mComponents.put(DrawOrder.FOCUS_INDICATOR, new FocusComponent(this, renderer));
        mComponents.put(DrawOrder.SHUTTER_INDICATOR, new ShutterComponent(this, renderer));
        mComponents.put(DrawOrder.RECORDING_COUNTER, new RecordingCounter(this, renderer));
        mComponents.put(DrawOrder.TIMELAPSE_COMPONENT, new TimelapseUIComponent(this, renderer));
        mComponents.put(DrawOrder.RECORDING_INDICATOR, new RecordingIndicator(this, renderer));
        mComponents.put(DrawOrder.TIMER_COUNTDOWN, new TimerCountdown(this, renderer));
        mComponents.put(DrawOrder.SETTINGS, new SettingsList(this, renderer));
        mComponents.put(DrawOrder.FACE_DETECT, new FaceUiComponent(this, renderer));
        mComponents.put(DrawOrder.COMPOSITION_GUIDE, new CompositionGuide(this, renderer));
        mComponents.put(DrawOrder.TOUCH_TO_EXPOSE, new TouchRoiComponent(this, renderer));
        mComponents.put(DrawOrder.ALWAYS_AWARE, new AlwaysAwarePopup(this, renderer));
        mComponents.put(DrawOrder.FRONT_FLASH, new FrontFlash(this, renderer));
        mComponents.put(DrawOrder.HELP_TOOLTIPS, new HelpTooltips(this, renderer));
        mComponents.put(DrawOrder.HELP_SCREENS, new HelpScreens(this, renderer));
        mComponents.put(DrawOrder.NAV_BAR_BACKGROUND, new NavBarBackground(this, renderer));
        mComponents.put(DrawOrder.SETTING_CONTROLS, new SettingTopBar(this, renderer));
        mComponents.put(DrawOrder.BEAUTY_SLIDERBAR, new FaceBeautySliderBar(this, renderer));
        // With relighting support, the two bokeh slots get the component-based bars and both
        // relighting slots are filled. Without it, the bokeh slots use the slider-bar classes and
        // the relighting slots stay empty.
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.RELIGHTING)) {
            mComponents.put(DrawOrder.RTBOKEH_SLIDERBAR, new RTBokehBarComponent(this, renderer));
            mComponents.put(DrawOrder.SINGLE_BOKEH_SLIDERBAR, new SingleBokehBarComponent(this, renderer));
            mComponents.put(DrawOrder.RELIGHTING, new RelightingComponent(this, renderer));
            mComponents.put(DrawOrder.RELIGHTING_OVERLAY, new RelightingOverlayComponent(this, renderer));
        } else {
            mComponents.put(DrawOrder.RTBOKEH_SLIDERBAR, new RTBokehSliderBar(this, renderer));
            mComponents.put(DrawOrder.SINGLE_BOKEH_SLIDERBAR, new SingleBokehSliderBar(this, renderer));
        }
        mComponents.put(DrawOrder.MODES_SLIDER, new ModeSliderComponent(this, renderer));
        mComponents.put(DrawOrder.MODES_MENU, new ModeMenuComponent(this, renderer));
        mComponents.put(DrawOrder.TIMER_CANCEL, new TimerCancelComponent(this, renderer));
        mComponents.put(DrawOrder.PRO_SIDE_BAR, new ProSideBar(this, renderer));
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.ALWAYS_AWARE_BCR)) {
            mComponents.put(DrawOrder.TEXT_MODE_UI_BORDER, new TextModeBorder(this, renderer));
        }
        mComponents.put(DrawOrder.SEGMENTATION_MODE_OVERLAY, new SegmentationModeOverlay(this, renderer));
        if (SettingsHelper.isSuperNightSupported()) {
            mComponents.put(DrawOrder.SUPER_NIGHT, new SuperNightComponent(this, renderer));
        }
        mComponents.put(DrawOrder.LENS_SWITCH, new LensSwitch(this, renderer));
        mComponents.put(DrawOrder.FILTERS, new FiltersComponent(this, renderer));
        mComponents.put(DrawOrder.FILTERS_LOOKUP, new FiltersLookupTableComponent(this, renderer));
        mComponents.put(DrawOrder.SCENE_DETECTION, new SceneDetectionComponent(this, renderer));
        if (Util.DEBUG || Util.TEST_BUILD) {
            mComponents.put(DrawOrder.CALIBRATION_ERROR_MESSAGE, new CalibrationErrorMessageComponent(this, renderer));
        }
        // These debug components exist only if the developer menu is enabled when this manager is
        // built; the adaptation UI also needs its setting on at that moment. Changing either later
        // does not affect this instance.
        if (DeveloperMenu.isMenuEnabled()) {
            mComponents.put(DrawOrder.MLRN_GROUND_TRUTHS_SELECTOR, new MLrnGroundTruthsSelector(this, renderer));
            mComponents.put(DrawOrder.HUD_COMPONENT, new HudComponent(this, renderer));
            mComponents.put(DrawOrder.DEBUG_OVERLAY, new CaptureResultCharts(this, renderer));
            if (SettingsManager.get(SettingsManager.ADAPTATION_UI).getValue()) {
                mComponents.put(DrawOrder.ADAPTATION_UI, new UiAdaptationComponent(this, renderer));
            }
        }
        // Mod-dependent slots are decided once here, so attaching or detaching a mod afterwards
        // does not add or remove components.
        if (ModHelper.isModCameraAttached()) {
            mComponents.put(DrawOrder.CAMERA_LIST, new CameraSelectComponent(this, renderer));
            if (ModHelper.isHasselbladCameraAttached()) {
                mComponents.put(DrawOrder.EFFECTS, new EffectsComponent(this, renderer));
            }

            if (ModHelper.isModCameraAttached(1552)) {
                mComponents.put(DrawOrder.VIEWFINDER_SWITCH, new ViewfinderSwitch(this, renderer));
                mComponents.put(DrawOrder.ROTATE_INDICATOR, new RotateIndicator(this, renderer));
            }
        }
        if (CameraApp.getInstance().getAppFeatures()
                .supports(AppFeatures.Feature.SELECTIVE_COLOR)) {
            mComponents.put(DrawOrder.SELECT_COLOR_SLIDERBAR, new SelectColorSliderBar(this, renderer));
        }
        if (SettingsHelper.isHoldSteadySupported() || SettingsHelper.isQcfaAllowed()) {
            mComponents.put(DrawOrder.HOLD_STEADY, new HoldSteadyIndicator(this, renderer));
        }
        mComponents.put(DrawOrder.PANO_UI_COMPONENT, new PanoUIComponent(this, renderer));
        mComponents.put(DrawOrder.LENOVO_SELFIE_UI_COMPONENT, new WideSelfieUIComponent(this, renderer));
        mComponents.put(DrawOrder.MOTION_PHOTOS, new MotionPhotosComponent(this, renderer));
        if (Util.DEBUG || Util.TEST_BUILD) {
            mComponents.put(DrawOrder.DEBUG_ID, new DebugIdComponent(this, renderer));
        }
        mComponents.put(DrawOrder.CINEMAGRAPH, new CinemagraphComponent(this, renderer));
        if (SettingsHelper.isNewProModeSupported()) {
            mComponents.put(DrawOrder.HISTOGRAM, new HistogramComponent(this, renderer));
            mComponents.put(DrawOrder.LEVELER, new LevelerComponent(this, renderer));
        }
        if (SettingsHelper.isBackVideoSwitchFeature() ||
            SettingsHelper.isBackWideSwitchFeature()) {
            mComponents.put(DrawOrder.BACK_SWITCH, new BackSwitchComponent(this, renderer));
        }
    }

    /**
     * Holds the lock for the whole frame, so it cannot overlap loadTextures, unloadTextures,
     * surface changes or deferred queuing. Nothing is loaded or drawn until the shader factory
     * reports its shaders loaded.
     */
    public synchronized void onDraw() {
        if (!mRenderer.getShaderFactory().isLoaded()) {
            return;
        }

        // checkDeferredLoading only queues components; their textures are actually loaded here,
        // inside the draw call.
        if (!mLoadComponents.isEmpty()) {
            if (Util.DEBUG) {
                Log.d(TAG, "Loading components");
            }
            long startLoadTime = System.currentTimeMillis();
            List<iGlComponent> loadedComponents = new ArrayList<>(mLoadComponents.size());
            for (iGlComponent comp : mLoadComponents) {
                // Reloading a component that already holds textures first releases them, so the
                // load starts from an empty state.
                if (comp.isTexInitialized()) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Component already loaded, unloading it first: " + comp.getClass().getSimpleName());
                    }
                    comp.doUnloadTextures(false);
                }
                long currentTime = System.currentTimeMillis();
                comp.doLoadTextures();
                if (Util.DEBUG) {
                    Log.d(TAG, "  component:" + comp.getTag() + " load time:" + (System.currentTimeMillis() - currentTime));
                }
                if (comp.isTexInitialized()) {
                    loadedComponents.add(comp);
                }
                // Example: if three queued components take 20 ms each, the second finishes at 40
                // ms, exceeds 33 ms and ends the loop. The third then waits for the next frame.
                if ((System.currentTimeMillis() - startLoadTime) > LOADING_MAX_TIME) {
                    break;
                }
            }
            // Removes only components that ended up initialized; ones cut off by the budget or
            // whose load failed stay queued.
            mLoadComponents.removeAll(loadedComponents);
            // LOADING_COMPLETE fires only after both deferred stages were queued and the queue has
            // drained. Otherwise another frame is requested so loading continues without waiting
            // for other redraw triggers. An empty queue while stage 3 is not yet queued also takes
            // the else branch and requests one more frame.
            if (mLoadComponents.isEmpty() && mFlags.contains(Flag.STAGE_2_LOADED) && mFlags.contains(Flag.STAGE_3_LOADED)) {
                mRenderer.dispatchEvent(new Trigger(Trigger.Event.LOADING_COMPLETE));
                if (Util.DEBUG) {
                    Log.d(TAG, "Loading components completed");
                }
            }
            else {
                mRenderer.requestRenderSurface();
            }
        }
        float[] viewMatrix = getViewMatrix();
        float[] cameraProjection = getCameraProjectionMatrix();
        float[] hudProjection = getHudProjectionMatrix();
        boolean doDraw;
        for (iGlComponent component : mComponents.values()) {
            if (null == component) {
                continue;
            }
            // A component is drawn only if its textures are fully initialized and onPreDraw, given
            // this frame's matrices, agrees.
            doDraw = (iGlComponent.TextureInitState.INITIALIZED == component.mTexInitState);
            doDraw = doDraw && component.onPreDraw(viewMatrix, cameraProjection, hudProjection);
            if (doDraw) {
                mDrawComponents.add(component);
            }
        }

        // Every offscreen pass finishes before the default framebuffer is bound, so all onDrawFbo
        // work precedes any on-screen drawing in the frame.
        for (iGlComponent comp : mDrawComponents) {
            comp.onDrawFbo(viewMatrix, cameraProjection, hudProjection);
        }
        GlToolBox.bindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlToolBox.clearColor(0f, 0f, 0f, 1f);
        // The screen is cleared to opaque black and the blend function reset each frame, in case
        // the offscreen passes left other GL state behind.
        GlToolBox.clear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (null != mViewPort) {
            GlToolBox.viewport(mViewPort[0], mViewPort[1], mViewPort[2], mViewPort[3]);
        }
        resetBlendFunc();
        for (iGlComponent comp : mDrawComponents) {
            comp.onDraw(viewMatrix, cameraProjection, hudProjection);
        }
        // Clearing leaves the reusable list empty for the next frame without allocating a new one.
        mDrawComponents.clear();
    }

    /**
     * Does nothing without a valid context. Shaders, VBOs and stage 1 components load
     * synchronously on the calling thread, and stages 2 and 3 wait for checkDeferredLoading.
     * Listener registration is posted to the handler rather than done inline.
     */
    public synchronized void loadTextures() {
        if (Util.DEBUG) {
            Log.d(TAG, "loadTextures flags: " + mFlags);
        }
        if (!mFlags.contains(Flag.CONTEXT_VALID)) {
            return;
        }
        mRenderer.getShaderFactory().loadShaders();
        mVboManager.load();
        iGlComponent comp;
        for (DrawOrder stg1Component: STAGE_1_LOAD) {
            comp = mComponents.get(stg1Component);
            if (comp == null) {
                continue;
            }
            if (comp.isTexInitialized()) {
                if (Util.DEBUG) {
                    Log.d(TAG, "Component already loaded, unloading it first: " + comp.getClass().getSimpleName());
                }
                comp.doUnloadTextures(false);
            }
            comp.doLoadTextures();
        }
        mHandler.post(mRegisterRunnable);
    }

    /**
     * Releases every initialized component, the VBOs and the shaders, then resets sizes and all
     * flags. The unregister step is posted, so it runs after this call returns and is skipped if
     * the camera activity is active by then.
     */
    public synchronized void unloadTextures() {
        if (Util.DEBUG) {
            Log.d(TAG, "unloadTextures");
        }
        for (iGlComponent component : mComponents.values()) {
            if (null == component || !component.isTexInitialized()) {
                continue;
            }
            component.doUnloadTextures(true);
        }
        mHandler.post(mUnregisterRunnable);
        mVboManager.unload();
        mRenderer.getShaderFactory().clearShaders();
        mViewSize = null;
        mPreviewSize = null;
        // Clearing also removes CONTEXT_VALID and both stage flags. setValidContext(true) and all
        // deferred loading conditions must be met again before any loading resumes.
        mFlags.clear();
        GlToolBox.checkResourceLeak();
    }

    /**
     * Forwards the orientation to every component, whether or not its textures are loaded.
     */
    public synchronized void onRotate(int orientation) {
        for (iGlComponent component : mComponents.values()) {
            if (null == component) {
                continue;
            }
            component.onRotate(orientation);
        }
    }

    /**
     * Simple utility to notify the components that the surface has changed.
     * If the view size or PreviewSize is different from the last time this is called, each components is notified
     *
     * @param newViewSize the size of the surface
     */
    public synchronized void onSurfaceChanged(PreviewSize newViewSize) {
        // The preview size comes from settings rather than a parameter, so a preview size change
        // is detected here even when the surface size is unchanged.
        PreviewSize newPreviewSize = new PreviewSize((Size) SettingsManager.get(SettingsManager
                .PREVIEW_SIZE).getValue());
        if (Util.DEBUG) {
            Log.d(TAG, "onSurfaceChanged: " + newViewSize + " previewSize:" + newPreviewSize);
        }
        // Example: a surface reported again with the same view and preview size skips the full
        // broadcast, and only the preview, post-capture, review and face components are told. Any
        // change in either size stores the new values and notifies every component.
        boolean needUpdate = !newViewSize.equals(mViewSize) || !newPreviewSize.equals(mPreviewSize);
        if (needUpdate) {
            mViewSize = newViewSize;
            mPreviewSize = newPreviewSize;
            for (iGlComponent component : mComponents.values()) {
                if (null == component) {
                    continue;
                }
                component.doSurfaceChanged(newViewSize, newPreviewSize);
            }
        } else {
            // The constructor always fills these three slots, so they are used without a null
            // check; face detect may be absent and is checked.
            getComponent(DrawOrder.CAMERA_PREVIEW).doSurfaceChanged(newViewSize, newPreviewSize);
            getComponent(DrawOrder.POST_CAPTURE).doSurfaceChanged(newViewSize, newPreviewSize);
            getComponent(DrawOrder.PICTURE_REVIEW).doSurfaceChanged(newViewSize, newPreviewSize);
            iGlComponent faceDetect = getComponent(DrawOrder.FACE_DETECT);
            if (faceDetect != null) {
                faceDetect.doSurfaceChanged(newViewSize, newPreviewSize);
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> ev) {
        // Only the camera-init use case of the create-session and wait-loading states counts, so
        // entering these states later for other use cases sets no flags.
        if (ev.isEntering(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)
                && CameraModeSwitch.isUseCase(ev.getContext(), Constants.UseCase.CAMERA_INIT)) {
            mFlags.add(Flag.SESSION_CREATED_FLG);
            checkDeferredLoading();
        } else if (ev.isEntering(CameraModeSwitch.MODE_WAIT_LOADING_KEY)
                && CameraModeSwitch.isUseCase(ev.getContext(), Constants.UseCase.CAMERA_INIT)) {
            mFlags.add(Flag.WAIT_LOADING_FLG);
            checkDeferredLoading();
        } else if (ev.isEntering(ErrorState.ERROR_KEY)) {
            // Dropping the stage flags lets the next checkDeferredLoading queue stage 2 again and,
            // with the wait flag still set, stage 3 as well.
            mFlags.remove(Flag.STAGE_2_LOADED);
            mFlags.remove(Flag.STAGE_3_LOADED);
        }
    }

    @Override
    public @NonNull
    Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()//
                .add(CameraModeSwitch.MODE_CREATE_CAPTURE_SESSION_KEY)//
                .add(CameraModeSwitch.MODE_WAIT_LOADING_KEY)//
                .add(ErrorState.ERROR_KEY)//
                .build();
    }

    /**
     * returns the projection matrix used by the camera
     *
     * @return projection matrix
     */
    @Override
    public float[] getCameraProjectionMatrix() {
        // Any projection other than ORTHO, including null before setProjection is first called,
        // selects the perspective matrix.
        return mMatrices.get(mProjection == Projection.ORTHO ? Matrices.Type.CAMERA_ORTHO :
                Matrices.Type.CAMERA_PERSPECTIVE);
    }

    @Override
    public float[] getHudProjectionMatrix() {
        // Uses the same test as the camera matrix, so the camera and HUD projections switch
        // together.
        return mMatrices.get(mProjection == Projection.ORTHO ? Matrices.Type.HUD_ORTHO :
                Matrices.Type.HUD_PERSPECTIVE);
    }

    @Override
    public float[] getViewMatrix() {
        return mVMatrix;
    }

    @Override
    public void setProjectionMatrices(Matrices projectionMatrices) {
        // Replaces the whole matrix set, so a preview ST matrix stored earlier is lost unless the
        // new set also holds one.
        mMatrices = projectionMatrices;
    }

    @Override
    public void setViewMatrix(float[] viewMatrix) {
        // A source longer than 16 elements makes arraycopy throw, and a shorter one leaves the
        // remaining elements unchanged.
        System.arraycopy(viewMatrix, 0, mVMatrix, 0, viewMatrix.length);
    }

    @Override
    public void setCameraPreviewSTMatrix(float[] stMatrix) {
        // Stored in the current matrix set, so a later setProjectionMatrices call replaces it.
        mMatrices.set(Matrices.Type.CAMERA_PREVIEW_ST, stMatrix);
    }

    @Override
    public float[] getCameraPreviewSTMatrix() {
        return mMatrices.get(Matrices.Type.CAMERA_PREVIEW_ST);
    }

    @Override
    public int[] getViewPort() {
        return mViewPort;
    }

    @Override
    public void setViewPort(int[] viewPort) {
        // Stored by reference; onDraw reads the four values as x, y, width and height every frame.
        mViewPort = viewPort;
    }

    @Override
    public void setProjection(Projection p) {
        if (Util.DEBUG) {
            Log.d(TAG, "Switching projection: " + p);
        }
        mProjection = p;
    }

    @Override
    public Vector3F getViewMatrixOffsetFromOrigin() {
        return mViewMatrixOffset;
    }

    @Override
    public void setViewMatrixOffsetFromOrigin(Vector3F offsets) {
        // The matrix is rebuilt from the origin that CameraPreview provides, not from the current
        // view matrix, and the stored offsets are the ones given here.
        mViewMatrixOffset = offsets;
        float[] newViewMatrix = CameraPreview.getViewMatrixOrigin();
        /*
         * Offset the view matrix's X, Y and Z directions by the offsets provided
         */
        Texture.translate(newViewMatrix, offsets.x, offsets.y, offsets.z);
        setViewMatrix(newViewMatrix);
    }

    @Override
    public iGlComponent getComponent(DrawOrder id) {
        return mComponents.get(id);
    }

    @Override
    public iTextureAtlas getTextureAtlas() {
        // The constructor always puts a TextureAtlasComponent in this slot, and this cast relies
        // on that.
        return (iTextureAtlas) getComponent(DrawOrder.TEXTURE_ATLAS);
    }

    @Override
    public VboManager getVboManager() {
        return mVboManager;
    }

    /**
     * Restores the default blend function.
     */
    @Override
    public void resetBlendFunc() {
        // Premultiplied-alpha blending: source color is added in full and the destination is
        // scaled by one minus source alpha. onDraw sets it before the on-screen pass, and
        // components that change blending can call this to restore it.
        GlToolBox.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /*
      * Stage 2 and 3 components loading is delayed until atlas loaded and capture session
      * created
      */
    @Override
    public void atlasLoaded() {
        if (Util.DEBUG) {
            Log.d(TAG, "Atlas loaded");
        }
        // Sets one of the three conditions that checkDeferredLoading needs before queuing stage 2.
        mFlags.add(Flag.ATLAS_LOADED_FLG);
        checkDeferredLoading();
    }

    /**
     * A stage flag is set when its components are queued, not when they finish, so repeated calls
     * queue each stage only once until unloadTextures or an error clears the flags. Stage 3 also
     * needs the wait-loading flag, so it can be queued on a later call than stage 2.
     */
    private synchronized void checkDeferredLoading() {
        /*
           * We load second and third stage components once the context is valid, the capture
           * session is created and the atlas is loaded
           */
        if (mFlags.contains(Flag.CONTEXT_VALID) && mFlags.contains(Flag.SESSION_CREATED_FLG)
                && mFlags.contains(Flag.ATLAS_LOADED_FLG)) {
            List<DrawOrder> loadList = new ArrayList<>();
            iGlComponent component;
            if (!mFlags.contains(Flag.STAGE_2_LOADED)) {
                loadList.addAll(STAGE_2_LOAD);
                mFlags.add(Flag.STAGE_2_LOADED);
            }
            if (mFlags.contains(Flag.WAIT_LOADING_FLG) && !mFlags.contains(Flag.STAGE_3_LOADED)) {
                loadList.addAll(STAGE_3_LOAD);
                mFlags.add(Flag.STAGE_3_LOADED);
            }
            // DrawOrder entries without a component are skipped, so feature-dependent slots need
            // no special handling here.
            for (DrawOrder order : loadList) {
                component = mComponents.get(order);
                if (component != null) {
                    mLoadComponents.add(component);
                }
            }
            // Requesting a render starts onDraw, which performs the actual loading.
            if (!mLoadComponents.isEmpty()) {
                mRenderer.requestRenderSurface();
            }
        }
    }

    /**
     * Called when a touch event is detected. The touch event must be translated
     * to where it is on the GL world.
     *
     * @param uiEvent touch event in view coordinates
     * @return true if the touch event was used by one of the components
     */
    public boolean onUiEvent(MotionEvent uiEvent) {
        // This method is not synchronized, so the field is read once and the null check and the
        // conversion use the same value. A null size means no surface is known, and the event is
        // reported as unused.
        PreviewSize viewSize = mViewSize;
        if (viewSize == null) {
            return false;
        }
        MotionEvent translatedMe = GlToolBox.convertToGlWorldCoords(uiEvent, viewSize);

        if (Util.VERBOSE) {
            Log.v(TAG, "onUiEvent " + translatedMe);
        }

        boolean eventUsed = false;
        // The values are copied so the reversal leaves the map untouched; the component drawn
        // last, which sits on top, gets the event first.
        List<iGlComponent> components = new ArrayList<>(mComponents.values());
        Collections.reverse(components); // reverse draw order
        for (iGlComponent component : components) {
            if (component == null) {
                continue;
            }
            boolean componentInitialized = iGlComponent.TextureInitState.INITIALIZED ==
                    component.mTexInitState;
            // Components without loaded textures never see input, so a partly loaded stage cannot
            // react to touches.
            if (componentInitialized) {
                boolean b = component.onUiEvent(translatedMe);
                if (b) {
                    eventUsed = true;
                    break;
                }
            }
        }

        // The translated event is recycled here after dispatch, so components must not keep a
        // reference to it once their handler returns.
        translatedMe.recycle();
        return eventUsed;
    }

    /**
     * Uses the same reverse-order, first-consumer dispatch as onUiEvent, without coordinate
     * translation, and ignores keys until a surface size is known.
     */
    boolean onKeyEvent(int keyCode, KeyEvent event) {
        if (mViewSize == null) {
            return false;
        }
        if (Util.VERBOSE) {
            Log.v(TAG,"onKeyEvent " + event);
        }
        boolean eventUsed = false;
        List<iGlComponent> components = new ArrayList<>(mComponents.values());
        Collections.reverse(components); // reverse draw order
        for (iGlComponent component : components) {
            boolean componentInitialized = iGlComponent.TextureInitState.INITIALIZED ==
                    component.mTexInitState;
            if (componentInitialized) {
                boolean b = component.onKeyEvent(keyCode, event);
                if (b) {
                    eventUsed = true;
                    break;
                }
            }
        }
        return eventUsed;
    }

    /**
     * Records whether the GL context is usable; loadTextures and checkDeferredLoading both require
     * it, and unloadTextures clears it along with the other flags.
     */
    void setValidContext(boolean validContext) {
        mFlags.addOrRemoveIf(validContext, Flag.CONTEXT_VALID);
    }

    /**
     * The STAGE flags mean a stage was queued, not that it finished; the remaining four record
     * readiness reported from outside.
     */
    private enum Flag {
        STAGE_2_LOADED,
        STAGE_3_LOADED,
        WAIT_LOADING_FLG,
        SESSION_CREATED_FLG,
        ATLAS_LOADED_FLG,
        CONTEXT_VALID
    }
}
