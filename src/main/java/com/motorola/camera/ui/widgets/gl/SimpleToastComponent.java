/*
 * Shows a text toast and, where back video switching is supported, a phone-and-arrow rotation hint
 * over the preview while the camera sits in the video idle state. Entering or leaving video idle
 * sets a flag, and a rotation stores the new orientation; both paths then call updateRotateToast,
 * which picks visibility, orientation, mirroring and offset. loadTextures must run before any draw
 * call, since onDraw, onDrawFbo and onPreDraw use the toast texture without a null check. The
 * rotate-hint texture may stay null, so each use of it is guarded.
 */
package com.motorola.camera.ui.widgets.gl;

import android.util.ArraySet;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.states.modes.VideoStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.textures.ScreenRotateTexture;
import com.motorola.camera.ui.widgets.gl.textures.ToastTexture;
import com.motorola.camera2.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * This class manages the displays of toasts
 */
public class SimpleToastComponent extends iGlComponent {

    /**
     * True between entering and leaving video idle; when it is false, updateRotateToast hides the
     * textures if the toast is showing.
     */
    public boolean mIsInVideoIdle;
    /**
     * Created only when back video switching is supported, and null otherwise.
     */
    public ScreenRotateTexture mScreenRotateTex;
    public ToastTexture mToastTex;

    /**
     * Scales the hint's 80 dp sideways offset into pixels.
     */
    public float mDensity = 0;

    public SimpleToastComponent(iTextureManager textureMgr, iRenderer renderer) {
        super(textureMgr, renderer);

        // Assumes the renderer is a PreviewSurfaceView.SurfaceTextureRenderer; any other iRenderer
        // throws ClassCastException here.
        final PreviewSurfaceView.SurfaceTextureRenderer surfaceTextureRenderer =
                ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer);
        mDensity = surfaceTextureRenderer.getSurfaceDensity();

