/*
 * Abstract base for card textures: each subclass must accept tidbit content and report a boolean
 * result, take a view size, and reset its touch feedback.
 */
package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.PreviewSize;
import com.motorola.camera.detector.results.tidbit.Tidbit;
import com.motorola.camera.ui.widgets.gl.iRenderer;

public abstract class AlwaysAwareCardTexture extends Texture {

    AlwaysAwareCardTexture(iRenderer renderer) {
        super(renderer);
    }

    public abstract boolean setContent(Tidbit data);

    public abstract void setViewSize(PreviewSize size);

    public abstract void resetTouchFeedback();

}
