package com.motorola.camera.ui.widgets.gl.textures;

import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;

/**
 * The toolbar at the top of a settings page: a background, a back arrow and a title, made for the
 * component that shows the page.
 */
public class ToolbarTexture extends com.motorola.camera.ui.widgets.gl.ToolbarTexture {

    public ToolbarTexture(iGlComponent component, iRenderer renderer, String title, int fontColor,
            int backgroundColor) {
        super(renderer, title, fontColor, backgroundColor);
    }
}
