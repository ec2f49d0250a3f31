/*
 * A GL component that draws nothing: onPreDraw always returns false, onDraw is empty, and it is
 * built with no texture manager or renderer.
 */
package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.PreviewSize;

public class RenderComponent extends iGlComponent {
    private static final String TAG = RenderComponent.class.getSimpleName();

    public RenderComponent() {
        // Passes null for both dependencies; none of the overrides shown here use them.
        super(null, null);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        // do nothing.
    }

    @Override
    public boolean onPreDraw(float[] viewMatrix, float[] modelMatrix, float[] projectionMatrix) {
        return false;
    }

    @Override
    public void onSurfaceChanged(PreviewSize oldSize, PreviewSize newSize) {

    }
}
