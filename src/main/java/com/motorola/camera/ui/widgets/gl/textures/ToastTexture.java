/*
 * Draws a text toast over a translucent rounded-rectangle panel and fades it in. The text comes
 * from the parent TextTexture. A separate RoundedRectangleTexture is kept in step by forwarding
 * draw, alpha, visibility, rotation, translation, load and unload calls to it. loadTexture must
 * run before layout or text-size changes take effect, because onLayout and setTextSize do nothing
 * until mLoaded is set. Running mShowRunnable queues a fade animation in mAnimationTracker, and
 * onPreDraw advances it on each frame.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Color;
import android.graphics.Point;
import android.text.Layout;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.FadeAnimation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * A {@link Texture} which draws and animates a toast
 */
public class ToastTexture extends TextTexture {
    //Reference to our parent component
    public iGlComponent mComponent;
    /**
     * Holds the fade started by mShowRunnable and is stepped once per frame in onPreDraw.
     */
    public AnimationTracker mAnimationTracker = new AnimationTracker();

    /**
     * Panel drawn behind the text; onLayout recomputes its scale from the measured text.
     */
    public RoundedRectangleTexture mBackgroundTexture;

    /**
     * Set only at the end of loadTexture; until then onLayout and setTextSize return early.
     */
    public boolean mLoaded = false;

    public float mDensity;
    /**
     * Caps both the word-wrap width and the panel's text width. It is read during loadTexture, so
     * it must be set before loading.
     */
    public int mMaxTextWidth;
    public Layout.Alignment mTextAlign;
    public PreviewSize mViewSize;

    public ToastTexture(iRenderer renderer, iGlComponent component, String text) {
        super(renderer, text, 14, Color.WHITE, 0);
        mComponent = component;
        mTextAlign = Layout.Alignment.ALIGN_CENTER;

        // The renderer must be a PreviewSurfaceView.SurfaceTextureRenderer or this cast throws
        // ClassCastException; the fade callbacks cast it the same way.
        mDensity = ((PreviewSurfaceView.SurfaceTextureRenderer) renderer).getSurfaceDensity();

        // Alpha 102 of 255 gives a black panel at about 40 percent opacity.
        mBackgroundTexture = new RoundedRectangleTexture(renderer, Color.argb(102, 0, 0, 0), false,
                4);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#loadTexture()
     */
    @Override
    public synchronized void loadTexture() {
        // The background loads first so it exists when onLayout rescales it at the end of this
        // method.
        mBackgroundTexture.loadTexture();
        super.loadTexture();
        setTypeface(SANS_SERIF);
        setTextAlign(mTextAlign);
        setWordWrapWidth(mMaxTextWidth);
        setTypeface(SANS_SERIF);
        mLoaded = true;
        // Layout runs last so it measures the text with the typeface, alignment and wrap width
        // just set.
        onLayout();
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#onDraw(float[],float[])
     */
    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        mBackgroundTexture.onDraw(viewMatrix, projectionMatrix);
        super.onDraw(viewMatrix, projectionMatrix);
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] projectionMatrix) {
        // Only the panel is drawn in the frame-buffer pass; the text is not.
        mBackgroundTexture.onDrawFbo(viewMatrix, projectionMatrix);
    }

    public final void onLayout() {
        if (!mLoaded) {
            return;
        }

        Point textSize = getLayoutSize(mValue);
        int panelWidth = textSize.y;
        // The panel follows the widest word but never exceeds mMaxTextWidth.
        int maxTextWidth = (int) mWordWidth > mMaxTextWidth ? mMaxTextWidth : (int) mWordWidth;
        // Padding scales with density: 20 per unit density on x and 10 on y. Example: density 2,
        // word width 300, cap 500 and layout height 40 give scales of 150 + 40 = 190 and 20 + 20 =
        // 40.
        mBackgroundTexture.setPostScale(maxTextWidth / 2f + 20 * mDensity, panelWidth / 2f + 10 * mDensity,
                1);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        //Pass along the alpha to animate the texture's fade
        mBackgroundTexture.setAlpha(alpha);
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        mDisplayOrientation = degrees;
        setViewScale();
        // The text gets a pre-rotation and the panel a post-rotation, both about the z axis.
        setPreRotation((float) degrees, 0, 0, 1);
        mBackgroundTexture.setPostRotation(degrees, 0, 0, 1);
    }

    @Override
    public void setPostTranslation(float x, float y, float z) {
        // Both textures get the same post translation, so the panel stays under the text.
        mBackgroundTexture.setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
        setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
    }

    @Override
    public void setTextSize(float textSize) {
        // Sizes set before loading are dropped, not kept for later.
        if (!mLoaded) {
            return;
        }
        super.setTextSize(textSize);
        onLayout();
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.widgets.gl.textures.TextTexture#setVisibility(boolean)
     */
    @Override
    public synchronized void setVisibility(boolean visible) {
        super.setVisibility(visible);
        mBackgroundTexture.setVisibility(visible);
    }

    /*
     * (non-Javadoc)
     * @see com.motorola.camera.ui.widgets.gl.textures.Texture#unloadTexture()
     */
    @Override
    public void unloadTexture() {
        mBackgroundTexture.unloadTexture();
        super.unloadTexture();
    }

    /**
     * A {@link Runnable} which shows this {@link ToastTexture}
     */
    public Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            // The orientation is captured when the runnable runs and reapplied when the fade
            // starts, so the toast starts in the orientation it had when shown.
            final int displayOrientation = mDisplayOrientation;

            // Drops any fade still running, so a repeated show starts a fresh animation.
            mAnimationTracker.clearAnimations();

            // The fade callbacks switch the renderer to continuous drawing for the parent
            // component while it runs. When it ends they return it to drawing only when dirty.
            FadeAnimation fadeIn = new FadeAnimation(
                    new GeneralAnimation.GeneralAnimationCallback() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer)
                                    .requestRenderContinuously(mComponent);
                            setDisplayOrientation(displayOrientation);
                            setVisibility(true);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).requestRenderWhenDirty(mComponent);
                        }
                    },
                    300, 0, 1, Animation.RepeatMode.RESTART, 0);
            fadeIn.startAnimation(ToastTexture.this, displayOrientation);
            mAnimationTracker.addAnimation(fadeIn, 0);
        }
    };
}
