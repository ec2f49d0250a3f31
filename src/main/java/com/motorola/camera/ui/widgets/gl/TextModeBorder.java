/*
 * Draws a page-shaped reading guide over the camera preview in text mode: a translucent shadow
 * over the viewfinder with a clear rectangular hole, plus a thin outline around that hole. The
 * hole has a fixed US letter or A4 aspect ratio, chosen by the default locale, and is fitted
 * inside the viewfinder with margins and extra room for the top bar. State machine events for text
 * idle and top bar idle start fade-in or fade-out animations, which are posted to the GL thread
 * and advanced every frame by onPreDraw. Alignment reads the viewfinder rectangle and textures
 * that loadTextures creates, so loadTextures has to run first.
 */
package com.motorola.camera.ui.widgets.gl;

import android.graphics.Rect;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.motorola.camera.CameraApp;
import com.motorola.camera.Notifier;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.StateKeyCollectionBuilder;
import com.motorola.camera.fsm.camera.states.TopBarStates;
import com.motorola.camera.fsm.camera.states.modes.TextModeStates;
import com.motorola.camera.settings.SettingsHelper;
import com.motorola.camera.settings.SettingsManager;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.AnimationCallbackAdapter;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.textures.RectangleExclusionFrameTexture;
import com.motorola.camera.ui.widgets.gl.textures.RectangleTexture;

import java.util.Collection;
import java.util.Locale;

public class TextModeBorder extends iGlComponent {

    private final String TAG = TextModeBorder.class.getSimpleName();

    private RectangleExclusionFrameTexture mBorderShadowTexture;
    private RectangleTexture mInnerBorderTexture;
    private boolean mIsUsa;

    /**
     * Minimum margin between the inner border and the viewfinder edges.
     */
    private final float MINIMUM_MARGIN = mRenderer.getSurfaceDensity() * 24.0F;

    /**
     * Extra space kept above the outline for the top bar: 0 on large screens, otherwise 48
     * density-independent pixels, assigned in the constructor.
     */
    private final float TOP_BAR_MARGIN;

    /**
     * Holds the running fade animations so onPreDraw can step them on each frame.
     */
    private AnimationTracker mAnimationTracker = new AnimationTracker();

    /* USA letter aspect ratio */
    private static final float US_LETTER_SIZE_RATIO = 1.2941f;

    /* A4 paper aspect ratio */
    private static final float A4_SIZE_RATIO = (float) Math.sqrt(2);

    /* duration of fade in/out animations */
    private static final long FADE_DURATION = 200;

    private static final float BORDER_LINE_WIDTH = 2.5f;

    /* viewfinder area on screen */
    private Rect mViewfinderRect;

    /* safe "clear area" used to calculate inner border and shadow measurements */
    private float mExclusionTop;
    /**
     * The three values are half extents in pixels measured from the viewfinder center. Top and
     * bottom can differ because room for the top bar is taken only from the top.
     */
    private float mExclusionBottom;
    private float mExclusionWidth;
    /**
     * The same rectangle as left, top, right, bottom, divided by the viewfinder half sizes. Every
     * value is negated or positive accordingly and lies within -1..1; one array is reused on every
     * alignment.
     */
    private float[] mNormalizedExclusionRect = {0f, 0f, 0f, 0f};

    /* alpha of the shadow rendered around the viewfinder */
    private static final float BORDER_SHADOW_ALPHA = .75f;

