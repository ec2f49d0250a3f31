package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute.AttributeKey;
import com.motorola.camera.ui.widgets.gl.ProgramUniform.UniformKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;

/**
 * A linked GL program of one of the {@link ShaderFactory.Shaders}, with its attributes and
 * uniforms. Used on the GL thread: a texture calls {@link #use()}, sets its attributes and pushes
 * them, sets its uniforms and draws.
 */
public class Shader {
    private static final String TAG = Shader.class.getSimpleName();

    /** The shader whose program is in use, so that its attribute arrays can be turned off. */
    private static Shader sCurrent;

    private final ShaderFactory.Shaders mType;
    private int mProgram;
    private final EnumMap<AttributeKey, ProgramAttribute> mAttributes =
            new EnumMap<>(AttributeKey.class);
    private final EnumMap<UniformKey, ProgramUniform> mUniforms = new EnumMap<>(UniformKey.class);

    Shader(ShaderFactory.Shaders type) {
        mType = type;
    }

    /**
     * Creates the program in the current context: from the binary that {@link ShaderCache} keeps
     * for it when GL (ES 3) takes that, else by compiling and linking the sources.
     *
     * @return false if the sources did not compile or link
     */
    boolean load() {
        String check = GlToolBox.getString(GLES20.GL_RENDERER) + ' '
                + GlToolBox.getString(GLES20.GL_VERSION) + ' '
                + (mType.mVertexSource + mType.mFragmentSource).hashCode();
        boolean es3 = GlToolBox.getVersion() >= 3;
        ShaderCache.Binary binary = es3 ? ShaderCache.get(mType.name(), check) : null;
        if (binary != null) {
            mProgram = GlToolBox.createProgram();
            ByteBuffer data = ByteBuffer.allocateDirect(binary.mData.length)
                    .order(ByteOrder.nativeOrder());
            data.put(binary.mData).position(0);
            GlToolBox.programBinary(mProgram, binary.mFormat, data, binary.mData.length);
            if (isLinked()) {
                readLocations();
                return true;
            }
            if (Util.DEBUG) Log.d(TAG, mType + ": cached binary refused, compiling");
            ShaderCache.remove(mType.name());
            GlToolBox.deleteProgram(mProgram);
        }

        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, mType.mVertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, mType.mFragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            GlToolBox.deleteShader(vertexShader);
            GlToolBox.deleteShader(fragmentShader);
            mProgram = 0;
            return false;
        }
        mProgram = GlToolBox.createProgram();
        GlToolBox.attachShader(mProgram, vertexShader);
        GlToolBox.attachShader(mProgram, fragmentShader);
        GlToolBox.linkProgram(mProgram);
        // The program keeps what it linked; the shader objects go with it.
        GlToolBox.deleteShader(vertexShader);
        GlToolBox.deleteShader(fragmentShader);
        if (!isLinked()) {
            Log.e(TAG, mType + " does not link: " + GlToolBox.getProgramInfoLog(mProgram));
            GlToolBox.deleteProgram(mProgram);
            mProgram = 0;
            return false;
        }
        readLocations();
        if (es3) {
            int[] length = new int[1];
            GlToolBox.getProgramiv(mProgram, GLES30.GL_PROGRAM_BINARY_LENGTH, length, 0);
            if (length[0] > 0) {
                ByteBuffer data = ByteBuffer.allocateDirect(length[0]).order(ByteOrder.nativeOrder());
                int[] format = new int[1];
                GlToolBox.getProgramBinary(mProgram, length[0], length, 0, format, 0, data);
                byte[] bytes = new byte[length[0]];
                data.get(bytes);
                ShaderCache.put(mType.name(), check, format[0], bytes);
            }
        }
        return true;
    }

    private boolean isLinked() {
        int[] status = new int[1];
        GlToolBox.getProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        return status[0] == GLES20.GL_TRUE;
    }

    private int compile(int type, String source) {
        int shader = GlToolBox.createShader(type);
        GlToolBox.shaderSource(shader, source);
        GlToolBox.compileShader(shader);
        int[] status = new int[1];
        GlToolBox.getShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, mType + " does not compile: " + GlToolBox.getShaderInfoLog(shader));
            GlToolBox.deleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Looks up every attribute and every active uniform of the linked program. */
    private void readLocations() {
        mAttributes.clear();
        for (AttributeKey key : AttributeKey.values()) {
            mAttributes.put(key, new ProgramAttribute(key,
                    GlToolBox.getAttribLocation(mProgram, key.mName)));
        }
        mUniforms.clear();
        int[] count = new int[1];
        GlToolBox.getProgramiv(mProgram, GLES20.GL_ACTIVE_UNIFORMS, count, 0);
        int[] length = new int[1];
        int[] size = new int[1];
        int[] type = new int[1];
        byte[] name = new byte[64];
        for (int i = 0; i < count[0]; i++) {
            GlToolBox.getActiveUniform(mProgram, i, name.length, length, 0, size, 0, type, 0,
                    name, 0);
            String uniformName = new String(name, 0, length[0], StandardCharsets.US_ASCII);
            UniformKey key = UniformKey.fromName(uniformName);
            if (key != null) {
                mUniforms.put(key, new ProgramUniform(key,
                        GlToolBox.getUniformLocation(mProgram, uniformName), type[0]));
            }
        }
    }

    /** Deletes the program; the shader must be loaded again before its next use. */
    void release() {
        if (mProgram != 0) {
            GlToolBox.deleteProgram(mProgram);
            mProgram = 0;
        }
        mAttributes.clear();
        mUniforms.clear();
        synchronized (Shader.class) {
            if (sCurrent == this) {
                sCurrent = null;
            }
        }
    }

    /** Makes this program the current one, turning off the attribute arrays of the one before. */
    public void use() {
        synchronized (Shader.class) {
            if (sCurrent != null && sCurrent != this) {
                for (ProgramAttribute attribute : sCurrent.mAttributes.values()) {
                    attribute.disable();
                }
            }
            sCurrent = this;
        }
        GlToolBox.useProgram(mProgram);
    }

    /** @return the attribute, whose location is -1 when this program does not use it */
    public ProgramAttribute getProgramAttribute(AttributeKey key) {
        ProgramAttribute attribute = mAttributes.get(key);
        if (attribute == null) {
            attribute = new ProgramAttribute(key, -1);
            mAttributes.put(key, attribute);
        }
        return attribute;
    }

    /** @return the uniform, whose location is -1 when this program does not use it */
    public ProgramUniform getProgramUniform(UniformKey key) {
        ProgramUniform uniform = mUniforms.get(key);
        return uniform != null ? uniform : new ProgramUniform(key, -1, 0);
    }

    public void setUniformValue(UniformKey key, float value) {
        getProgramUniform(key).set(value);
    }

    public void setUniformValue(UniformKey key, int value) {
        getProgramUniform(key).set(value);
    }

    public void setUniformValue(UniformKey key, float[] value) {
        getProgramUniform(key).set(value);
    }

    /** Hands GL the attribute data last set on this program. */
    public void pushAttributes() {
        for (ProgramAttribute attribute : mAttributes.values()) {
            attribute.push();
        }
    }

    @Override
    public String toString() {
        return "Shader{" + mType + ", program=" + mProgram + "}";
    }
}
