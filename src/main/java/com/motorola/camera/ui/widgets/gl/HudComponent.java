/*
 * Draws a debug heads-up texture that slides horizontally into the view and out again, following
 * the APP_INFO setting. loadTextures builds the texture, hides it at the closed position, and
 * slides it open when the setting is on. onDebugConfigChange then keeps visibility in line with
 * the setting whenever the debug UI state is exited. Each slide replaces the animation held in
 * slot 1 of the tracker and keeps the renderer drawing continuously until the animation's end
 * callback switches it back to dirty-only rendering. stateChanged also registers or unregisters
 * the texture's sub-FSMs with the event context on app init, app closing and debug UI exit.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.PointF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.fsm.camera.states.DebugUiState;
import com.motorola.camera.fsm.camera.states.StateHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.TranslateAnimation;
import com.motorola.camera.ui.widgets.gl.textures.HudTexture;

import java.util.Collection;

/**
 * HUD Component - used for on-screen debugging info
 */
public class HudComponent extends iGlComponent {
    private static final String TAG = HudComponent.class.getSimpleName();
    private static final float SLIDE_VELOCITY = 1f;
    /**
     * Value in dp; getScreenPosition multiplies it by the surface density, so both slide endpoints
     * are raised by the same pixel amount.
     */
    private static final float RECORD_BTN_OFFSET = 85f; //in dp
    private HudTexture mHudTexture;
    /**
     * Holds the current slide under id 1; onPreDraw advances it every frame.
     */
    private AnimationTracker mAnimationTracker;

    /**
     * Used to determine whether the HUD should be sliding open or closed
     */
    private enum Position {
        /**
         * Also selects the x endpoint in getScreenPosition: CLOSE lies one HUD width to the right
         * of OPEN.
         */
        OPEN, CLOSE
    }

    /**
     * Constructor.
     * Note - <C>iDrawable</C> components, custom textures, etc. constructed in
     * <C>loadTextures()</C>
     *
     * @param textureManager - The texture manager that manages the life-cycle of this
     * texture.
     * @param renderer       - <C>iRenderer</C> which is driving this component.
     */
    protected HudComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
        mAnimationTracker = new AnimationTracker();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean loadTextures() {
        mHudTexture = new HudTexture(mRenderer);
        mHudTexture.onDebugFeatureChange();
        mHudTexture.loadTexture();

        //just initialize the visibility to false so starts animation.
        mHudTexture.setVisibility(false);

        // A slide always starts from the position opposite its target, so parking the texture at
        // CLOSE matches the start point of the first OPEN slide.
        mHudTexture.setPostTranslation(getScreenPosition(Position.CLOSE));
        onRotate(mOrientation);

        if (isFeatureEnabled()) {
            slide(Position.OPEN);
            setupCafListener(true);
        }
        // Brings visibility in line with the setting and refreshes the texture's debug features,
        // whether or not a slide was just started.
        onDebugConfigChange();
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        if(Util.VERBOSE) Log.v(TAG, "unloadTextures");
        // Nothing was loaded, so the texture unload and listener teardown are skipped.
        if (!isTexInitialized()) {
            return;
        }
        mHudTexture.unloadTexture();
        setupCafListener(false);
    }

    @Override
    public boolean onPreDraw(float[] m, float[] p, float[] mp) {
        // The return value tells the renderer whether to draw, so a hidden HUD costs only the
        // animation update.
        mAnimationTracker.animationUpdate(m);
        return mHudTexture.mVisible;
    }

    @Override
    public void onDrawFbo(float[] m, float[] p, float[] mp) {
        // Uses the origin view matrix rather than m, so placement comes only from the texture's
        // post-translation set by the slide.
        mHudTexture.drawFbo(CameraPreview.getViewMatrixOrigin(), mp);
    }

    @Override
    public synchronized void onDraw(float[] m, float[] p, float[] mp) {
        mHudTexture.draw(CameraPreview.getViewMatrixOrigin(), mp);
    }

    @Override
    public synchronized void onSurfaceChanged(PreviewSize size, PreviewSize fboSize) {
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        // Mode-set-repeating, app init, app closing and debug UI are the only events stateChanged
        // handles.
        return new StateKeyCollectionBuilder()
                .add(StateHelper.getAppClosingKeys())
                .add(StateHelper.getAppInitStateKeys())
                .add(CameraModeSwitch.MODE_SET_REPEATING_KEY, DebugUiState.DEBUG_UI_KEY)
                .build();
    }

