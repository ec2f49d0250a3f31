package com.motorola.camera.ui.widgets.gl.collision;

import com.motorola.camera.ui.widgets.gl.RectWrapper;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

/**
 * Fades a component's texture out, and stops its clicks, while another component's rect lies over
 * it; fades it back in and lets it be clicked again once the rect has left.
 */
public abstract class FadeCollisionPolicy implements CollisionPolicy {

    /** The alpha of a texture under a colliding rect. */
    public static final float ALPHA_COLLISION = 0f;

    private boolean mClickEnabled = true;

    /** @return the texture whose rect is checked, or null when there is none yet */
    protected abstract Texture getTexture();

    protected abstract void applyAlpha(float alpha);

    protected abstract void setClickEnable(boolean enable);

    @Override
    public boolean onCollisionCheck(iGlComponent triggeringWindow, RectWrapper colRect) {
        Texture texture = getTexture();
        if (texture == null || colRect == null) {
            return false;
        }
        boolean collision = RectWrapper.intersects(texture.getRect(), colRect);
        mClickEnabled = !collision;
        applyAlpha(collision ? ALPHA_COLLISION : Texture.MAX_ALPHA);
        setClickEnable(mClickEnabled);
        return collision;
    }

    @Override
    public boolean isClickEnabled() {
        return mClickEnabled;
    }
}