        mIsInVideoIdle = false;
    }

    @Override
    public Collection<StateKey> getStatesToListenFor() {
        final Set<StateKey> keys = new ArraySet<>();
        // Video idle is the only state this component reacts to.
        keys.addAll(Arrays.asList(VideoStates.VIDEO_IDLE_KEY));

        return Collections.unmodifiableCollection(keys);
    }

    @Override
    public synchronized boolean loadTextures() {
        final CameraApp mainApp = CameraApp.sInstance;
        mToastTex = new ToastTexture(mRenderer, this,
                mainApp.getResources().getString(R.string.toast_video_action_landscape));

        mToastTex.mViewSize = mViewSize;
        // Text wraps at three quarters of the view width, e.g. a 1080-pixel-wide view allows 810
        // pixels; mViewSize must already be set here.
        mToastTex.mMaxTextWidth = (int) (mViewSize.width * 0.75f);
        mToastTex.loadTexture();
        // Both textures start hidden; only updateRotateToast shows them.
        mToastTex.setVisibility(false);

        if (SettingsHelper.isBackVideoSwitchSupported()) {
            mScreenRotateTex = new ScreenRotateTexture(mRenderer, this);
            mScreenRotateTex.loadTexture();
            mScreenRotateTex.setVisibility(false);
        }

        return true;
    }

    @Override
    public synchronized void onDraw(float[] view, float[] projection, float[] uTexMatrix) {
        if (mToastTex.isVisible()) {
            mToastTex.onDraw(view, projection);
        }

        if (mScreenRotateTex != null && mScreenRotateTex.isVisible()) {
            mScreenRotateTex.onDraw(view, projection);
        }
    }

    @Override
    public synchronized void onDrawFbo(float[] view, float[] projection, float[] uTexMatrix) {
        if (mToastTex.isVisible()) {
            mToastTex.onDrawFbo(view, projection);
        }

        if (mScreenRotateTex != null && mScreenRotateTex.isVisible()) {
            mScreenRotateTex.onDrawFbo(view, projection);
        }
    }


    @Override
    public synchronized boolean onPreDraw(float[] view, float[] projection, float[] uTexMatrix) {
        // Animations advance every frame, before and regardless of the visibility check below.
        mToastTex.mAnimationTracker.animationUpdate(view);

        if (mScreenRotateTex != null) {
            mScreenRotateTex.mPhoneTexture.onPreDraw();
            mScreenRotateTex.mArrowTexture.onPreDraw();
            mScreenRotateTex.mAnimationTracker.animationUpdate(view);
        }
        
        // True when the toast is visible, when there is no hint texture, or when the hint is
        // visible; with no hint texture this is always true.
        return (mToastTex.isVisible() || mScreenRotateTex == null || mScreenRotateTex.isVisible());
    }

    @Override
    public synchronized void onRotate(int rotation) {
        // Stored even before the textures load, so a later updateRotateToast uses the latest
        // rotation.
        mOrientation = rotation;

        if (!isTexInitialized()) {
            return;
        }

        updateRotateToast();
    }

    @Override
    public void onSurfaceChanged(PreviewSize surfaceSize, PreviewSize previewSize) {
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> changeEvent) {
        // Exit is checked first, so an event that both leaves and enters video idle ends with the
        // flag false.
        if (changeEvent.isExiting(VideoStates.VIDEO_IDLE_KEY)) {
            mIsInVideoIdle = false;
            updateRotateToast();
        } else if(changeEvent.isEntering(VideoStates.VIDEO_IDLE_KEY)) {
            mIsInVideoIdle = true;
            updateRotateToast();
        }
    }

    @Override
    public String getTag() {
        return SimpleToastComponent.class.getSimpleName();
    }

    @Override
    public synchronized void unloadTextures() {
        mToastTex.unloadTexture();

        if (mScreenRotateTex != null) {
            mScreenRotateTex.unloadTexture();
        }
    }

    /**
     * In video idle, with back video switching allowed and the back video camera in use, rotations
     * of 90 or 270 show and place the toast and hint. Every other case in video idle hides both
     * textures. Outside video idle it hides them only while the toast is visible.
     */
    public final void updateRotateToast() {
        if (!isTexInitialized()) {
            return;
        }

        if (mIsInVideoIdle) {
            mToastTex.setDisplayOrientation(mOrientation);

            if (mScreenRotateTex != null) {
                mScreenRotateTex.mDisplayOrientation = mOrientation;
            }

            if (SettingsHelper.isBackVideoSwitchAllowed() &&
                    SettingsManager.isCurrentBackVideoCamera()) {
                int orientation = mOrientation;
                if (orientation == 90 || orientation == 270) {

                    final float yOffset =
                            ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).
                                    getYOffsetIfNotWideScreen();
                    // Only the vertical position moves, by the renderer's offset for screens that
                    // are not wide.
                    mToastTex.setPostTranslation(
                            0,
                            yOffset,
                            0);
                    // Show the toast on the GL thread once its texture is loaded
                    synchronized (mToastTex) {
                        // The show runnable runs on the GL thread and only once the texture
                        // reports loaded; mLoaded is read under the texture's own lock.
                        if (mToastTex.mLoaded) {
                            ((PreviewSurfaceView.SurfaceTextureRenderer) mToastTex.mRenderer)
                                    .runOnGlThread(mToastTex.mShowRunnable);
                        }
                    }

                    if (mScreenRotateTex != null) {
                        // At 90 both hint parts are mirrored vertically and moved left by 80 dp;
                        // at 270 they keep scale 1 and move right. With density 2.0 that gives x =
                        // -160 at 90 and x = +160 at 270.
                        boolean isPortrait = mOrientation == 90;

                        mScreenRotateTex.mPhoneTexture.setScale(
                                1, isPortrait ? -1 : 1, 1);
                        mScreenRotateTex.mArrowTexture.setScale(
                                1, isPortrait ? -1 : 1, 1);

                        if (mOrientation == 90) {
                            mScreenRotateTex.setPostTranslation(
                                    (80 * mDensity * -1),
                                    yOffset,
                                    0);
                        } else {
                            mScreenRotateTex.setPostTranslation(
                                    (80 * mDensity),
                                    yOffset,
                                    0);
                        }
                        // Start the rotation animation on the GL thread
                        synchronized (mScreenRotateTex) {
                            ((PreviewSurfaceView.SurfaceTextureRenderer) mScreenRotateTex.mRenderer)
                                    .runOnGlThread(mScreenRotateTex.mRotateRunnable);
                        }
                    }
                    // Skips the hiding below once the toast and hint have been set up.
                    return;
                }
            }

            mToastTex.setVisibility(false);

            if (mScreenRotateTex != null) {
                mScreenRotateTex.setVisibility(false);
            }
        } else {
            // The hint is hidden only together with a visible toast.
            if (mToastTex.isVisible()) {
                mToastTex.setVisibility(false);

                if (mScreenRotateTex != null) {
                    mScreenRotateTex.setVisibility(false);
                }
            }
        }
    }
}
