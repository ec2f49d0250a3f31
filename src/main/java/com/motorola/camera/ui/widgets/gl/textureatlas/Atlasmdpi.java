package com.motorola.camera.ui.widgets.gl.textureatlas;

/**
 * Camera textures atlas for mdpi: the xhdpi atlas at half its size, as Android scales the xhdpi
 * image for an mdpi request.
 */
public class Atlasmdpi extends AtlasMap {

    Atlasmdpi() {
        super(new Atlasxhdpi(), 0.5f);
    }
}
