/*
 * Wraps one active uniform of a linked program, with its location and the GLSL type GL reported
 * for it, and sends each value through the glUniform call that fits that type. UniformKey maps the
 * names the shaders declare to keys so Shader can file the active uniforms it reads. A uniform
 * with location -1 ignores every set, so a texture may set keys its program lacks.
 */
package com.motorola.camera.ui.widgets.gl;

import android.opengl.GLES20;

/**
 * One uniform of a linked {@link Shader}, with the GLSL type that GL reports for it, so that a
 * value goes to GL in the form the program declares.
 */
public class ProgramUniform {

    /** The uniforms that the shaders declare, with their names in the GLSL sources. */
    public enum UniformKey {
        MVP_MATRIX("u_MVPMatrix"),
        SPHERE_MVP_MATRIX("u_SphereMVPMatrix"),
        ST_MATRIX("u_STMatrix"),
        ALPHA("u_Alpha"),
        OPACITY("u_Opacity"),
        OPACITY_FROM("u_OpacityFrom"),
        OPACITY_TO("u_OpacityTo"),
        COLOR("u_Color"),
        COLOR_BG("u_ColorBg"),
        COLOR_FG("u_ColorFg"),
        COLOR_CHANGE("u_ColorChange"),
        MASK("u_Mask"),
        SHAPE_CHANGE("u_ShapeChange"),
        DARKNESS("u_Darkness"),
        TEXTURE("u_Texture"),
        Y_TEXTURE("u_YTexture"),
        UV_TEXTURE("u_UVTexture"),
        TEXTURE_LOOKUP_TABLE("u_LookupTable"),
        LOOKS_COUNT("u_LooksCount"),
        LOOK_INDEX("u_LookIndex"),
        LOOK_IS_GRAYSCALE("u_LookIsGrayscale"),
        RADIUS("u_Radius"),
        RADII("u_Radii"),
        ANGLES("u_Angles"),
        SIZE("u_Size"),
        DASH("u_Dash"),
        LINE_WIDTH("u_LineWidth"),
        FACTOR("u_Factor"),
        DIAGONAL("u_Diagonal"),
        INVERT("u_Invert"),
        DIRECTION("u_Direction"),
        EXCLUSION_RECT("u_ExclusionRect");

        public final String mName;

        UniformKey(String name) {
            mName = name;
        }

        /** @return the key of the given GLSL name, without an array's "[0]", or null */
        static UniformKey fromName(String name) {
            // GL reports array uniforms as "name[0]", so the suffix is cut. For example,
            // "u_Radii[0]" becomes "u_Radii" and matches RADII; an unknown name gives null and
            // Shader skips it.
            int bracket = name.indexOf('[');
            String plain = bracket < 0 ? name : name.substring(0, bracket);
            for (UniformKey key : values()) {
                if (key.mName.equals(plain)) {
                    return key;
                }
            }
            return null;
        }
    }

    public final UniformKey mKey;

    /** The uniform's location in its program, -1 when the program does not use it. */
    public final int mLocation;

    /** The GLSL type, such as GLES20.GL_FLOAT_VEC4; 0 when the program does not use it. */
    public final int mType;

    ProgramUniform(UniformKey key, int location, int type) {
        mKey = key;
        mLocation = location;
        mType = type;
    }

    void set(float value) {
        if (mLocation < 0) {
            return;
        }
        // Int, bool and sampler uniforms get the float cast to int; for example, 2.7 is sent as 2.
        if (mType == GLES20.GL_FLOAT) {
            GlToolBox.uniform1f(mLocation, value);
        } else {
            GlToolBox.uniform1i(mLocation, (int) value);
        }
    }

    void set(int value) {
        if (mLocation < 0) {
            return;
        }
        if (mType == GLES20.GL_FLOAT) {
            GlToolBox.uniform1f(mLocation, value);
        } else {
            GlToolBox.uniform1i(mLocation, value);
        }
    }

    void set(float[] value) {
        if (mLocation < 0) {
            return;
        }
        switch (mType) {
            case GLES20.GL_FLOAT:
                // Each element count is the array length divided by the type's component count.
                // For example, 32 floats for a MAT4 send two matrices, and 6 floats for a VEC4
                // send one, leaving the last two unsent.
                GlToolBox.uniform1fv(mLocation, value.length, value, 0);
                break;
            case GLES20.GL_FLOAT_VEC2:
                GlToolBox.uniform2fv(mLocation, value.length / 2, value, 0);
                break;
            case GLES20.GL_FLOAT_VEC3:
                GlToolBox.uniform3fv(mLocation, value.length / 3, value, 0);
                break;
            case GLES20.GL_FLOAT_VEC4:
                GlToolBox.uniform4fv(mLocation, value.length / 4, value, 0);
                break;
            case GLES20.GL_FLOAT_MAT2:
                // Transpose is false, so matrices must be column-major, as android.opengl.Matrix
                // builds them.
                GlToolBox.uniformMatrix2fv(mLocation, value.length / 4, false, value, 0);
                break;
            case GLES20.GL_FLOAT_MAT3:
                GlToolBox.uniformMatrix3fv(mLocation, value.length / 9, false, value, 0);
                break;
            case GLES20.GL_FLOAT_MAT4:
                GlToolBox.uniformMatrix4fv(mLocation, value.length / 16, false, value, 0);
                break;
            default:
                // An int-typed uniform takes the values rounded down.
                int[] ints = new int[value.length];
                for (int i = 0; i < value.length; i++) {
                    ints[i] = (int) value[i];
                }
                switch (mType) {
                    case GLES20.GL_INT_VEC2:
                    // Bool vectors are set through the integer calls, where zero is false and any
                    // other value true.
                    case GLES20.GL_BOOL_VEC2:
                        GlToolBox.uniform2iv(mLocation, ints.length / 2, ints, 0);
                        break;
                    case GLES20.GL_INT_VEC3:
                    case GLES20.GL_BOOL_VEC3:
                        GlToolBox.uniform3iv(mLocation, ints.length / 3, ints, 0);
                        break;
                    case GLES20.GL_INT_VEC4:
                    case GLES20.GL_BOOL_VEC4:
                        GlToolBox.uniform4iv(mLocation, ints.length / 4, ints, 0);
                        break;
                    default:
                        // Any remaining type, such as a plain int, bool or sampler, is sent as one
                        // int per array element.
                        GlToolBox.uniform1iv(mLocation, ints.length, ints, 0);
                        break;
                }
                break;
        }
    }
}