    @Override
    public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
        synchronized (this) {
            if (event.isEntering(CameraModeSwitch.MODE_SET_REPEATING_KEY)) {
                synchronized (this) {
                    if (!isTexInitialized()) {
                        return;
                    }
                    // The texture is refreshed from UI settings each time a mode's repeating
                    // request is set.
                    mHudTexture.updateFromUiSettings();
                    setupCafListener(true);
                }
            } else if (StateHelper.isExitingAppInit(event)) {
                synchronized (this) {
                    if (isTexInitialized() && isFeatureEnabled()) {
                        // Sub-FSMs are registered only if the HUD is enabled when app init
                        // finishes.
                        mHudTexture.registerSubFsms(event.getContext(), true);
                    }
                }
            } else if (StateHelper.isEnteringAppClosing(event)) {
                synchronized (this) {
                    if (isTexInitialized() && isFeatureEnabled()) {
                        // Slides closed and unregisters the sub-FSMs so nothing stays attached
                        // while the app closes.
                        slide(Position.CLOSE);
                        mHudTexture.registerSubFsms(event.getContext(), false);
                    }
                }
            } else if (event.isExiting(DebugUiState.DEBUG_UI_KEY)) {
                if (!isTexInitialized()) {
                    return;
                }
                onDebugConfigChange();
                // The setting may have changed in the debug UI, so registration follows it: true
                // registers, false unregisters.
                mHudTexture.registerSubFsms(event.getContext(), isFeatureEnabled());
            }
        }
    }

    private synchronized void onDebugConfigChange() {
        boolean featureEnabled = isFeatureEnabled();
        // Four cases: visible and disabled slides closed; hidden and enabled slides open; visible
        // and enabled, or hidden and disabled, just sets visibility to the setting with no
        // animation.
        if (mHudTexture.isVisible() && !featureEnabled) {
            slide(Position.CLOSE);
        } else if (!mHudTexture.isVisible() && featureEnabled) {
            slide(Position.OPEN);
        } else {
            mHudTexture.setVisibility(isFeatureEnabled());
        }
        mHudTexture.onDebugFeatureChange();
    }

    private boolean isFeatureEnabled() {
        return SettingsManager.get(SettingsManager.APP_INFO).getValue();
    }

    private synchronized void slide(final Position position) {
        if(Util.VERBOSE) Log.v(TAG, "slide: " + position);
        // Cancels any slide still running so an open and a close never move the texture at the
        // same time.
        mAnimationTracker.cancelAnimation(1);
        // Opening shows the texture at start so it is drawn while moving in; closing hides it only
        // at the end so it stays drawn while moving out; the end always drops back to dirty
        // rendering.
        TranslateAnimation anim = new TranslateAnimation(new AnimationCallbackAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                //making sure is drawn when animating.
                if (mHudTexture != null && position == Position.OPEN) {
                    mHudTexture.setVisibility(true);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mHudTexture != null && position == Position.CLOSE) {
                    mHudTexture.setVisibility(false);
                }
                mRenderer.requestRenderWhenDirty(HudComponent.this);
            }
        }, SLIDE_VELOCITY, getScreenPosition(position == Position.OPEN ? Position.CLOSE : Position.OPEN),
                getScreenPosition(position == Position.OPEN ? Position.OPEN : Position.CLOSE));
        anim.startAnimation(mHudTexture, mOrientation);
        mAnimationTracker.addAnimation(anim, 1);
        // Continuous rendering lasts until onAnimationEnd requests dirty-only rendering.
        mRenderer.requestRenderContinuously(this);
    }

    private Vector3F getScreenPosition(Position position) {
        Vector3F pos = new Vector3F();
        PointF layout = mHudTexture.getLayoutSize();
        float hudWidth = layout.x;
        float hudHeight = layout.y;
        float viewWidth = mViewSize.width;
        float viewHeight = mViewSize.height;

        // Example: view 1080x1920, HUD 400x300, density 3, no soft bar: OPEN x = 540-200 = 340,
        // CLOSE x = 540+200 = 740, and y = -960+150+255 = -555 for both.
        pos.set(viewWidth / 2f - (position == Position.OPEN ? hudWidth / 2f : -hudWidth / 2f),
                -viewHeight / 2f + hudHeight / 2f + (CameraApp.getInstance().hasSoftTSB() ?
                        mRenderer.getNavBarSize().y : 0) + mRenderer.getSurfaceDensity() *
                        RECORD_BTN_OFFSET,
                -1f);
        return pos;
    }

    private synchronized void setupCafListener(boolean enable) {
    }
}
