package com.motorola.camera.ui.widgets.gl.textureatlas;

/**
 * Camera textures atlas for xxhdpi: the xxxhdpi atlas at three quarters of its size, as Android
 * scales the xxxhdpi image for an xxhdpi request.
 */
public class Atlasxxhdpi extends AtlasMap {

    Atlasxxhdpi() {
        super(new Atlasxxxhdpi(), 0.75f);
    }
}
