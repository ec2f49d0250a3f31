/*
 * Drives the on-screen side of cinemagraph capture as the camera state machine moves through idle,
 * capturing and draw-mask states. Entering idle initializes the shared engine and shows a tip.
 * Entering capture starts a worker thread, registers a frame-count listener and fades in a
 * counter. Preview images reach processFrame, which throttles them and passes at most one at a
 * time to the worker thread to be added to the engine. Each added frame notifies the registered
 * adapters, which updates the counter. Entering draw-mask launches the mask editor once enough
 * frames exist, and leaving the mode finalizes the engine unless the editor was launched.
 */
package com.motorola.camera.ui.widgets.gl;

import android.content.Intent;
import android.graphics.Color;
import android.icu.text.NumberFormat;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.cinemagraph.CinemagraphEngine;
import com.motorola.camera.cinemagraph.CinemagraphException;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.modes.CinemagraphModeStates;
import com.motorola.camera.limitfunctionality.BatterySaverHandler;
import com.motorola.camera.limitfunctionality.FeatureLimiter;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.LayoutManager;
import com.motorola.camera.ui.uicomponents.ToastUIComponent;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.RotateAnimation;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class CinemagraphComponent extends iGlComponent implements
        FeatureLimiter.FeatureLimiterListener {

    private static final String TAG = CinemagraphComponent.class.getSimpleName();

    /**
     * True only between entering and exiting the capturing state; it is read on the preview-frame
     * caller and on the worker thread, and processFrame checks it both before posting and again
     * inside the runnable.
     */
    private volatile boolean mCapturing;

    /**
     * Target capture rate; mCaptureRate derives from it as 1000 / 15 = 66 ms with integer
     * division.
     */
    private static final int FRAMES_PER_SECOND = 15;

    /**
     * Fewest frames the engine must hold when draw-mask is entered; with fewer, a capture-failure
     * toast is shown and ERROR_CINEMAGRAPH is sent instead of launching the editor.
     */
    public static final int MIN_IMAGES = 3;

    /** Duration of the rotate and fade animations, in milliseconds. */
    private static final long ROTATE_ANIM_DURATION = 300;

    /** Horizontal margin on each side of the tip text. */
    private static final float TIP_TEXT_MARGIN = 80;

    /** Margin from the top of the view to the top of the tip text. */
    private static final float TIP_TEXT_TOP_MARGIN = 222;

    private static final float TEXT_SIZE = 14;

    private static final float TEXT_INDICATOR_SIZE = 24;

    /**
     * Tracker key shared by the fade-in and fade-out so each cancels the other; the rotation
     * animation is keyed by mTipText.hashCode() instead.
     */
    private static final int FADE_ANIM = 1;

    /**
     * Tip shown only while in the idle state.
     */
    private TextTexture mTipText;

    /**
     * Frame counter, starting at "0" and updated from updateCaptureCount.
     */
    private TextTexture mText;

    /**
     * Stepped once per frame from onPreDraw.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /** Set of receivers for Cinemagraph callbacks. */
    private final Set<CinemagraphAdapter> mAdapters = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<CinemagraphAdapter, Boolean>()));

    /**
     * Exists only during capture; while it is null, processFrame closes every image without
     * posting.
     */
    private Handler mCinemaFrameHandler;

    private HandlerThread mCinemaFrameHandlerThread;

    private CinemagraphEngine mEngine;

    /**
     * Uptime of the last frame accepted by processFrame, whether or not its post succeeded.
     */
    private long mLastCaptureTime;

    /**
     * Set when onRotate runs before textures exist; onSurfaceChanged replays the rotation once
     * they do.
     */
    private boolean mDeferredRotation = false;

    /**
     * True while a posted frame is still pending, which keeps at most one frame queued on the
     * worker thread.
     */
    private volatile boolean mFrameProcessing;

    /**
     * Set once the mask editor is launched so that leaving the mode skips finalizeEngine; it is
     * reset when idle is entered.
     */
    private volatile boolean mEditorStarted;

    /**
     * Minimum gap in ms between accepted frames; processFrame needs delta to be strictly greater,
     * so 66 means at least 67 ms apart.
     */
    private int mCaptureRate = 1000 / FRAMES_PER_SECOND;

    private float mDensity;

    /**
     * The component's own listener, added on entering capture and removed on leaving it, so the
     * counter follows the engine count.
     */
    private final CinemagraphAdapter mCinemagraphAdapter = new CinemagraphAdapter() {

        @Override
        public void onPreviewFrameCapture(int totalFrames) {
            updateCaptureCount(totalFrames);
        }
    };

    /**
     * @param textureManager Object used to load and unload the {@link Texture}s associated from
     *         this component.
     * @param renderer the parent renderer
     */
    public CinemagraphComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mDensity = mRenderer.getSurfaceDensity();
    }

    public interface CinemagraphAdapter {
        void onPreviewFrameCapture(int totalFrames);
    }

    public void addAdapter(CinemagraphAdapter adapter) {
        mAdapters.add(adapter);
    }

    public void removeAdapter(CinemagraphAdapter adapter) {
        mAdapters.remove(adapter);
    }

    private void notifyPreviewFrameCapture(int totalFrames) {
        // Iterates over a snapshot so callbacks may add or remove adapters, and no lock on the
        // synchronized set is held during callbacks.
        List<CinemagraphAdapter> adapters = new ArrayList<>(mAdapters);
        for(CinemagraphAdapter adapter : adapters){
            adapter.onPreviewFrameCapture(totalFrames);
        }
    }

    /**
     * Called on the worker thread; it formats with the default locale, so 1234 may show as
     * "1,234", then shows the counter if hidden and asks for a redraw.
     */
    private synchronized void updateCaptureCount(int totalFrames) {
        mText.setText(NumberFormat.getNumberInstance().format(totalFrames));
        if (!mText.mVisible) {
            mText.setVisibility(true);
        }
        mRenderer.requestRenderSurface();
    }

    /**
     * Both textures start hidden and pre-rotated to the current orientation, so the first frame
     * they appear in already matches the device rotation.
     */
    @Override
    protected boolean loadTextures() {
        CameraApp app = CameraApp.getInstance();
        mTipText = new TextTexture(mRenderer, app.getString(R.string.cinemagraph_tip),
                TEXT_SIZE, Color.WHITE, 0);
        mText = new TextTexture(mRenderer, "0", TEXT_INDICATOR_SIZE,
                Color.WHITE, 0);

        mTipText.setShadowLayer(1, 0, 1, Color.BLACK);
        mTipText.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        mTipText.loadTexture();
        mTipText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mTipText.setDisplayOrientation(mOrientation);
        mTipText.setPreRotation(mOrientation, 0, 0, 1);
        mTipText.setVisibility(false);

        mText.loadTexture();
        mText.setVisibility(false);
        mText.setTypeface(TextTexture.SANS_SERIF_LIGHT);
        mText.setOutline(1 * mDensity, LayoutManager.OUTLINE_COLOR);
        mText.setVerticalCenter(true);
        mText.setDisplayOrientation(mOrientation);
        mText.setPreRotation(mOrientation, 0, 0, 1);

        return true;
    }

    @Override
    protected void unloadTextures() {
        mTipText.unloadTexture();
        mText.unloadTexture();
    }

    @Override
    public void onDraw(float[] viewProjMatrix, float[] modelMatrixToSurfaceVC,
            float[] modelMatrixToClipVC) {
        mTipText.draw(viewProjMatrix, modelMatrixToClipVC);
        mText.draw(viewProjMatrix, modelMatrixToClipVC);
    }

    /**
     * Advances running animations, then reports whether either text is visible.
     */
    @Override
    public boolean onPreDraw(float[] viewProjMatrix, float[] modelMatrixToSurfaceVC,
            float[] modelMatrixToClipVC) {
        mAnimationTracker.animationUpdate(viewProjMatrix);
        return mTipText.isVisible() || mText.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // Layout needs the textures; a deferred rotation stays pending until a surface change
        // arrives after loading.
        if (!isTexInitialized()) {
            return;
        }

        if (mDeferredRotation) {
            mDeferredRotation = false;
            onRotate(mOrientation);
        }

        mTipText.setPostTranslation(0, LayoutManager.getTextPromptY() * mDensity, 0);
        // Places the counter at the mode-slider height, measured from the vertical middle of the
        // view by subtracting half its height.
        mText.setPostTranslation(0, (-mViewSize.height / 2f)
                + (LayoutManager.getModeSliderY() * mDensity), 0);

        String tipText = mTipText.getText();
        // Word wrap is applied only to text without right-to-left characters, e.g. a 1080-wide
        // view gives 1080 - 2 * 80 = 920.
        if (tipText != null && !Util.containsRtlChar(tipText)) {
            mTipText.setWordWrapWidth((int) (mViewSize.width - (2 * TIP_TEXT_MARGIN)));
        }
    }

    @Override
    public void onRotate(int rotate) {
        super.onRotate(rotate);

        if (!isTexInitialized()) {
            mDeferredRotation = true;
        } else {
            applyRotationAnimation(rotate);
        }
    }

    /**
     * Picks the shorter turn from the tip's current angle: from 270 to 0 the turn is -270 + 360 =
     * 90, ending at 360; from 0 to 270 it is 270 - 360 = -90, ending at -90. The end callback then
     * snaps both textures to the exact target angle.
     */
    private void applyRotationAnimation(final int rotate) {
        float startRotation = mTipText.getPreRotation().mRot;
        float turnAngle = rotate - startRotation;
        if (turnAngle < 0) {
            turnAngle += 360.0f;
        }
        if (turnAngle > 180.0f) {
            turnAngle -= 360.0f;
        }
        turnAngle += startRotation;

        RotateAnimation textRotation = new RotateAnimation(
                new AnimationCallbackAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Renders continuously only for the duration of the animation, then drops
                        // back to redrawing when dirty.
                        mRenderer.requestRenderContinuously(CinemagraphComponent.this);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mTipText.setPreRotation(rotate, 0, 0, 1);
                        mText.setPreRotation(rotate, 0, 0, 1);
                        mRenderer.requestRenderWhenDirty(CinemagraphComponent.this);
                    }
                },
                ROTATE_ANIM_DURATION,
                startRotation,
                turnAngle,
                Animation.RepeatMode.RESTART,
                0);
        textRotation.startAnimation(new Texture[] { mTipText, mText }, rotate);
        mAnimationTracker.addAnimation(textRotation, mTipText.hashCode());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(CinemagraphModeStates.CINEMAGRAPH_KEY)
                .add(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)
                .add(CinemagraphModeStates.CINEMAGRAPH_DRAW_MASK_KEY)
                .add(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> change) {
        // On an engine init failure it shows a toast, finalizes the engine and sends
        // FATAL_ERROR_CINEMAGRAPH, returning before the tip is shown or the flags are reset.
        if (change.isEntering(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)) {
            if (Util.DEBUG) {
                Log.d(TAG, "stateChanged: initializing, Capture rate=" + mCaptureRate);
            }

            FeatureLimiter.registerListener(this);

            Size previewSize = SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue();
            mEngine = CinemagraphEngine.getInstance();
            try {
                mEngine.initializeEngine(previewSize);
            } catch (CinemagraphException e) {
                Log.e(TAG, "initialize failed: " + e);
                Notifier notifier = Notifier.getInstance();
                notifier.notify(Notifier.TYPE.SHOW_TOAST, R.string.cinemagraph_failure);
                mEngine.finalizeEngine();

                change.getContext().sendTrigger(new Trigger(Trigger.Event.FATAL_ERROR_CINEMAGRAPH));
                return;
            }

            mTipText.setVisibility(true);
            // Clears per-session flags so a new capture starts with no frame pending and the
            // engine owned here again.
            mFrameProcessing = false;
            mEditorStarted = false;

        } else if (change.isExiting(CinemagraphModeStates.CINEMAGRAPH_IDLE_KEY)) {
            mTipText.setVisibility(false);

        } else if (change.isEntering(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)) {
            // mCapturing is set before the thread exists, but processFrame also needs a non-null
            // handler, so frames arriving in between are closed.
            mCapturing = true;
            // The engine receives the orientation current when capture starts.
            mEngine.setRotation(mOrientation);
            startCinemaFrameHandlerThread();
            addAdapter(mCinemagraphAdapter);
            animateShow();
            if (Util.DEBUG) {
                Log.d(TAG, "stateChanged: capturing");
            }

        } else if (change.isExiting(CinemagraphModeStates.CINEMAGRAPH_CAPTURING_KEY)) {
            // Clearing mCapturing first makes any runnable still queued close its image without
            // adding it; quitSafely still lets already-queued runnables run.
            mCapturing = false;
            stopCinemaFrameHandlerThread();
            removeAdapter(mCinemagraphAdapter);
            animateHide();
            if (FeatureLimiter.isFeatureLimited(FeatureLimiter.FeatureType.CINEMAGRAPH)
                    && !change.isExiting(CinemagraphModeStates.CINEMAGRAPH_KEY)) {
                return;
            }

        } else if (change.isEntering(CinemagraphModeStates.CINEMAGRAPH_DRAW_MASK_KEY)) {
            // The three extras are copied from the cinemagraph bundle of the state-machine context
            // into the editor intent.
            if (CinemagraphEngine.getInstance().getCount() >= MIN_IMAGES) {
                if (Util.DEBUG) {
                    Log.d(TAG, "stateChanged: finished capture, moving to draw mask");
                }
                Intent intent = CinemagraphEngine.getInstance().buildMaskIntent();

                FsmContext fsmContext = change.getContext();
                Bundle bdl = fsmContext.getBundle(FsmContext.BundleType.CINEMAGRAPH);
                intent.putExtra(
                        "CAPTURE_TRIGGER",
                        bdl.getSerializable("CAPTURE_TRIGGER"));
                intent.putExtra("KEY_CODE", bdl.getInt("KEY_CODE"));
                intent.putExtra("ORIENTATION", bdl.getInt("ORIENTATION"));
                mRenderer.startActivity(
                        new Util.ActivityLaunchRequestInfo(
                                intent, null,
                                Util.ActivityLaunchRequestInfo.LAUNCH_REQUEST_CODE.CINEMAGRAPH, 0));
                // Launching the editor means this component no longer finalizes the engine when
                // the mode is exited.
                mEditorStarted = true;
            } else {
                Notifier notifier = Notifier.getInstance();
                notifier.notify(Notifier.TYPE.SHOW_TOAST,
                        new ToastUIComponent.ToastFeature(true, true, R.string.capture_failure));
                mEngine.finalizeEngine();
                change.getContext().sendTrigger(new Trigger(Trigger.Event.ERROR_CINEMAGRAPH));
            }
        }
        // Evaluated after the branches above, so an event that leaves both capture or idle and the
        // whole mode also releases the engine here.
        if (change.isExiting(CinemagraphModeStates.CINEMAGRAPH_KEY)) {

            if (!mEditorStarted) {
                mEngine.finalizeEngine();
            }

            FeatureLimiter.unregisterListener(this);
        }
    }

    private void animateHide() {
        // Cancelling any running fade first keeps a show and a hide from both driving the
        // counter's alpha.
        mAnimationTracker.cancelAnimation(FADE_ANIM);

        FadeAnimation fadeOut = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(CinemagraphComponent.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The counter is hidden only after it has faded to zero.
                mText.setVisibility(false);
                mRenderer.requestRenderWhenDirty(CinemagraphComponent.this);
            }
        },
                ROTATE_ANIM_DURATION,
                1f,
                0f,
                Animation.RepeatMode.RESTART,
                0);
        fadeOut.startAnimation(mText, mOrientation);
        mAnimationTracker.addAnimation(fadeOut, FADE_ANIM);
    }

    private void animateShow() {
        mAnimationTracker.cancelAnimation(FADE_ANIM);

        FadeAnimation fadeIn = new FadeAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(CinemagraphComponent.this);
                // The counter is made visible when the fade starts, so the fade from 0 to 1 is
                // drawn.
                mText.setVisibility(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderWhenDirty(CinemagraphComponent.this);
            }
        },
                ROTATE_ANIM_DURATION,
                0f,
                1f,
                Animation.RepeatMode.RESTART,
                0);
        fadeIn.startAnimation(mText, mOrientation);
        mAnimationTracker.addAnimation(fadeIn, FADE_ANIM);
    }

    /**
     * Synchronized with processFrame so the handler field cannot change during its checks;
     * getLooper waits until the new thread has prepared its looper.
     */
    private synchronized void startCinemaFrameHandlerThread() {
        mCinemaFrameHandlerThread = new HandlerThread(TAG);
        mCinemaFrameHandlerThread.start();
        Looper looper = mCinemaFrameHandlerThread.getLooper();
        mCinemaFrameHandler = new Handler(looper);
    }

    private synchronized void stopCinemaFrameHandlerThread() {
        mCinemaFrameHandlerThread.quitSafely();
        mCinemaFrameHandler = null;
        mCinemaFrameHandlerThread = null;
    }

    /**
     * Add an image to the engine if we are still in the capturing state. This
     * is done on a handler thread, one frame at a time; frames arriving while
     * the engine is still busy are skipped.
     */
    public synchronized void processFrame(final Image image) {
        // Each path closes the image exactly once: at once when rejected or not posted, otherwise
        // inside the runnable. For example, with the last capture at 1000 ms, a frame at 1050
        // (delta 50) is closed, while one at 1070 (delta 70) is posted.
        if (image == null) {
            return;
        }
        final long time = SystemClock.uptimeMillis();
        final long delta = time - mLastCaptureTime;
        if (mCapturing && (delta > mCaptureRate) && !mFrameProcessing && mCinemaFrameHandler != null) {
            mFrameProcessing = true;
            boolean posted = (mCinemaFrameHandler.post(() -> {
                // Only add the image while still capturing; it is closed either way.
                if (mCapturing) {
                    mEngine.addImage(image);
                    notifyPreviewFrameCapture(mEngine.getCount());
                }
                image.close();
                mFrameProcessing = false;
            }));

            // Be sure to close this image if the runnable is not posted.
            if (!posted) {
                image.close();
                mFrameProcessing = false;
            }
            mLastCaptureTime = time;
        } else {
            // Close image if none of the conditions above are met.
            image.close();
        }
    }

    @Override
    public void onChange() {
        handleBatterySaverMode();
    }

    private synchronized void handleBatterySaverMode() {
        // When the battery-saver handler limits features, it shows a toast and dispatches
        // FORCE_CLOSE_CINEMAGRAPH to leave the mode.
        if (FeatureLimiter.isHandlerLimited(BatterySaverHandler.TAG)) {
            Notifier notifier = Notifier.getInstance();
            notifier.notify(Notifier.TYPE.SHOW_TOAST, R.string.cinemagraph_battery_saver_toast);
            mRenderer.dispatchEvent(new Trigger(Trigger.Event.FORCE_CLOSE_CINEMAGRAPH));
        }
    }
}
