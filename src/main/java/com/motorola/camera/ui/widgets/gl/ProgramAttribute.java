package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One vertex attribute of a linked {@link Shader}. A texture sets where the attribute's data lies,
 * in a VBO or in its own array, and {@link Shader#pushAttributes()} hands it to GL.
 */
public class ProgramAttribute {

    /** The attributes that the shaders declare, with their names in the GLSL sources. */
    public enum AttributeKey {
        POSITION("a_Position"),
        TEXTURE_COORD("a_TexCoord"),
        COLOR("a_Color");

        public final String mName;

        AttributeKey(String name) {
            mName = name;
        }
    }

    public final AttributeKey mKey;

    /** The attribute's location in its program, -1 when the program does not use it. */
    public final int mLocation;

    private int mSize;
    private int mType;
    private boolean mNormalized;
    private int mStride;
    private int mOffset;
    private int mVbo;
    private FloatBuffer mBuffer;
    private boolean mSet;

    ProgramAttribute(AttributeKey key, int location) {
        mKey = key;
        mLocation = location;
    }

    /** Reads the attribute from a VBO. */
    public void set(int size, int type, boolean normalized, int stride, int offset, int vbo) {
        mSize = size;
        mType = type;
        mNormalized = normalized;
        mStride = stride;
        mOffset = offset;
        mVbo = vbo;
        mBuffer = null;
        mSet = true;
    }

    /** Reads the attribute as floats from a VBO. */
    public void set(int size, int stride, int offset, int vbo) {
        set(size, GLES20.GL_FLOAT, false, stride, offset, vbo);
    }

    /** Reads the attribute from a copy of the given array. */
    public void set(int size, int type, boolean normalized, int stride, float[] data) {
        if (mBuffer == null || mBuffer.capacity() != data.length) {
            mBuffer = ByteBuffer.allocateDirect(data.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        mBuffer.clear();
        mBuffer.put(data).position(0);
        mSize = size;
        mType = type;
        mNormalized = normalized;
        mStride = stride;
        mOffset = 0;
        mVbo = 0;
        mSet = true;
    }

    /** Points GL at the data last set and enables the attribute's array. */
    void push() {
        if (mLocation < 0 || !mSet) {
            return;
        }
        if (mBuffer != null) {
            // A client array is read only while no buffer is bound.
            GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GlToolBox.vertexAttribPointer(mLocation, mSize, mType, mNormalized, mStride, mBuffer);
        } else {
            GlToolBox.bindBuffer(GLES20.GL_ARRAY_BUFFER, mVbo);
            GlToolBox.vertexAttribPointer(mLocation, mSize, mType, mNormalized, mStride, mOffset);
        }
        GlToolBox.enableVertexAttribArray(mLocation);
    }

    /** Disables the attribute's array, when another program takes over. */
    void disable() {
        if (mLocation >= 0) {
            GlToolBox.disableVertexAttribArray(mLocation);
        }
    }
}
