package com.motorola.camera.ui.widgets.gl.animations;

import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.LinkedList;

/**
 * SequenceAnimation will execute an ordered list of {@link Animation}. It can
 * be repeated optionally.
 */
public class SequenceAnimation extends Animation<Texture> {
    /**
     * Class tag.
     */
    private static final String TAG = "SequenceAnimation";

    /**
     * List of animation to play.
     */
    private LinkedList<Animation> mAnimationsList = new LinkedList<Animation>();

    /**
     * List of finished animation.
     */
    private LinkedList<Animation> mAnimationsFinishList = new LinkedList<Animation>();

    /**
     * Repeat count. If -1, it will be infinite or till canceled.
     */
    private final int mRepeatCount;

    /**
     * Current number of repeat loop during the animation.
     */
    private int mCurrentCount;

    /**
     * Texture to applied animation update to.
     */
    private Texture[] mTextures;

    /**
     * Orientation of the texture(s).
     */
    private int mOrientation;

    /**
     * Constructor of {@link SequenceAnimation}.
     * @param callback The animation callback.
     * @param repeatCount The repeat count, -1 for infinite.
     */
    public SequenceAnimation(AnimationCallback callback, int repeatCount) {
        super(callback);
        mRepeatCount = repeatCount;
    }

    @Override
    public boolean animationUpdate(float[] matrix) {
        // Cancel empties both lists, so the sequence cannot be replayed without adding the
        // animations again. This frame returns false to report that the sequence has stopped.
        if (mCanceled) {
            mAnimationsList.clear();
            mAnimationsFinishList.clear();

            if (mAnimationCallback != null) {
                mAnimationCallback.onAnimationEnd(this);
            }
            return false;
        }
        if (mAnimationsList.isEmpty()) {
            return false;
        }
        Animation animation = mAnimationsList.getFirst();
        // Only the head animation is updated each frame. When it reports done, it moves to the
        // finished list and the next one starts on the same textures.
        boolean animationState = animation.animationUpdate(matrix);
        if (!animationState) {
            mAnimationsFinishList.addLast(animation);
            mAnimationsList.removeFirst();
            animation = mAnimationsList.peekFirst();
            if (animation != null) {
                animation.startAnimation(mTextures, mOrientation);
            }
        }
        if (mAnimationsList.isEmpty()) {
            // After the last child, -1 loops forever. Otherwise a repeat count of N gives N full
            // passes in all, and both 0 and 1 give one pass.
            if (mRepeatCount == -1) {
                restartSequence();
            } else {
                mCurrentCount++;
                if (mCurrentCount >= mRepeatCount) {
                    if (mAnimationCallback != null) {
                        mAnimationCallback.onAnimationEnd(this);
                    }
                } else {
                    restartSequence();
                }
            }
        }
        return true;
    }

    /**
     * Add new sequence to the list.
     * @param animation Animation to play when reaching it.
     */
    public void addSequence(Animation animation) {
        mAnimationsList.addLast(animation);
    }

    private void restartSequence() {
        // Finished animations are put back in their original order before the first one is
        // restarted.
        mAnimationsList.addAll(mAnimationsFinishList);
        mAnimationsFinishList.clear();
        startSequence(mTextures, mOrientation);
    }

    private void startSequence(Texture[] texture, int orientation) {
        // getFirst throws on an empty list, so at least one animation must be added before
        // starting.
        Animation animation = mAnimationsList.getFirst();
        animation.startAnimation(texture, orientation);
    }

    @Override
    public void startAnimation(Texture[] textures, int orientation) {
        if (Util.VERBOSE) {
            Log.v(TAG, "startAnimation");
        }

        // These are kept so that later children, and each restart, use the same textures and
        // orientation.
        mTextures = textures;
        mCurrentCount = 0;
        mCanceled = false;
        mOrientation = orientation;

        startSequence(textures, orientation);

        if (mAnimationCallback != null) {
            mAnimationCallback.onAnimationStart(this);
        }
    }

    @Override
    public void startAnimation(Texture texture, int orientation) {
        startAnimation(new Texture[] { texture }, orientation);
    }
}
