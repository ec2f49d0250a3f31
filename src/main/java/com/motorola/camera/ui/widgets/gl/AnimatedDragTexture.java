package com.motorola.camera.ui.widgets.gl;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.motorola.camera.ui.widgets.gl.textures.CircleTexture;
import com.motorola.camera.ui.widgets.gl.textures.DrawableSprites;
import com.motorola.camera.ui.widgets.gl.textures.DrawableTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Shows a drag gesture on a help screen, over and over: touch points fade in, move the drag
 * distance along the drag angle, rest, fade out and pause, one phase a duration. With the mode list
 * the single touch point pulls the sample mode list in with it; otherwise two touch points, the
 * gap apart, spread as in a pinch and the callback hears the distance they have covered.
 */
public class AnimatedDragTexture extends Texture {

    /** Hears the pinch of the demonstration. */
    public interface AnimationCallback {
        /** The touch points have moved the given distance from their start. */
        void onUpdateDistance(float distance);

        /** A run of the demonstration is over; the next starts from the beginning. */
        void onAnimationDragEnd();
    }

    private static final int PHASE_FADE_IN = 0;
    private static final int PHASE_DRAG = 1;
    private static final int PHASE_FADE_OUT = 3;
    /** Radius of a touch point, in pixels before the surface density. */
    private static final float TOUCH_RADIUS = 16f;
    private static final float TOUCH_ALPHA = 0.6f;

    private final Vector3F mPosition;
    private final DrawableTexture mImageTexture;
    private final CircleTexture[] mTouchTextures;
    private long[] mDurations = new long[0];
    private float mDegree;
    private float mGap;
    private float mDistance;
    private AnimationCallback mCallback;
    private iGlComponent mComponent;
    private boolean mShowModeList;
    private long mStartTime = -1;

    public AnimatedDragTexture(iRenderer renderer, Vector3F position, DrawableSprites image) {
        super(renderer);
        mPosition = new Vector3F(position);
        mImageTexture = new DrawableTexture(renderer, image);
        float radius = TOUCH_RADIUS * renderer.getSurfaceDensity();
        mTouchTextures = new CircleTexture[] {
                new CircleTexture(renderer, GlToolBox.Color.WHITE, false),
                new CircleTexture(renderer, GlToolBox.Color.WHITE, false)};
        for (CircleTexture touch : mTouchTextures) {
            touch.setPostScale(radius, radius, 1f);
        }
        Matrix.setIdentityM(mMMatrix, 0);
        setPostTranslation(mPosition);
    }

    /** @param degree the drag's direction, counter-clockwise from the right */
    public void setDegree(int degree) {
        mDegree = degree;
    }

    /** @param durations the time of each phase: fade in, drag, rest, fade out, pause */
    public synchronized void setAnimationDurations(long[] durations) {
        mDurations = durations != null ? durations.clone() : new long[0];
    }

    /** @param gap the distance between the two touch points of a pinch, in pixels */
    public void setGap(float gap) {
        mGap = gap;
    }

    /** @param distance how far the touch points move, in pixels */
    public void setTranslationDistance(float distance) {
        mDistance = distance;
    }

    public synchronized void setAnimationCallback(AnimationCallback callback) {
        mCallback = callback;
    }

    /**
     * Starts the demonstration from its beginning, rendering the component continuously while it
     * runs.
     */
    public synchronized void startAnimation(iGlComponent component, boolean showModeList) {
        mComponent = component;
        mShowModeList = showModeList;
        mStartTime = SystemClock.uptimeMillis();
        mRenderer.requestRenderContinuously(component);
    }

    public synchronized void stopAnimation() {
        if (mStartTime >= 0 && mComponent != null) {
            mRenderer.requestRenderWhenDirty(mComponent);
        }
        mStartTime = -1;
    }

    @Override
    public synchronized void onPreDraw(float[] verticesData, float[] textureCoords) {
        long total = 0;
        for (long duration : mDurations) {
            total += duration;
        }
        if (mStartTime < 0 || total <= 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - mStartTime;
        if (elapsed >= total) {
            // A run is over: the next one starts now.
            mStartTime += (elapsed / total) * total;
            elapsed %= total;
            if (mCallback != null) {
                mCallback.onAnimationDragEnd();
            }
        }
        int phase = 0;
        while (phase < mDurations.length - 1 && elapsed >= mDurations[phase]) {
            elapsed -= mDurations[phase];
            phase++;
        }
        float fraction = mDurations[phase] > 0 ? elapsed / (float) mDurations[phase] : 1f;
        float alpha = phase == PHASE_FADE_IN ? fraction
                : phase == PHASE_FADE_OUT ? 1f - fraction : phase > PHASE_FADE_OUT ? 0f : 1f;
        float distance = phase < PHASE_DRAG ? 0f : phase == PHASE_DRAG ? fraction * mDistance
                : mDistance;
        layout(distance, alpha);
        if (mCallback != null && phase == PHASE_DRAG) {
            mCallback.onUpdateDistance(distance);
        }
    }

    private void layout(float distance, float alpha) {
        double angle = Math.toRadians(mDegree);
        float dx = (float) Math.cos(angle);
        float dy = (float) Math.sin(angle);
        if (mShowModeList) {
            // One finger pulls the mode list in from behind its start.
            mTouchTextures[0].setPostTranslation(dx * distance, dy * distance, 0f);
            mTouchTextures[1].setVisibility(false);
            mImageTexture.setVisibility(true);
            mImageTexture.setPostTranslation(dx * (distance - mImageTexture.getScaledSize().x * 2f),
                    dy * (distance - mImageTexture.getScaledSize().y * 2f), 0f);
        } else {
            // Two fingers, the gap apart along the drag, spread from each other.
            float offset = mGap / 2f + distance / 2f;
            mTouchTextures[0].setPostTranslation(dx * offset, dy * offset, 0f);
            mTouchTextures[1].setPostTranslation(-dx * offset, -dy * offset, 0f);
            mTouchTextures[1].setVisibility(true);
            mImageTexture.setVisibility(false);
        }
        mTouchTextures[0].setAlpha(alpha * TOUCH_ALPHA * mAlpha);
        mTouchTextures[1].setAlpha(alpha * TOUCH_ALPHA * mAlpha);
        mImageTexture.setAlpha(alpha * mAlpha);
    }

    @Override
    public synchronized void loadTexture() {
        mImageTexture.loadTexture();
        mImageTexture.setVisibility(false);
        for (CircleTexture touch : mTouchTextures) {
            touch.loadTexture();
        }
    }

    @Override
    public synchronized void unloadTexture() {
        stopAnimation();
        mImageTexture.unloadTexture();
        for (CircleTexture touch : mTouchTextures) {
            touch.unloadTexture();
        }
    }

    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mImageTexture.draw(mMvpMatrix, projectionMatrix);
        for (CircleTexture touch : mTouchTextures) {
            touch.draw(mMvpMatrix, projectionMatrix);
        }
    }
}
