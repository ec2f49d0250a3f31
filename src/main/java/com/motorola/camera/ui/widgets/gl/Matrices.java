package com.motorola.camera.ui.widgets.gl;

import android.opengl.Matrix;

import java.util.EnumMap;

/**
 * The set of 4x4 matrices that the texture manager hands to the components: the projections of
 * the camera preview and of the HUD, in perspective and ortho, and the preview's surface texture
 * transform. Each starts as the identity.
 */
public class Matrices {

    public enum Type {
        CAMERA_PERSPECTIVE,
        CAMERA_ORTHO,
        HUD_PERSPECTIVE,
        HUD_ORTHO,
        CAMERA_PREVIEW_ST
    }

    private final EnumMap<Type, float[]> mMatrices = new EnumMap<>(Type.class);

    public Matrices() {
        for (Type type : Type.values()) {
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            mMatrices.put(type, matrix);
        }
    }

    /**
     * Returns the live matrix of the given type, so a caller may fill it in place.
     */
    public float[] get(Type type) {
        return mMatrices.get(type);
    }

    /**
     * Copies the given matrix into the one of the given type.
     */
    public void set(Type type, float[] matrix) {
        System.arraycopy(matrix, 0, mMatrices.get(type), 0, 16);
    }
}
