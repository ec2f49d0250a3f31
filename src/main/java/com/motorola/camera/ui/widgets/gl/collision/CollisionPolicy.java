package com.motorola.camera.ui.widgets.gl.collision;

import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;

/**
 * How a GL component answers when another component's rect comes over it.
 */
public interface CollisionPolicy {

    /**
     * @param triggeringWindow the component whose rect moved
     * @param colRect that component's rect, in GL coordinates (top above bottom)
     * @return true if the rect collides with this component
     */
    boolean onCollisionCheck(iGlComponent triggeringWindow, RectWrapper colRect);

    /**
     * @return whether the component may be clicked after the last check
     */
    boolean isClickEnabled();

    /**
     * Forgets the last collision; nothing calls it yet, so a policy keeps no state by default.
     */
    default void clearCollision() {
    }
}
