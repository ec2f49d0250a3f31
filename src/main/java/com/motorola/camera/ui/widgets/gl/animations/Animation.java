package com.motorola.camera.ui.widgets.gl.animations;

import android.view.animation.Interpolator;

import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for per-frame texture animations: the render loop calls animationUpdate each frame until it
 * returns false.
 */
public abstract class Animation<T extends Texture> {

    /**
     * Repeat count meaning never stop; the subclasses check for it before ending.
     */
    public static final int INFINITE = -1;

    public enum RepeatMode {
        REVERSE,

        RESTART
    };

    public interface AnimationCallback {

        /**
         * Notification for the start of the animation
         *
         * @param animation Object to be animated
         */
        public void onAnimationStart(Animation animation);

        /**
         * Notification for animation cancel
         *
         * @param animation Object to be animated
         */
        public void onAnimationCancel(Animation animation);

        /**
         * Notification for the animation update
         *
         * @param animation Object to be animated
         * @param matrix the updated vector
         */
        public void onAnimationUpdate(Animation animation, Vector3F matrix);

        /**
         * Notification for the end of the animation
         *
         * @param animation Object to be animated
         */
        public void onAnimationEnd(Animation animation);

        /**
         * Notification for the repeat of the animation.
         *
         * @param animation The animation that has been repeated.
         */
        public void onAnimationRepeat(Animation animation);

        public void onAnimationStep(Animation animation, int step);

    };

    /**
     * Return true while the animation should keep running; the subclasses here return false on the
     * frame where they finish, after reporting onAnimationEnd.
     */
    public abstract boolean animationUpdate(float[] matrix);

    public abstract void startAnimation(T texture, int orientation);

    public abstract void startAnimation(T[] textures, int orientation);

    protected enum Type {
        DURATION, VELOCITY
    }

    protected List<T> mTextures;
    protected AnimationCallback mAnimationCallback;

    public Interpolator mInterpolator;

    public boolean mCanceled;

    public Animation(AnimationCallback animationCallback) {
        mTextures = new ArrayList<T>();
        mAnimationCallback = animationCallback;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    public List<T> getTextures() {
        return mTextures;
    }

    /**
     * Only sets a flag; the subclasses react on their next animationUpdate call.
     */
    public void cancelAnimation() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Appends to the existing list; nothing here clears it.
     */
    protected void setTextures(T[] textures) {
        Collections.addAll(mTextures, textures);
    }
}