    /**
     * Runnable to handle animation of this component asynchronously. It'll hide the component.
     */
    private Runnable mAnimateHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Fades from the shadow alpha down to 0 and applies one animation to both textures.
            // Visibility is cleared only at the end so the fade stays on screen; continuous
            // rendering is requested only while it runs.
            final FadeAnimation animation = new FadeAnimation(
                    new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuously(TextModeBorder.this);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRenderer.requestRenderWhenDirty(TextModeBorder.this);
                            mInnerBorderTexture.setVisibility(false);
                            mBorderShadowTexture.setVisibility(false);
                        }
                    }, FADE_DURATION, BORDER_SHADOW_ALPHA, 0f,
                    Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mBorderShadowTexture, mOrientation);
            animation.startAnimation(mInnerBorderTexture, mOrientation);
            mAnimationTracker.addAnimation(animation, 1);
        }
    };

    /**
     * Runnable to handle animation of this component asynchronously.
     * It'll show the component.
     */
    private Runnable mAnimateShowRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts from the shadow's current alpha, so a show that interrupts a hide continues
            // from the current fade level instead of jumping. Both textures are made visible when
            // the fade starts.
            final FadeAnimation animation = new FadeAnimation(
                    new AnimationCallbackAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mRenderer.requestRenderContinuously(TextModeBorder.this);
                            mInnerBorderTexture.setVisibility(true);
                            mBorderShadowTexture.setVisibility(true);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRenderer.requestRenderWhenDirty(TextModeBorder.this);
                        }
                    }, FADE_DURATION, mBorderShadowTexture.getAlpha(), BORDER_SHADOW_ALPHA,
                    Animation.RepeatMode.RESTART, 0);
            animation.startAnimation(mBorderShadowTexture, mOrientation);
            animation.startAnimation(mInnerBorderTexture, mOrientation);
            mAnimationTracker.addAnimation(animation, 1);
        }
    };

    protected TextModeBorder(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);

        if (CameraApp.getInstance().isLargeScreen()) {
            TOP_BAR_MARGIN = 0;
        } else {
            TOP_BAR_MARGIN = mRenderer.getSurfaceDensity() * 48f;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public synchronized boolean loadTextures() {
        CameraApp appInstance = CameraApp.getInstance();
        mPreviewSize = new PreviewSize();
        mPreviewSize.set(SettingsManager.get(SettingsManager.PREVIEW_SIZE).getValue());
        mViewfinderRect = appInstance.getPreviewRect();

        mBorderShadowTexture = new RectangleExclusionFrameTexture(mRenderer,
                appInstance.getColor(R.color.primary_shadow), false);
        mInnerBorderTexture = new RectangleTexture(mRenderer,
                appInstance.getColor(R.color.app_theme));
        mInnerBorderTexture.setRect(new RectWrapper(0f, 0f, 0f, 0f));

        mIsUsa = Locale.US.equals(Locale.getDefault());

        mBorderShadowTexture.loadTexture();
        mBorderShadowTexture.setVisibility(false);
        mInnerBorderTexture.loadTexture();
        mInnerBorderTexture.setLineWidth(BORDER_LINE_WIDTH);
        mInnerBorderTexture.setVisibility(false);
        return true;
    }

    @Override
    protected synchronized void unloadTextures() {
        // Returns early when textures were never initialized, so unload is skipped for fields that
        // may not be set.
        if (!isTexInitialized()) {
            return;
        }

        mBorderShadowTexture.unloadTexture();
        mInnerBorderTexture.unloadTexture();
    }

    @Override
    @NonNull
    public Collection<StateKey> getStatesToListenFor() {
        return new StateKeyCollectionBuilder()
                .add(TextModeStates.TEXT_IDLE_KEY)
                .add(TopBarStates.TOP_BAR_IDLE_KEY)
                .build();
    }

    @Override
    public synchronized void stateChanged(ChangeEvent<StateKey, FsmContext> event) {

        // The DISABLE_TEXT_MODE_ANIM flag comes from the top bar bundle; a missing bundle counts
        // as false.
        Bundle topBarBundle = event.getContext().getBundle(FsmContext.BundleType.TOP_BAR);
        boolean disableAnim = topBarBundle != null
                ? topBarBundle.getBoolean("DISABLE_TEXT_MODE_ANIM")
                : false;

        if (event.isEntering(TextModeStates.TEXT_IDLE_KEY)) {
            // With the flag set, the bundle is cleared to consume it, and neither realignment nor
            // the show animation happens. The intro toast still appears once, after which the
            // setting is turned off.
            if (disableAnim) {
                topBarBundle.clear();
            } else {
                alignElementsWithViewfinder();
                animateShow();
            }
            if (SettingsManager.get(SettingsManager.FIRST_TIME_USE_TEXT_PHOTO).getValue()) {
                Notifier.getInstance().notify(Notifier.TYPE.SHOW_TOAST, R.string.ocr_intro_text);
                SettingsManager.set(SettingsManager.FIRST_TIME_USE_TEXT_PHOTO, false);
            }
        } else if (event.isExiting(TextModeStates.TEXT_IDLE_KEY)) {
            if (!disableAnim) {
                animateHide();
            }
        } else if (event.isReentering(TextModeStates.TEXT_IDLE_KEY)) {
            // On reentry the preview rectangle is read again and the guide is realigned without
            // any animation.
            mViewfinderRect = CameraApp.getInstance().getPreviewRect();
            alignElementsWithViewfinder();
        } else if (event.isEntering(TopBarStates.TOP_BAR_IDLE_KEY)) {
            // While OCR mode is active, entering top bar idle fades the guide out, and leaving it
            // fades the guide back in.
            if (SettingsHelper.isOCRMode()) {
                animateHide();
            }
        } else if (event.isExiting(TopBarStates.TOP_BAR_IDLE_KEY)) {
            if (SettingsHelper.isOCRMode()) {
                animateShow();
            }
        }
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] projectionMatrix, float[] mvpMatrix) {
        // The return value reports whether either texture is visible, meaning there is something
        // to draw.
        mAnimationTracker.animationUpdate(viewMatrix);

        return mBorderShadowTexture.isVisible() || mInnerBorderTexture.isVisible();
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {
        // Surface changes that arrive before textures load are ignored. The stored viewfinder
        // rectangle is not refreshed here.
        if (isTexInitialized()) {
            alignElementsWithViewfinder();
        }
    }

    @Override
    public void onRotate(int degrees) {
        super.onRotate(degrees);
    }

    /**
     * Method used to align the children of this component with the viewfinder.
     */
    private void alignElementsWithViewfinder() {
        float widthCenter = mViewfinderRect.width() / 2f;
        float heightCenter = mViewfinderRect.height() / 2f;

        setExclusionRatio(heightCenter, widthCenter);

        // The shadow is scaled to the viewfinder half sizes, so its normalized exclusion rectangle
        // lines up with the pixel outline.
        mBorderShadowTexture.setScale(widthCenter, heightCenter, 1);

        // Moves both textures from the view center to the viewfinder center. For example, a view
        // 2400 tall with a viewfinder at top 300 and height 1600 gives 1200 - 800 - 300 = 100.
        mBorderShadowTexture.setTranslation(0, (mViewSize.height / 2f) - heightCenter -
                mViewfinderRect.top, 1);
        mInnerBorderTexture.setTranslation(0, (mViewSize.height / 2f) - heightCenter -
                mViewfinderRect.top, 1);
        // Top is positive and bottom is negative around the viewfinder center.
        mInnerBorderTexture.setRect(new RectWrapper(-mExclusionWidth,
                mExclusionTop, mExclusionWidth, -mExclusionBottom));
    }

    /**
     * Method used to calculate the size of the rectangle on screen (aspect ratio is fixed,
     * so that we know exactly how it's sized) and which surrounds the most readable area
     * in the viewfinder.
     * @param heightCenter
     *     {@link Float} indicating half of the height of the viewfinder rectangle.
     * @param widthCenter
     *     {@link Float} indicating half of the width of the viewfinder rectangle.
     */
    private void setExclusionRatio(float heightCenter, float widthCenter) {
        // Example with density 3 (margins 72 and 144), an 1080x1440 viewfinder and A4: top =
        // 720-144-72 = 504, bottom = 648, width = (1152/1.4142)/2 ≈ 407. The side gap is 540-407 =
        // 133, which is at least 72, so there is no clamp.
        float ratio = mIsUsa ? US_LETTER_SIZE_RATIO : A4_SIZE_RATIO;
        mExclusionTop = heightCenter - TOP_BAR_MARGIN - MINIMUM_MARGIN;
        mExclusionBottom = heightCenter - MINIMUM_MARGIN;
        mExclusionWidth = ((mExclusionTop + mExclusionBottom) / ratio) / 2f;

        // When the page is too wide, width is fixed by the side margin and height follows from the
        // ratio. Example: an 1080x2400 viewfinder first gives width ≈ 747. That clamps to 468,
        // height ≈ 1324, top ≈ 662-72 = 590 and bottom ≈ 734. Top plus bottom still equals the
        // height, so the aspect ratio holds while the page shifts down by half the top bar margin.
        if ((widthCenter - mExclusionWidth) < MINIMUM_MARGIN) {
            mExclusionWidth = widthCenter - MINIMUM_MARGIN;
            float height = 2f * mExclusionWidth * ratio;
            mExclusionTop = height / 2f - (TOP_BAR_MARGIN / 2f);
            mExclusionBottom = height - mExclusionTop;
        }

        // Example from the unclamped case: 407/540 ≈ 0.75, 504/720 = 0.7, 648/720 = 0.9.
        float widthRatio = mExclusionWidth / widthCenter;
        float topRatio = mExclusionTop / heightCenter;
        float bottomRatio = mExclusionBottom / heightCenter;

        mNormalizedExclusionRect[0] = -widthRatio;
        mNormalizedExclusionRect[1] = topRatio;
        mNormalizedExclusionRect[2] = widthRatio;
        mNormalizedExclusionRect[3] = -bottomRatio;
        mBorderShadowTexture.setExclusionRect(mNormalizedExclusionRect);
    }

    @Override
    public synchronized void onDraw(float[] viewMatrix, float[] normMatrix,
                                    float[] modelViewProjectionMatrix) {
        // The shadow is drawn first so the outline sits on top of it.
        mBorderShadowTexture.draw(viewMatrix, modelViewProjectionMatrix);
        mInnerBorderTexture.draw(viewMatrix, modelViewProjectionMatrix);
    }

    public synchronized void animateHide() {
        // Only posts the runnable to the GL thread; nothing here checks whether the guide is
        // already hidden or shown.
        mRenderer.runOnGlThread(mAnimateHideRunnable);
    }

    public synchronized void animateShow() {
        mRenderer.runOnGlThread(mAnimateShowRunnable);
    }

    /**
     * Returns a new wrapper built from the current half extents in pixels, relative to the
     * viewfinder center; all values are 0 before the first alignment.
     */
    public RectWrapper getExclusionRect() {
        return new RectWrapper(-mExclusionWidth, mExclusionTop, mExclusionWidth,
                -mExclusionBottom);
    }
}
