package com.motorola.camera.ui.widgets.gl.textureatlas;

/**
 * Camera textures atlas for hdpi: the xhdpi atlas at three quarters of its size, as Android scales
 * the xhdpi image for an hdpi request.
 */
public class Atlashdpi extends AtlasMap {

    Atlashdpi() {
        super(new Atlasxhdpi(), 0.75f);
    }
}
