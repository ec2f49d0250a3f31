/*
 * Shows a short text label ("Makeup") that slides up and fades in, waits two seconds, then keeps
 * sliding up while it fades out. Requests go through doFadeAnimation, which posts a show or hide
 * message to a main-looper handler. The handler works out the positions and calls
 * showHideAnimation, which builds a linear GeneralAnimation and registers it in the
 * AnimationTracker under id 2 or 3. onPreDraw advances the tracker, and onDraw draws the label
 * with this texture's model matrix. When a show animation ends it schedules the delayed hide
 * itself, so one show request runs the whole show, wait and hide cycle.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.LinearInterpolator;

import com.motorola.camera.CameraApp;
import com.motorola.camera.ui.widgets.gl.AnimationTracker;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.animations.Animation;
import com.motorola.camera.ui.widgets.gl.animations.GeneralAnimation;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera2.R;

public class FiltersTexture extends Texture {

    public static final int TEXT_COLOR =
        CameraApp.sInstance.getColor(R.color.app_theme);

    public static final int SHADOW_COLOR =
        CameraApp.sInstance.getColor(R.color.filters_pill_text_shadow);

    private static final int MSG_HIDE = 0x01;

    private static final int MSG_SHOW = 0x02;

    public AnimationTracker mAnimationTracker = new AnimationTracker();

    public iGlComponent mGlComponent;

    public TextTexture mTextTexture;

    /**
     * Messages run on the main thread. Each case takes the slide distance as surface density * 4 /
     * 2; for example, density 3 gives 6 units below the resting position returned by
     * getTextTranslation.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE: {
                    // A hide starts from the resting position. initialTranslation, one slide
                    // distance lower, is only where the label is parked when the hide ends, ready
                    // for the next show.
                    Vector3F targetTranslation = getTextTranslation();
                    Vector3F initialTranslation = getTextTranslation();
                    float densityTranslation =
                            ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).getSurfaceDensity()
                            * 4.0f;
                    densityTranslation /= 2.0f;
                    initialTranslation.subtract(0f, densityTranslation, 0f);
                    showHideAnimation(false, targetTranslation, initialTranslation,
                            densityTranslation);
                    break;
                }
                case MSG_SHOW: {
                    mHandler.removeMessages(MSG_HIDE);
                    // If a show is already running or the label is fully shown, only the
                    // two-second hide timer is restarted. Repeated requests therefore extend how
                    // long the label stays up instead of replaying the slide-in.
                    if (mAnimationTracker.hasAnimation(2) ||
                            mHandler.hasMessages(MSG_HIDE) || (
                            mTextTexture.mVisible && mTextTexture.getAlpha() == 1.0f)) {
                        sendHideTextMessageDelay();
                        break;
                    }

                    // we're not animating, and there's no scheduled hide
                    mAnimationTracker.cancelAnimation(2);
                    mAnimationTracker.cancelAnimation(3);
                    // The label is hidden and moved one slide distance below rest before the show
                    // starts, so its first frame does not appear at the old spot.
                    mTextTexture.setVisibility(false);
                    float densityTranslation =
                            ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).getSurfaceDensity()
                            * 4.0f;
                    densityTranslation /= 2.0f;
                    Vector3F initialTranslation = getTextTranslation();
                    initialTranslation.subtract(0f, densityTranslation, 0f);
                    mTextTexture.setTranslation(Translations.POST_TRANSLATE, initialTranslation);
                    showHideAnimation(true, initialTranslation, getTextTranslation(),
                                densityTranslation);
                    break;
                }
            }
        }
    };

    public FiltersTexture(iRenderer renderer, iGlComponent glComponent) {
        super(renderer);
        mGlComponent = glComponent;

        mTextTexture = new TextTexture(mRenderer, "Makeup", 24.0f, TEXT_COLOR, 0,
                TextTexture.SANS_SERIF_LIGHT, 2.0f, 2.0f, 2.0f, SHADOW_COLOR);
        mTextTexture.setVisibility(false);
    }

    /**
     * Cancels every animation in this tracker and resets the label's post-scale before posting, so
     * the new request starts clean. A pending show is dropped, so only the latest show request
     * stays queued.
     */
    public void doFadeAnimation(boolean show) {
        mAnimationTracker.cancelAnimations();
        mTextTexture.setPostScale(1.0f, 1.0f, 1.0f);

        mHandler.removeMessages(MSG_SHOW);
        Message msg = mHandler.obtainMessage();
        msg.what = show ? MSG_SHOW : MSG_HIDE;
        mHandler.sendMessage(msg);
    }

    /**
     * Replaces any pending hide with one due 2000 ms from now. It is called when a show finishes
     * and when a show is requested while the label is already up.
     */
    public final void sendHideTextMessageDelay() {
        mHandler.removeMessages(MSG_HIDE);

        Message msg = mHandler.obtainMessage();
        msg.what = MSG_HIDE;
        mHandler.sendMessageDelayed(msg, 2000);
    }

    /**
     * Resting position of the label is 40 density units up plus half the label's layout height;
     * for example, density 3 and height 50 give y = 145. A new vector is returned on each call, so
     * callers can subtract from it freely.
     */
    public Vector3F getTextTranslation() {
        float densityTranslation =
            ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).getSurfaceDensity() * 40.0f;
        densityTranslation += mTextTexture.getLayoutSize().y / 2.0f;
        return new Vector3F(0.f, densityTranslation, 0.f);
    }

    /**
     * Moves the label up from targetTranslation by densityTranslation times the animated value (0
     * to 1, 200 ms to show, 160 ms to hide). Alpha follows the value when showing and one minus
     * the value when hiding. For a show, callers pass the lowered point as target, e.g. y 139
     * rising to 145; for a hide they pass the resting point, so the label rises from 145 to 151.
     */
    public final void showHideAnimation(final boolean show,
            final Vector3F targetTranslation, final Vector3F initialTranslation,
            final float densityTranslation) {
        // animation ids: 2 = show, 3 = hide
        mAnimationTracker.cancelAnimation(2);
        mAnimationTracker.cancelAnimation(3);
        GeneralAnimation generalAnimation = new GeneralAnimation(
                new GeneralAnimation.GeneralAnimationCallback() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).requestRenderContinuously(mGlComponent);
                    }

                    @Override
                    public void applyValue(Animation animation,
                            float currentValue) {
                        // A canceled animation hides the label and parks it at the lowered point.
                        // That point is targetTranslation for a show and initialTranslation for a
                        // hide.
                        if (animation.mCanceled) {
                            mTextTexture.setVisibility(false);
                            mTextTexture.setTranslation(Translations.POST_TRANSLATE,
                                    show ? targetTranslation : initialTranslation);
                        } else {
                            Vector3F targetVector = new Vector3F(targetTranslation);
                            targetVector.add(0f, densityTranslation * currentValue, 0f);
                            mTextTexture.setTranslation(Translations.POST_TRANSLATE, targetVector);
                            mTextTexture.setAlpha(show ? currentValue : 1.0f - currentValue);
                            if (show) {
                                mTextTexture.setVisibility(true);
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((PreviewSurfaceView.SurfaceTextureRenderer) mRenderer).requestRenderWhenDirty(mGlComponent);
                        if (animation.mCanceled) {
                            mTextTexture.setTranslation(Translations.POST_TRANSLATE,
                                    show ? targetTranslation : initialTranslation);
                            mTextTexture.setVisibility(false);
                        } else {
                            // On a normal end the alpha snaps to its final value and the label
                            // moves to initialTranslation. That is the resting point after a show
                            // and the lowered point after a hide.
                            mTextTexture.setAlpha(show ? 1.0f : 0.0f);
                            mTextTexture.setTranslation(Translations.POST_TRANSLATE, initialTranslation);
                            if (show) {
                                sendHideTextMessageDelay();
                            } else {
                                mTextTexture.setVisibility(false);
                            }
                        }
                    }
                },
                show ? 200 : 160, 0.0f, 1.0f, Animation.RepeatMode.RESTART, 0);
        generalAnimation.mInterpolator = new LinearInterpolator();
        generalAnimation.startAnimation(mTextTexture, mDisplayOrientation);
        mAnimationTracker.addAnimation(generalAnimation,
                (!show) ? 3 : 2);
    }

    @Override
    public void onDraw(float[] vpMatrix, float[] projectionMatrix) {
        // The label is drawn with this texture's model matrix combined with the view-projection,
        // so transforms set on this texture move the label too.
        multiplyMatrix(mMvpMatrix, mMMatrix, vpMatrix);
        mTextTexture.draw(mMvpMatrix, projectionMatrix);
    }

    @Override
    public void loadTexture() {
        mTextTexture.loadTexture();
        setVisibility(false);
    }

    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mTextTexture.setAlpha(alpha);
    }

    @Override
    public void onPreDraw(float[] vpMatrix, float[] projectionMatrix) {

        // The tracker is advanced before the label's own pre-draw, so the animation callbacks set
        // the label's translation and alpha for this frame.
        mAnimationTracker.animationUpdate(vpMatrix);

        mTextTexture.onPreDraw(vpMatrix, projectionMatrix);
    }

    @Override
    public void unloadTexture() {
        mTextTexture.unloadTexture();
    }

    @Override
    public void setPreRotation(float rot, float x, float y, float z) {
        final Rotations rotAttr = Rotations.PRE_ROTATE;
        // On this display type, this texture's own pre-rotation is zeroed and the rotation is
        // applied to the label instead. Otherwise the rotation is applied to this texture as
        // usual.
        if (mRenderer.isCliDisplay()) {
            super.setPreRotation(0.f, x, y, z);
            mTextTexture.setRotation(rotAttr, new Rotation(rot, x, y, z));
        } else {
            setRotation(rotAttr, new Rotation(rot, x, y, z));
        }
    }
}
