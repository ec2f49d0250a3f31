/*
 * Draws a phone image and an arrow image as one widget and animates them as a rotate-the-screen
 * hint. The outer texture owns the animation tracker and forwards alpha, visibility, pre-rotation
 * and post-translation to both child ResourceTextures, so the three stay in step. Running
 * mRotateRunnable clears the tracker and installs a repeating GeneralAnimation whose callback sets
 * the rotation, the arrow blinking and the fade. onPreDraw advances that tracker, and onDraw then
 * paints whichever children are visible. The renderer passed in must be a
 * PreviewSurfaceView.SurfaceTextureRenderer, because loadTexture and the animation callbacks cast
 * to it.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.PointF;

import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public class ScreenRotateTexture extends Texture {
    public final iRenderer mRenderer;
    public iGlComponent mComponent;
    public ResourceTexture mPhoneTexture;
    public ResourceTexture mArrowTexture;
    public AnimationTracker mAnimationTracker;
    /**
     * Each run builds a fresh GeneralAnimation and starts it from the current display orientation.
     * The tracker is cleared just before the new animation is added.
     */
    public Runnable mRotateRunnable = new Runnable() {
        @Override
        public void run() {
            // Copies mDisplayOrientation into a local int when the runnable runs, so the callback
            // picks its end pose from that snapshot even if the field changes while the animation
            // repeats.
            final int orientation = mDisplayOrientation;

            mAnimationTracker.clearAnimations();
            GeneralAnimation rotateAnimation =
                    new GeneralAnimation(new GeneralAnimation.GeneralAnimationCallback() {
                            @Override
                            public void applyValue(Animation a, float value) {
                                float degreesPerSecond = 45.0f;
                                // rotateDeg is minus twice value: value 45 gives -90 degrees, and
                                // value 11.25 gives -22.5.
                                float rotateDeg = 0 - value * degreesPerSecond / 22.5f;

                                // Up to value 45 all three textures turn together; past 45 the
                                // pose is held fixed and only alpha changes.
                                if (value <= 45.0f) {
                                    Rotation rotation = new Rotation(rotateDeg, 0, 0, 1);
                                    setRotation(Rotations.PRE_ROTATE, rotation);
                                    mPhoneTexture.setRotation(Rotations.PRE_ROTATE, rotation);
                                    // With the blink test below, value 15 gives |-30 / 22.5|
                                    // truncated to 1, so the arrow is shown; value 30 gives 2, so
                                    // the arrow is hidden.
                                    mArrowTexture.setRotation(Rotations.PRE_ROTATE, rotation);
                                    // The arrow blinks every 22.5 degrees of rotation
                                    mArrowTexture.setVisibility((int)Math.abs(rotateDeg / 22.5f) % 2 == 1);
                                    // Sets full opacity again, so a restarted cycle is opaque
                                    // after the previous cycle's fade.
                                    setAlpha(1);
                                } else {
                                    mArrowTexture.setVisibility(false);
                                    // Chooses the held pose from the captured orientation: below
                                    // 90.5 (for example 0 or 90) the textures sit at +90 degrees,
                                    // otherwise at -90.
                                    if(orientation < 90.5) {
                                        Rotation rotation = new Rotation(90.0f, 0, 0, 1);
                                        setRotation(Rotations.PRE_ROTATE, rotation);
                                        mPhoneTexture.setRotation(Rotations.PRE_ROTATE, rotation);
                                        mArrowTexture.setRotation(Rotations.PRE_ROTATE, rotation);
                                    } else {
                                        Rotation rotation = new Rotation(-90.0f, 0, 0, 1);
                                        setRotation(Rotations.PRE_ROTATE, rotation);
                                        mPhoneTexture.setRotation(Rotations.PRE_ROTATE, rotation);
                                        mArrowTexture.setRotation(Rotations.PRE_ROTATE, rotation);
                                    }

                                    // Fade out during the last quarter of the cycle
                                    float alpha = value > 67.5f ? (90 - value) / 22.5f : 1;
                                    // Example: value 78.75 gives (90 - 78.75) / 22.5 = 0.5, and at
                                    // value 90 alpha reaches 0.
                                    setAlpha(alpha);
                                }
                            }

                            // Puts the renderer back to dirty-only rendering for mComponent once
                            // the animation ends.
                            @Override
                            public void onAnimationEnd(Animation a) {
                                ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer)
                                        .requestRenderWhenDirty(mComponent);
                            }

                            // Requests continuous rendering for mComponent while the animation
                            // runs. It also shows the phone and the arrow, since setVisibility
                            // cascades to both children.
                            @Override
                            public void onAnimationStart(Animation a) {
                                ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer)
                                        .requestRenderContinuously(mComponent);
                                setVisibility(true);
                            }
                    }, 2000, 0, 90, Animation.RepeatMode.RESTART, -1);
            // The animation is started from the captured orientation before it is handed to the
            // tracker; onPreDraw is the only place in this class that calls animationUpdate.
            rotateAnimation.startAnimation(ScreenRotateTexture.this, orientation);
            mAnimationTracker.addAnimation(rotateAnimation, 0);
        }
    };

    /**
     * Both children start with resource -1; their real resources are assigned only in loadTexture.
     */
    public ScreenRotateTexture(iRenderer renderer, iGlComponent component) {
        super(renderer);
        mRenderer = renderer;
        mAnimationTracker = new AnimationTracker();
        mComponent = component;

        mPhoneTexture = new ResourceTexture(mRenderer, -1);
        mArrowTexture = new ResourceTexture(mRenderer, -1);
    }

    @Override
    public PointF getLayoutSize() {
        // Takes the larger width and the larger height independently, so an arrow of 40x80 and a
        // phone of 60x50 give 60x80.
        return new PointF(Math.max(mArrowTexture.getLayoutSize().x, mPhoneTexture.getLayoutSize().x),
                          Math.max(mArrowTexture.getLayoutSize().y, mPhoneTexture.getLayoutSize().y));
    }

    @Override
    public synchronized RectWrapper getRect() {
        // Centres the bounds on the origin with half the layout size on each side; a 60x80 layout
        // spans -30 to 30 in x and -40 to 40 in y.
        float width = getLayoutSize().x / 2;
        float height = getLayoutSize().y / 2;
        return new RectWrapper(-width, height, width, -height);
    }

    @Override
    public void loadTexture() {
        // Holds the same monitor that setAlpha, setVisibility and getRect use while the children
        // load and receive their resources.
        synchronized (this) {
            PreviewSurfaceView.SurfaceTextureRenderer renderer =
                    (PreviewSurfaceView.SurfaceTextureRenderer) mRenderer;

            renderer.getSurfaceDensity();
            mPhoneTexture.loadTexture();
            mArrowTexture.loadTexture();

            // Resources are set only after each child's loadTexture call.
            mPhoneTexture.setResource(296);
            mArrowTexture.setResource(297);
        }
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] projectionMatrix) {
        // Each child is drawn only while its own mVisible flag is set, which lets the arrow blink
        // while the phone stays shown; the arrow is drawn after the phone.
        if (mPhoneTexture.mVisible) {
            mPhoneTexture.onDraw(viewMatrix, projectionMatrix);
        }

        if (mArrowTexture.mVisible) {
            mArrowTexture.onDraw(viewMatrix, projectionMatrix);
        }
    }

    @Override
    public void onDrawFbo(float[] viewMatrix, float[] projectionMatrix) {
        // Unlike onDraw, the FBO pass draws both children regardless of their visibility.
        mPhoneTexture.onDrawFbo(viewMatrix, projectionMatrix);
        mArrowTexture.onDrawFbo(viewMatrix, projectionMatrix);
    }

    @Override
    public void onPreDraw(float[] viewMatrix, float[] projectionMatrix) {
        mPhoneTexture.onPreDraw();
        mArrowTexture.onPreDraw();

        // The children are prepared before the tracker is advanced for this frame.
        mAnimationTracker.animationUpdate(viewMatrix);
    }

    @Override
    public void setAlpha(float alpha) {
        synchronized (this) {
            // Applies one alpha to the wrapper and to both children under a single lock, so the
            // fade in mRotateRunnable dims the phone and the arrow together.
            super.setAlpha(alpha);
            mPhoneTexture.setAlpha(alpha);
            mArrowTexture.setAlpha(alpha);
        }
    }

    @Override
    public void setPostTranslation(float x, float y, float z) {
        // Each target gets its own Vector3F, so no two textures share one translation object.
        setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
        mPhoneTexture.setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
        mArrowTexture.setTranslation(Translations.POST_TRANSLATE, new Vector3F(x, y, z));
    }

    @Override
    public void setPreRotation(Rotation rotation) {
        // This is the same three-way rotation update that the animation callback performs inline.
        setRotation(Rotations.PRE_ROTATE, rotation);
        mPhoneTexture.setRotation(Rotations.PRE_ROTATE, rotation);
        mArrowTexture.setRotation(Rotations.PRE_ROTATE, rotation);
    }

    @Override
    public synchronized void setVisibility(boolean visibility) {
        // Visibility set here overrides both children, so it also undoes the arrow's blink state
        // until applyValue hides the arrow again.
        super.setVisibility(visibility);
        mArrowTexture.setVisibility(visibility);
        mPhoneTexture.setVisibility(visibility);
    }

    @Override
    public void unloadTexture() {
        // Only the children are unloaded; the wrapper unloads nothing of its own.
        mPhoneTexture.unloadTexture();
        mArrowTexture.unloadTexture();
    }

}
