package com.motorola.camera.ui.widgets.gl.animations;

import com.motorola.camera.ui.widgets.gl.Vector3F;

/**
 * An {@link Animation.AnimationCallback} whose callbacks do nothing, so a listener overrides only
 * the notifications it needs.
 */
public class AnimationCallbackAdapter implements Animation.AnimationCallback {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationCancel(Animation animation) {
    }

    @Override
    public void onAnimationUpdate(Animation animation, Vector3F matrix) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStep(Animation animation, int step) {
    }
}
