package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.animations.Animation;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs animations under ids. Several textures may share one tracker, each taking its own ids
 * from {@link #nextUniqueId()}.
 */
public abstract class iAnimationTracker {

    private final AtomicInteger mNextId = new AtomicInteger();

    /** Starts tracking the animation under the id, in place of any animation with that id. */
    public abstract void addAnimation(Animation<?> animation, int animationId);

    /** Cancels the animation with the id, if any. */
    public abstract void cancelAnimation(int animationId);

    public abstract boolean hasAnimation(int animationId);

    /** @return an id that no earlier call on this tracker returned */
    public int nextUniqueId() {
        return mNextId.getAndIncrement();
    }
}
