package com.motorola.camera.ui.widgets.gl.textures.viewfinders;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.saving.ViewPoint;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.textures.ModesSliderTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;
import com.motorola.camera.utility.Sphere;

/**
 * Shows the camera preview mapped onto a sphere. Scroll and fling spin it around the y axis and
 * tilt it around the x axis, while pinch and double tap change the zoom. Gestures and the tooltip
 * drive three animations in mAnimationTracker, keyed by the *_ANIM ids.
 */
public class SphericalViewfinder extends Base360Viewfinder {

    // Constants
    private static final int DEPTH = 5;
    /**
     * Tolerance, in zoom units, for deciding that the zoom already sits at the default or the
     * minimum level.
     */
    private static final float EPSILON = 0.1f;
    /**
     * Key in mAnimationTracker. The keys must stay distinct so that cancelling one animation
     * leaves the others running.
     */
    private static final int FLING_ANIM = 1010;
    private static final long FLING_ANIM_DURATION = 500;
    private static final float FLING_FACTOR = 0.025f;
    private static final float RADIUS = 1.0f;
    private static final float ROTATION_DEFAULT = 90.0f;
    private static final float SCROLL_FACTOR = 0.25f;
    private static final float TILT_DEFAULT = 0.0f;
    private static final float TILT_MAX = 60.0f;
    private static final float TILT_MIN = -TILT_MAX;
    private static final int TOOLTIP_ANIM = 1020;
    private static final long TOOLTIP_ANIM_DURATION = 5000;
    private static final float TOOLTIP_ROTATION = 90.0f;
    private static final int ZOOM_ANIM = 1000;
    private static final long ZOOM_ANIM_DURATION = 300;
    /**
     * Zoom level at which the camera distance reaches 0. Below it the camera moves, above it the
     * field of view narrows.
     */
    private static final float ZOOM_CENTER = 3.0f;
    /**
     * Gives a camera distance of about 1.20 with a 100 degree field of view: 1.9 - (0.733 * 1.9 /
     * 2).
     */
    private static final float ZOOM_DEFAULT = 1.733f;
    private static final float ZOOM_MAX = 4.0f;
    private static final float ZOOM_MAX_FOV = 70.0f;
    private static final float ZOOM_MIN = 1.0f;
    private static final float ZOOM_MIN_FOV = 100.0f;
    private static final float ZOOM_MIN_Z = 1.9f;
    private static final float Z_FAR = 20.0f;
    private static final float Z_NEAR = 0.1f;

    // User interaction
    private float mRotation;
    private float mTilt;
    private float mZoom;

    // OpenGL constrains
    private float mAspectRatio;
    private int mStripCount;
    private int mVbo = 0;
    private int mVerticesPerStrip;

    // Animation management
    private AnimationTracker mAnimationTracker;

    // Matrix
    private final float[] mModelMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mRotationMatrix = new float[16];
    private final float[] mSphereMvpMatrix = new float[16];
    private final float[] mTiltMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    private interface AnimationEndListener {

        void onAnimationEnd();

    }

    public SphericalViewfinder(iRenderer renderer, iGlComponent component) {
        super(renderer, component);

        mRotation = ROTATION_DEFAULT;
        mTilt = TILT_DEFAULT;

        // Set directly, so the view and projection matrices are first built when setZoom runs, at
        // the latest from setSizes once the aspect ratio is known.
        mZoom = ZOOM_DEFAULT;

        mAnimationTracker = new AnimationTracker();
    }

    @Override
    public void loadTexture() {
        super.loadTexture();

        // onDraw reads these vertices as five floats each, strip after strip, so the sphere layout
        // must match.
        Sphere sphere = new Sphere(DEPTH, RADIUS, false, false, false);

        mStripCount = sphere.getStripCount();
        mVerticesPerStrip = sphere.getVerticesPerStrip();

        // The handle is released in unloadTexture and reset to 0 there.
        mVbo = mRenderer.getVboManager().getCustomVbo(sphere.getVertices());
    }

    @Override
    public void unloadTexture() {
        super.unloadTexture();

        mRenderer.getVboManager().deleteVbo(mVbo);
        mVbo = 0;
    }

    @Override
    public void resetPosition() {
        setRotationAndTilt(ROTATION_DEFAULT, TILT_DEFAULT);

        setZoom(ZOOM_DEFAULT);
    }

