package com.motorola.camera.ui.widgets.gl.collision;

import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;

/**
 * The policy of a component that ignores collisions: it never collides and stays clickable.
 */
public class NoCollisionPolicy implements CollisionPolicy {

    @Override
    public boolean onCollisionCheck(iGlComponent triggeringWindow, RectWrapper colRect) {
        return false;
    }

    @Override
    public boolean isClickEnabled() {
        return true;
    }
}
