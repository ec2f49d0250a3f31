package com.motorola.camera.ui.widgets.gl;

import android.util.Log;

import com.motorola.camera.Util;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Owns the vertex buffer objects of the GL UI: one shared quad per {@link VboType}, loaded with
 * the context, and the custom buffers that textures ask for with their own vertex data. Must be
 * used on the GL thread.
 */
public class VboManager {
    private static final String TAG = VboManager.class.getSimpleName();

    /**
     * The shared quads, each a 4-vertex triangle strip over -1..1 ordered bottom-left,
     * bottom-right, top-left, top-right.
     */
    public enum VboType {
        /** Positions only: x, y, z. */
        VERTICES(new float[] {
                -1f, -1f, 0f,
                1f, -1f, 0f,
                -1f, 1f, 0f,
                1f, 1f, 0f }),
        /** x, y, z, u, v for a bitmap, whose first row is at v 0, drawn upright. */
        VERTICES_NORMALS(new float[] {
                -1f, -1f, 0f, 0f, 1f,
                1f, -1f, 0f, 1f, 1f,
                -1f, 1f, 0f, 0f, 0f,
                1f, 1f, 0f, 1f, 0f }),
        /** x, y, z, u, v for a frame buffer texture, whose first row is at the bottom. */
        FBO_VERTICES_NORMALS(new float[] {
                -1f, -1f, 0f, 0f, 0f,
                1f, -1f, 0f, 1f, 0f,
                -1f, 1f, 0f, 0f, 1f,
                1f, 1f, 0f, 1f, 1f }),
        /** x, y, u, v for a YUV image, whose first row is at v 0, drawn upright. */
        YUV_VERTICES_NORMALS(new float[] {
                -1f, -1f, 0f, 1f,
                1f, -1f, 1f, 1f,
                -1f, 1f, 0f, 0f,
                1f, 1f, 1f, 0f });

        private final float[] mData;

        VboType(float[] data) {
            mData = data;
        }

        /**
         * @return a copy of this quad's vertex data, which the caller may change and upload with
         * {@link VboManager#getCustomVbo(float[])}.
         */
        public float[] getData() {
            return mData.clone();
        }
    }

    private final EnumMap<VboType, Integer> mVbos = new EnumMap<>(VboType.class);
    private final Set<Integer> mCustomVbos = new HashSet<>();

    /** Creates the shared quads in the current context. */
    public synchronized void load() {
        if (Util.DEBUG) Log.d(TAG, "load");
        for (VboType type : VboType.values()) {
            if (!mVbos.containsKey(type)) {
                int vbo = GlToolBox.generateVbo();
                GlToolBox.setVboFloats(vbo, type.mData);
                mVbos.put(type, vbo);
            }
        }
    }

    /** Deletes the shared quads and every custom buffer still held. */
    public synchronized void unload() {
        if (Util.DEBUG) Log.d(TAG, "unload");
        for (int vbo : mVbos.values()) {
            GlToolBox.deleteVbo(vbo);
        }
        mVbos.clear();
        for (int vbo : mCustomVbos) {
            GlToolBox.deleteVbo(vbo);
        }
        mCustomVbos.clear();
    }

    /**
     * @return the id of the shared quad of the given type, or 0 (no buffer) before load().
     */
    public synchronized int getVboId(VboType type) {
        Integer vbo = mVbos.get(type);
        return vbo != null ? vbo : 0;
    }

    /**
     * Creates a buffer holding the given vertex data; release it with {@link #deleteVbo(int)}.
     */
    public synchronized int getCustomVbo(float[] data) {
        int vbo = GlToolBox.generateVbo();
        GlToolBox.setVboFloats(vbo, data);
        mCustomVbos.add(vbo);
        return vbo;
    }

    /** Replaces the data of a custom buffer. */
    public synchronized void updateVbo(int vbo, float[] data) {
        if (mCustomVbos.contains(vbo)) {
            GlToolBox.setVboFloats(vbo, data);
        }
    }

    /**
     * Deletes a custom buffer. The shared quads, 0 and ids already deleted are left alone, so a
     * texture may release whichever buffer it holds.
     */
    public synchronized void deleteVbo(int vbo) {
        if (mCustomVbos.remove(vbo)) {
            GlToolBox.deleteVbo(vbo);
        }
    }
}