    @Override
    public boolean shouldProcessUiEventStream(float rawX, float rawY) {
        // User interaction detected, cancel any running animations
        if (mComponent != null) {
            // Any touch stops the zoom, the fling and the looping tooltip, so the gesture takes
            // over from the current position.
            mAnimationTracker.cancelAnimation(ZOOM_ANIM);
            mAnimationTracker.cancelAnimation(FLING_ANIM);
            mAnimationTracker.cancelAnimation(TOOLTIP_ANIM);
        }

        // Prevent a user interaction done on a view within the viewfinder from registered as part of the viewfinder
        return !isUiEventOnViewEdge(rawX, rawY);
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        // When the zoom increases, it's better to have smaller mouvement
        setRotationAndTilt(mRotation + ((distanceX * SCROLL_FACTOR) / mZoom), mTilt + ((distanceY * SCROLL_FACTOR) / mZoom));
        mRenderer.requestRenderSurface();

        return true;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        animateFling(velocityX, velocityY);

        return true;
    }

    @Override
    public boolean onDoubleTap() {
        // Handles double tap on the viewfinder
        // If we are near from the default zoom level, zoom on the center
        animateZoom(Math.abs(mZoom - ZOOM_DEFAULT) <= EPSILON ? ZOOM_CENTER : ZOOM_DEFAULT);

        return true;
    }

    @Override
    public boolean onScale(float scale) {
        setZoom(scale * mZoom);
        mRenderer.requestRenderSurface();

        return true;
    }

    @Override
    public void onInitStartPreviewEnter() {
        // Preview start shows the widest view. onInitStartPreviewExit then animates back to the
        // default.
        setZoom(ZOOM_MIN);
    }

    @Override
    public void onInitStartPreviewExit() {
        animateZoom(ZOOM_DEFAULT);
    }

    @Override
    public void onViewfinderTooltipShow() {
        // If we are not at min zoom, animate zoom out then animate tooltip
        if (Math.abs(mZoom - ZOOM_MIN) < EPSILON) {
            animateTooltip();
        } else {
            // The tooltip starts from the zoom this animation reaches, because animateTooltip
            // captures mZoom when it is called.
            animateZoom(ZOOM_MIN, () -> animateTooltip());
        }
    }

    @Override
    public void onViewfinderTooltipHide() {
        mAnimationTracker.cancelAnimation(TOOLTIP_ANIM); // The animation won't be stopped automatically by the GeneralAnimation mRepeatMode set to Animation.RepeatMode.REVERSE at init.
    }

    @Override
    public boolean canTakeUiEvent() {
        return true;
    }

    /**
     * Total turn is velocity * 0.025 / zoom, eased over 500 ms. For example, 2000 px/s at zoom 1
     * gives 50 degrees. Each frame sets an absolute position from the captured start values, so
     * frames never accumulate.
     */
    private void animateFling(final float velocityX, final float velocityY) {
        final float startRotation = mRotation;
        final float startTilt = mTilt;

        final GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Renders continuously while animating. onAnimationEnd switches back to rendering
                // only when dirty.
                mRenderer.requestRenderContinuously(mComponent);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                if (animation.isCanceled()) {
                    // If the animation has that flag set, don't consume cpu cycles doing we would just drop so stop at the first occurrence.
                    return;
                }

                final float deltaSum = FLING_FACTOR * value;
                setRotationAndTilt(startRotation - (deltaSum * velocityX) / mZoom, startTilt - (deltaSum * velocityY) / mZoom);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, FLING_ANIM_DURATION, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(this, mDisplayOrientation);

        mAnimationTracker.addAnimation(animation, FLING_ANIM);
    }

