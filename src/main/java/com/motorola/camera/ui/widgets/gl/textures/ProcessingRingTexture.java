/*
 * Sets up a curved progress ring used as a processing indicator and provides two repeating 2000 ms
 * animations for it. One fills and empties the ring's progress, and the other spins it.
 * setDefaultPosition sizes and orients the ring for the screen. Each animation getter starts its
 * animation on this texture and returns it to the caller.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.view.animation.DecelerateInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.RenderComponent;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera2.R;

public class ProcessingRingTexture extends CurvedProgressTexture {

    public static final int PRIMARY_COLOR =
            CameraApp.sInstance.getColor(R.color.app_theme);

    /**
     * Inner and outer radii passed to setProgressAttr on normal screens; the large set is used
     * when the app reports a large screen.
     */
    public static final float[] PROGRESS_RADII = {0.40625F, 0.46875F};

    public static final float[] PROGRESS_LARGE_RADII = {0.42105263F, 0.47368422F};

    public static final float[] PROGRESS_ANGLES = {0F, 360F};

    public ProcessingRingTexture(iRenderer renderer, int primaryColor, int secondaryColor) {
        super(renderer, primaryColor, secondaryColor);
    }

    /**
     * Each repeat flips the direction. Forward passes set progress to the value and reverse passes
     * set it to one minus the value, so the ring fills and then empties; for example, value 0.25
     * gives 0.25 going forward and 0.75 going back. A repeat count of -1 is passed, and the
     * decelerate interpolator is set after the animation has started.
     */
    public GeneralAnimation getProgressAnimation(final RenderComponent continuousComponent) {
        GeneralAnimation processingAnimation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    private boolean reverse = false;

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The colors given to the constructor are replaced with the theme color
                        // and 0 when the animation starts. Continuous rendering of the given
                        // component lasts until the animation ends.
                        setColors(PRIMARY_COLOR, 0);
                        setVisibility(true);
                        ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer)
                                .requestRenderContinuously(continuousComponent);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        reverse = !reverse;
                    }

                    @Override
                    public void applyValue(Animation animation, float currentValue) {
                        if (!reverse) {
                            // update the progress directly instead of through setProgress
                            synchronized (ProcessingRingTexture.this) {
                                mProgress = currentValue;
                            }
                        } else {
                            setProgress(1.0f - currentValue);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(false);
                        ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).requestRenderWhenDirty(continuousComponent);
                    }
                },
                2000,
                0.0f,
                1.0f,
                Animation.RepeatMode.RESTART, (int) -1);
        processingAnimation.startAnimation(this, mDisplayOrientation);
        processingAnimation.mInterpolator = new DecelerateInterpolator();
        return processingAnimation;
    }

    /**
     * Spins the ring from 0 to 360 degrees about Z every 2000 ms. On alternate passes the ring is
     * first flipped 180 degrees about X, which mirrors it, so the same sweep turns the opposite
     * way on screen.
     */
    public GeneralAnimation getRotateProgressAnimation() {
        GeneralAnimation processingProgressAnimation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    private boolean reverse = false;

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        reverse = !reverse;
                    }

                    @Override
                    public void applyValue(Animation animation, float currentValue) {
                        if (reverse) {
                            setPreRotation(-180.0f, 1.0f, 0.0f, 0.0f);
                            setRotation(Rotations.ROTATE, new Rotation(currentValue,
                                    0.0f, 0.0f, 1.0f));
                        } else {
                            setPreRotation(0.0f, 1.0f, 0.0f, 0.0f);
                            setRotation(Rotations.ROTATE, new Rotation(currentValue, 0.0f, 0.0f,
                                    1.0f));
                        }
                    }
                }, 2000, 0.0f, 360.0f, Animation.RepeatMode.RESTART,
                (int) -1);
        processingProgressAnimation.startAnimation(this, mDisplayOrientation);
        return processingProgressAnimation;
    }

    /**
     * Scale is 64 interface-density units, or 1.1875 times that on large screens; for example,
     * density 2 gives 128 or 152. The negative X scale mirrors the ring horizontally, and the -90
     * degree post-rotation about Z moves where its zero angle sits.
     */
    public void setDefaultPosition(float interfaceDensity) {
        float scale;
        if (CameraApp.sInstance.isLargeScreen()) {
            scale = 64.0f * 1.1875f * interfaceDensity;
            setProgressAttr(PROGRESS_ANGLES, PROGRESS_LARGE_RADII);
        } else {
            scale = 64.0f * interfaceDensity;
            setProgressAttr(PROGRESS_ANGLES, PROGRESS_RADII);
        }
        setPostScale(-scale, scale, 1f);
        setPostRotation(-90, 0, 0, 1);
        setPostTranslation(0, 0, 0);
    }
}