    /**
     * Plays forward then backward until onViewfinderTooltipHide or a touch cancels it. Each pass
     * spins 90 degrees, spins another 90, then zooms in by 1.
     */
    private void animateTooltip() {
        final float startRotation = mRotation;
        final float startZoom = mZoom;

        final GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {

            // Each third is eased on its own. The animation itself is linear, so value tracks time
            // evenly. For example, value 0.5 gives 90 + 45 = 135 degrees of turn and no zoom yet.
            private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(mComponent);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                // If the animation has that flag set, don't consume cpu cycles doing we would just drop so stop at the first occurrence.
                if (animation.isCanceled()) {
                    return;
                }

                // First part rotate from 0 to 90
                final float rotation1Value = mInterpolator.getInterpolation(normalizedClamp(value, 0.0f, 0.33333334f));
                // Second part rotate from 90 to 180
                final float rotation2Value = mInterpolator.getInterpolation(normalizedClamp(value, 0.33333334f, 0.6666667f));
                // Third part increase the zoom
                final float zoomValue = mInterpolator.getInterpolation(normalizedClamp(value, 0.6666667f, 1.0f));

                // Tilt is kept as is; only yaw and zoom change.
                final float rotation = startRotation + (rotation1Value + rotation2Value) * TOOLTIP_ROTATION;
                setRotationAndTilt(rotation, mTilt);
                // setZoom clamps, so the zoom never goes past ZOOM_MAX 4.
                setZoom(startZoom + zoomValue);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(mComponent);
            }
        }, TOOLTIP_ANIM_DURATION, 0.0f, 1.0f, Animation.RepeatMode.REVERSE, -1);
        animation.setInterpolator(new LinearInterpolator());
        animation.startAnimation(this, mDisplayOrientation);

        mAnimationTracker.addAnimation(animation, TOOLTIP_ANIM);
    }

    private void animateZoom(final float targetZoom) {
        animateZoom(targetZoom, null);
    }

    /**
     * Animates from mZoom at call time to targetZoom over 300 ms. The listener runs from
     * onAnimationEnd.
     */
    private void animateZoom(final float targetZoom, final AnimationEndListener animationEndListener) {
        final GeneralAnimation animation = new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
            @Override
            public void onAnimationStart(Animation animation) {
                mRenderer.requestRenderContinuously(mComponent);
            }

            @Override
            public void applyValue(Animation animation, float value) {
                // If the animation has that flag set, don't consume cpu cycles doing we would just drop so stop at the first occurrence.
                if (animation.isCanceled()) {
                    return;
                }

                setZoom(value);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRenderer.requestRenderSurface();
                mRenderer.requestRenderWhenDirty(mComponent);

                // Warn any listener it is done
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd();
                }
            }
        }, ZOOM_ANIM_DURATION, mZoom, targetZoom, Animation.RepeatMode.RESTART, 0);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.startAnimation(this, mDisplayOrientation);

        mAnimationTracker.addAnimation(animation, ZOOM_ANIM);
    }

    @Override
    public Bundle get360ViewPointBundle() {
        Bundle bundle = super.get360ViewPointBundle();
        // We need to normalize our rotation, if the viewfinder is rotated to -90, we want 270
        int yaw = Math.round(mRotation - ROTATION_DEFAULT);
        while (yaw < 0) {
            yaw += 360;
        }
        // Then trim it to integers and only 360 values
        yaw = yaw % 360;
        bundle.putSerializable("INITIAL_VIEWPOINT", new ViewPoint(yaw, Math.round(mTilt)));
        return bundle;
    }

    /**
     * Maps value onto [0, 1] over [min, max] and saturates outside it. For example, 0.5 over
     * [0.3333, 0.6667] gives 0.5. min and max must differ.
     */
    private static float normalizedClamp(float value, float min, float max) {
        return Math.min(Math.max((value - min) / (max - min), 0.0f), 1.0f);
    }

    @Override
    public void setSizes(PreviewSize viewSize, PreviewSize preview) {
        super.setSizes(viewSize, preview);

        // Width over height, e.g. 1080 / 1920 = 0.5625. setZoom needs it for the projection.
        mAspectRatio = (float) mViewSize.width / (float) mViewSize.height;

        // Update the projection matrix
        setZoom(mZoom);

        // Top position of the modes slider
        float topValue = ModesSliderTexture.getTopYPosition(mRenderer.getSurfaceDensity(), mViewSize.height);

        // Center the viewfinder between the top of the slider and the middle of the view
        float middle = (topValue + mViewSize.height / 2.0f) / 2.0f;

        // Divided by the vertical preview scale so the offset is expressed relative to it rather
        // than in pixels.
        middle /= mPreviewScale.y;
        setPostTranslation(0, middle, 0);
    }

    @Override
    public void onPreDraw(float[] stMatrix, float[] bufferTransform) {
        mAnimationTracker.animationUpdate(stMatrix);
    }

    @Override
    public void onDraw(float[] stMatrix, float[] bufferTransform) {
        // Cull the back faces of the sphere
        GlToolBox.cullFace(GLES20.GL_BACK);
        GlToolBox.frontFace(GLES20.GL_CCW);
        // Culling is switched off again at the end of onDraw so later draws are not culled.
        GlToolBox.enable(GLES20.GL_CULL_FACE);

        Shader shader = mRenderer.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW_SPHERE);

        shader.use();

        // Interleaved X, Y, Z, U, V floats: stride 20 bytes, texture coordinates at offset 12
        ProgramAttribute attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION);
        attribute.set(3, GLES20.GL_FLOAT, false, 20, 0, mVbo);

        attribute = shader.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD);
        attribute.set(2, GLES20.GL_FLOAT, false, 20, 12, mVbo);

        shader.pushAttributes();

        // mMvpMatrix places the quad on screen. mSphereMvpMatrix combines the rotation from
        // setRotationAndTilt with the view and projection from setZoom.
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, stMatrix, bufferTransform);
        Texture.multiplyMatrix(mSphereMvpMatrix, mModelMatrix, mViewMatrix, mProjectionMatrix);

        shader.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.SPHERE_MVP_MATRIX, mSphereMvpMatrix);

        shader.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, mSTMatrix);
        shader.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);

        shader.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        // Each strip's vertices follow the previous strip's, so strip n starts at n *
        // mVerticesPerStrip.
        for (int border = 0; border < mStripCount; border++) {
            GlToolBox.drawArrays(GLES20.GL_TRIANGLE_STRIP, border * mVerticesPerStrip, mVerticesPerStrip);
        }
        // Unbinds the VBO so later draws do not read from it.
        GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GlToolBox.disable(GLES20.GL_CULL_FACE);
    }

    /**
     * Rotation is unbounded and wraps only in get360ViewPointBundle. Tilt is clamped to -60..60
     * degrees.
     */
    private void setRotationAndTilt(float rotation, float tilt) {
        // No horizontal snapping
        mRotation = rotation;
        // Limit the tilted rotation
        mTilt = Math.max(Math.min(TILT_MAX, tilt), TILT_MIN);

        // Update the model matrix
        Matrix.setRotateM(mRotationMatrix, 0, mRotation, 0.0f, 1.0f, 0.0f); // Rotate around the y axis
        Matrix.setRotateM(mTiltMatrix, 0, mTilt, 1.0f, 0.0f, 0.0f); // Rotate around the x axis

        // Multiply both matrix to rotate on both axes, tilted rotation and spin
        Texture.multiplyMatrix(mModelMatrix, mRotationMatrix, mTiltMatrix);
    }

    /**
     * Zoom is clamped to 1..4 and mapped in two stages. Examples: zoom 2 gives distance 1.9 - 0.95
     * = 0.95 at 100 degrees; zoom 3.5 gives distance 0 at 100 - 15 = 85 degrees; zoom 4 gives 70
     * degrees.
     */
    private void setZoom(float zoom) {
        mZoom = Math.max(ZOOM_MIN, Math.min(zoom, ZOOM_MAX));

        // During the first part of the zoom, we zoom by increasing the z position from ZOOM_MIN_Z to 0
        // During the second part of the zoom, stay at z=0 and increase the FOV from ZOOM_MIN_FOV to ZOOM_MAX_FOV
        float cameraDistance = 0.0f;
        float fieldOfView = ZOOM_MIN_FOV;

        // Past the center zoom, narrow the field of view
        if (mZoom > ZOOM_CENTER) {
            float diffFov = (mZoom - ZOOM_CENTER) * (ZOOM_MIN_FOV - ZOOM_MAX_FOV);
            fieldOfView -= (diffFov / (ZOOM_MAX - ZOOM_CENTER));
        } else {
            float diffZ = ((mZoom - ZOOM_MIN) * ZOOM_MIN_Z) / (ZOOM_CENTER - ZOOM_MIN);
            cameraDistance += (ZOOM_MIN_Z - diffZ);
        }

        // Update the view matrix
        Matrix.setLookAtM(mViewMatrix, 0, 0.0f, 0.0f, -cameraDistance, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f);

        // Update the projection matrix
        Matrix.perspectiveM(mProjectionMatrix, 0, fieldOfView, mAspectRatio, Z_NEAR, Z_FAR);
    }

}
